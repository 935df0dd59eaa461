// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served by Maven
// Central): only what CyviroJob uses.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    /**
     * Only getExtras here; the real interface also has getTag.
     */
    Bundle getExtras();
}
