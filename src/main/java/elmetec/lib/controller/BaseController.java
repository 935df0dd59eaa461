/*
 * Base controller that, on attach, stores the context and navigator, registers itself as the
 * navigator's initializer, and then runs execute.
 */
package elmetec.lib.controller;

import android.content.Context;

public abstract class BaseController implements Initializable {
    protected Context context;
    protected Navigator navigator;
    protected Initializable initializer;

    abstract protected void execute();
    abstract protected void complete();


    @Override
    public void attach(Context context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;

        if(this.navigator != null) {
            // Direct field access works because Navigator is in the same package.
            this.navigator.initializer = this;
        }

        // execute runs only after context and navigator are set.
        execute();
    }
}
