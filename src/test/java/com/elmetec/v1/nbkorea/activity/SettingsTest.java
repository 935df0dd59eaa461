/*
 * Drives SettingActivity without the server. It covers the auto-login switch, the version text,
 * the member info row, the close button and the push switch. The push switch is checked against
 * the push service's preferences. The second test changes those preferences between a click and
 * the looper idle, so the service's delayed answer decides what the switch shows and what is
 * stored.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.AppPreferences;
import com.elmetec.v1.nbkorea.app.NbApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void autoLoginIsStoredMemberInfoOpensTheMainScreenVersionShowsAndCloseFinishes() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppPreferences preferences = NbApplication.getInstance().getPreferences();

        // on since the first run; the switch turns it off
        activity.findViewById(R.id.settingAutoLogin).performClick();
        // The click must flip the stored auto-login preference itself, not only the switch's look.
        assertFalse(preferences.isAutoLogin());

        // the manifest's versionName
        assertEquals(activity.getString(R.string.ver_txt) + "1.0",
                ((TextView) activity.findViewById(R.id.settingVersionInfo)).getText().toString());

        // The member info row opens MainActivity with the member modify URL in own_link, the same
        // extra the main screen loads when it receives an intent.
        activity.findViewById(R.id.settingUserInfo).performClick();
        Intent memberInfo = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), memberInfo.getComponent().getClassName());
        assertEquals(UrlConfig.getMemberModifyUrl(), memberInfo.getStringExtra("own_link"));

        activity.findViewById(R.id.settingClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushSwitchShowsAndStoresOnlyWhatThePushServerSetAlive() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppPreferences preferences = NbApplication.getInstance().getPreferences();
        ImageView push = (ImageView) activity.findViewById(R.id.settingPush);

        push.performClick();
        // The switch result arrives through a posted task, so the switch is read only after the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(push.isSelected());
        assertTrue(preferences.isPushOnOff());

        // the push service drops the device after answering the registration: "not registered" to push alive
        push.performClick();
        // Removing the token between the click and the idle makes the pending answer run against a
        // device the service no longer has.
        activity.getSharedPreferences("fingerpush_standin", Context.MODE_PRIVATE).edit().remove("token").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The second click would turn push off, yet the switch and the stored flag must follow the
        // service's answer and stay on.
        assertTrue(push.isSelected());
        assertTrue(preferences.isPushOnOff());
    }
}
