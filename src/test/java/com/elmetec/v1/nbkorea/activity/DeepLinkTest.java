/*
 * Checks that a browsable VIEW intent with the nbkorea scheme resolves through the manifest to
 * DeepLinkActivity. It then checks that the activity, on create alone, starts MainActivity with
 * the same Uri as data and finishes itself.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void deepLinkHandsItsUriToTheMainScreen() {
        Uri uri = Uri.parse("nbkorea://open?url=https%3A%2F%2Fm.shop.example%2Fmy%2Fmain.action");
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // resolveActivity goes through the manifest's intent filters, so this fails if the scheme,
        // action or browsable category is removed from them.
        assertEquals(DeepLinkActivity.class.getName(), handler.activityInfo.name);

        // Only create is run, so the forwarding and the finish must both happen there.
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, view).create().get();
        Intent forwarded = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(uri, forwarded.getData());
        assertTrue(activity.isFinishing());
    }
}
