/*
 * Base for navigators that hold a context and receive controllers via navigate;
 * BaseController.attach sets initializer.
 */
package elmetec.lib.controller;

import android.content.Context;

public abstract class Navigator {
    protected Context context;
    protected Initializable initializer;

    public Navigator(Context context) {
        this.context = context;
    }

    public abstract void navigate(BaseController controller, boolean destroyed);

}
