/*
 * Callback with one method that receives the view whose common button was pressed.
 */
package elmetec.lib.common.button;

import android.view.View;

public interface CommonButtonListener {
    void CommonBtnEvt(View view);
}
