/*
 * Toast with a custom layout; setMessage puts a string resource into the layout's text view and
 * shows the toast immediately.
 */
package elmetec.lib.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.R;

public class CustomToast extends Toast {
    private TextView messageView;

    public CustomToast(Context context) {
        super(context);
        View view = View.inflate(context, R.layout.custom_toast, null);
        messageView = (TextView) view.findViewById(R.id.custom_toast);
        setView(view);
    }

    /**
     * Each call shows again, reusing the same view.
     */
    public void setMessage(int messageId) {
        messageView.setText(messageId);
        show();
    }
}
