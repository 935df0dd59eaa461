/*
 * Keeps the app's persistent flags and strings behind typed getters and setters. Each pair reads
 * and writes one fixed key through PrefsUtil, using the context given at construction and a null
 * second argument. When a key is absent, the boolean getters fall back to their own defaults: true
 * for the first-run flag and false for every other boolean. The constructor is protected, and
 * NbApplication creates the instance it holds in its onCreate, so callers reach these values
 * through getPreferences() after the application has started.
 */
package com.elmetec.v1.nbkorea.app;

import android.content.Context;

import elmetec.lib.common.PrefsUtil;

public class AppPreferences {

    /**
     * The key strings are the storage contract. Renaming one makes any stored value unreachable,
     * and the getter then returns its default.
     */
    private static final String SHARED_APP_FIRST_RUN = "shared_app_first_run";
    private static final String SHARED_PERMISSION_POPUP = "shared_permission_popup";
    private static final String SHARED_USER_PUSH_CHECK = "shared_user_push_check";
    private static final String SHARED_FINGER_PUSH_INIT = "shared_finger_push_init";
    private static final String SHARED_FINGER_PUSH_IDENTITY = "shared_finger_push_identity";
    private static final String SHARED_WISE_TRACKER_SEND_PUSH_TOKEN = "shared_wise_tracker_send_push_token";
    private static final String SHARED_COOKIE_LAST_INIT_TIME = "shared_cookie_last_init_time";
    private static final String SHARED_PUSH_ON_OFF = "shared_push_on_off";
    private static final String SHARED_AUTO_LOGIN = "shared_auto_login";
    private static final String fcmPushJson = "push_json";
    /**
     * NbApplication passes itself here, so this is the application context and stays valid for the
     * process lifetime.
     */
    private Context context;

    protected AppPreferences(final Context context) {
        this.context = context;
    }
    public void setPushJson(String val) {
        PrefsUtil.putString(context, null, fcmPushJson, val);
    }
    /**
     * NbApplication sets this to true on first run, so auto-login starts out enabled.
     * IntroFragment reads it to decide whether to restore the user or log out.
     */
    public void setAutoLogin(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_AUTO_LOGIN, val);
    }
    public boolean isAutoLogin() {
        return PrefsUtil.getBoolean(context, null, SHARED_AUTO_LOGIN, false);
    }
    public String getPushJson() {
        return PrefsUtil.getString(context, null, fcmPushJson);
    }
    public void setCookieLastInitTime(String val) {
        PrefsUtil.putString(context, null, SHARED_COOKIE_LAST_INIT_TIME, val);
    }
    public String getCookieLastInitTime() {
        return PrefsUtil.getString(context, null, SHARED_COOKIE_LAST_INIT_TIME);
    }
    /**
     * initFingerPush in NbApplication reads this switch and registers the push device only when it
     * is true.
     */
    public void setPushOnOff(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_PUSH_ON_OFF, val);
    }
    public boolean isPushOnOff() {
        return PrefsUtil.getBoolean(context, null, SHARED_PUSH_ON_OFF, false);
    }

    public void setAppFirstRun(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_APP_FIRST_RUN, val);
    }
    public boolean isAppFirstRun() {
        // Defaults to true so that a fresh install with nothing stored counts as a first run.
        // NbApplication.onCreate reads it and writes false at once, so its first-run block runs
        // once per install.
        return PrefsUtil.getBoolean(context, null, SHARED_APP_FIRST_RUN, true);
    }
    public void setPermissionPopup(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_PERMISSION_POPUP, val);
    }
    public boolean isPermissionPopup() {
        return PrefsUtil.getBoolean(context, null, SHARED_PERMISSION_POPUP, false);
    }
    public void setUserPushCheck(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_USER_PUSH_CHECK, val);
    }
    public boolean isUserPushCheck() {
        return PrefsUtil.getBoolean(context, null, SHARED_USER_PUSH_CHECK, false);
    }
    // 와이즈 트래커 푸시 토큰 전송 여부
    public void setCyviRoSendPushToken(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_WISE_TRACKER_SEND_PUSH_TOKEN, val);
    }
    /**
     * registerWisePushToken checks this flag so the token is sent at most once. After it is set to
     * true, no further send happens while the stored value stays true.
     */
    public boolean isCyviRoSendPushToken() {
        return PrefsUtil.getBoolean(context, null, SHARED_WISE_TRACKER_SEND_PUSH_TOKEN, false);
    }
    // FingerPush용 Init 여부
    public void setFingerPushInit(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_FINGER_PUSH_INIT, val);
    }
    public boolean isFingerPushInit() {
        return PrefsUtil.getBoolean(context, null, SHARED_FINGER_PUSH_INIT, false);
    }
    public void setFingerPushIdentity(boolean val) {
        PrefsUtil.putBoolean(context, null, SHARED_FINGER_PUSH_IDENTITY, val);
    }

}
