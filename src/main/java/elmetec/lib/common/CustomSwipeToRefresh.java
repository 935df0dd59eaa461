/*
 * Swipe-to-refresh layout, coloured from a resource array, that stops intercepting a gesture once
 * it moves sideways beyond the touch slop, leaving horizontal drags to child views; other motion
 * is handled by the superclass.
 */
package elmetec.lib.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.lib.R;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private float downX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] colors = getResources().getIntArray(R.array.swipeRefreshColors);
        this.setColorSchemeColors(colors);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The scaled slop is in pixels for this device, the same unit as MotionEvent.getX.
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the down position that later MOVE events are measured against.
                downX = MotionEvent.obtain(event).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) { // 좌우 이동이 터치 슬롭보다 크면 가로채지 않음
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
