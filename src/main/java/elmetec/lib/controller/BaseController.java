package elmetec.lib.controller;

import android.content.Context;

public abstract class BaseController implements Initializable {
    protected Context context;
    protected Navigator navigator;
    protected Initializable initializer;

    abstract protected void onAttached();
    abstract protected void onDetached();


    @Override
    public void attach(Context context, Navigator navigator) {
        this.context = context;
        this.navigator = navigator;

        if(this.navigator != null) {
            // Registers this controller with the navigator so the navigator can reach its
            // initializer.
            this.navigator.initializer = this;
        }

        // onAttached runs only after context and navigator are set.
        onAttached();
    }
}
