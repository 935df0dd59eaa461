/*
 * Contract for objects given a context and navigator through attach.
 */
package elmetec.lib.controller;

import android.content.Context;

public interface Initializable {

    public void attach(Context context, Navigator navigator);
}
