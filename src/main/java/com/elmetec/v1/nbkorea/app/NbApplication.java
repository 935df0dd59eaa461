/*
 * Application singleton that owns app-wide state: the current user, preferences, a toast helper,
 * an activity tracker and a lazily built analytics tracker. Everything depends on onCreate having
 * run, because it sets the static instance, registers the ActivityLifecycle callbacks and creates
 * AppPreferences. Login state comes in through updateUser and is read back through isLoggedIn,
 * getAuthToken and getCustomerNo. When a logged-in app returns to the foreground after more than
 * 29 minutes, it re-runs the web auto-login and restarts the whole process if that does not
 * succeed.
 */
package com.elmetec.v1.nbkorea.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.fingerpush.android.GCMConstants;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.data.UserInfo;
import com.elmetec.v1.nbkorea.push.PushInitialize;
import com.elmetec.v1.nbkorea.startup.ConfirmFlow;
import com.elmetec.v1.nbkorea.web.AutoLoginWebView;

import kr.co.cyviro.tracker.CyviRo;

import elmetec.lib.BaseApplication;
import elmetec.lib.config.Config;
import elmetec.lib.log.Logger;
import elmetec.lib.common.ActivityLifecycle;
import elmetec.lib.common.ConfirmDialog;
import elmetec.lib.common.CustomToast;
import elmetec.lib.webview.util.CookieHelper;

public class NbApplication  extends BaseApplication {

    /**
     * Set in onCreate. getInstance returns null if it is called before then.
     */
    private static NbApplication instance;
    
    /**
     * Null means logged out. updateUser fills it and logout clears it.
     */
    private UserInfo userInfo;

    private CustomToast customToast;

    private AppPreferences preferences;

    private ActivityLifecycle activityLifecycle;

    /**
     * Built on first use by getTracker, so analytics are only set up when a screen is first
     * tracked.
     */
    private Tracker tracker;

    public static NbApplication getInstance() {
        return instance;
    }

    /**
     * Starts the launcher activity in a new task and then kills the process, so all in-memory
     * state, including userInfo, is lost.
     */
    private void restartApp(boolean afterAppRestart) {
        // restart app
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // makeRestartActivityTask clears the existing task so the launch activity becomes its root
        // instead of being stacked on old screens.
        Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
        startActivity(mainIntent);
        System.exit(0) ;
    }
    
    /**
     * The device is registered under the customer number, which is null when no user is stored.
     * Nothing happens while the preference push switch is off.
     */
    private void initFingerPush() {
        if (preferences.isPushOnOff()) {
            String userId = getCustomerNo();
            PushInitialize.setFingerPushDevice(activityLifecycle.getCurrentActivity(), userId);
        }
    }

    //구글 애널리틱스 초기화
    private synchronized Tracker getTracker() {
        // The method is synchronized, so concurrent first calls cannot create two trackers.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            //가입한 트레킹 구글 아이디
            tracker = analytics.newTracker(R.xml.app_tracker);
        }
        return tracker;
    }
    @Override
    public void onReturnedToForeground(final long awayMillis, final boolean returnedToForegroundAfterAppRestart) {
        Logger.debug("returnedToForegroundTime :"+ String.valueOf(awayMillis));
        // foreground로 복귀시 세션 로그인 유효성 검사
        if (NbApplication.instance.isLoggedIn() && awayMillis > 1740000L) { // 29분 초과
            AutoLoginWebView web = new AutoLoginWebView(this);
            web.login(new AutoLoginWebView.AutoLoginCallback() {
                @Override
                public void onLoginResult(AutoLoginWebView.AutoLoginResult result) {
                    Logger.debug("AUTO_LOGIN_RESULT :"+ result);
                    // Any result other than AUTO_LOGIN_SUCCESS restarts the app, which drops the
                    // expired in-memory session.
                    if (result != AutoLoginWebView.AutoLoginResult.AUTO_LOGIN_SUCCESS) {
                        NbApplication.instance.restartApp(returnedToForegroundAfterAppRestart);
                    }
                }
            });
        }
    }
    public void openPlayStore(final Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elmetec.v1.nbkorea"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is needed because startActivity runs on the Application context, not on an
        // activity. The calling activity is finished afterwards.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        activity.finish();
    }
    /**
     * Runs the ConfirmFlow sequence on the given activity. Its completion callback only writes a
     * log line.
     */
    public void showPromotion(final AppCompatActivity activity) {
        new ConfirmFlow(activity, new ConfirmFlow.PromotionListener() {
            @Override
            public void onPromotionFinished(ConfirmFlow flow) {
                Logger.debug("퍼미션 팝업 , 푸시 이벤트 팝업 완료");
            }
        }).start();
    }
    /**
     * A null user means logout, which clears cookies and the stored user. A non-null user is
     * adopted only when none is stored yet, so a later call with a different user keeps the first
     * one. Whenever a user remains stored, initFingerPush runs again, both on a new login and on a
     * repeated call.
     */
    public void updateUser(UserInfo user) {
        if(user == null) {
            Logger.info("로그아웃  >> ");
            logout();
        } else {
            if(userInfo == null) {
                // 로그인
                userInfo = user;
                userInfo.createBarcode();
                Logger.info("로그인 getCustomerNo >> "+ userInfo.getCustomerNo());
            }
        }
        if(userInfo != null) {
            initFingerPush();
        }
    }
    public void trackScreen(String screenName) {
        Tracker mTracker = getTracker();
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    /**
     * Does nothing when no activity is current. isForceUpdate only changes the message resource.
     * In both cases, YES opens the store and finishes the activity, and any other button exits the
     * process.
     */
    public void showUpdateDialog(boolean isForceUpdate) {
        final Activity activity = activityLifecycle.getCurrentActivity();
        if(activity == null) {
            return;
        }
        int resource_id = R.string.app_update;
        if(isForceUpdate){
            resource_id = R.string.app_force_update;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity, "");
        dialog.showWithId(ConfirmDialog.DialogType.YES_NO, new ConfirmDialog.ResultListener() {
            @Override
            public void onResult(ConfirmDialog.ButtonResult result) {
                if(result == ConfirmDialog.ButtonResult.YES) {
                    openPlayStore(activity);
                } else {
                    System.exit(0) ;
                }
            }
        }, resource_id);
    }
    public AppPreferences getPreferences() {
        return preferences;
    }
    public ActivityLifecycle getActivityLifecycle() {
        return activityLifecycle;
    }
    public UserInfo getUserInfo() {
        return userInfo;
    }
    public String getAuthToken() {
        return (userInfo == null) ? null : userInfo.getAuth();
    }
    public String getCustomerNo() {
        return (userInfo == null) ? null : userInfo.getCustomerNo();
    }
    
    /**
     * Cookies are cleared along with the user, so the web session ends together with the local
     * one.
     */
    public void logout() {
        CookieHelper.clearCookies();
        userInfo = null;
    }
    // 와이즈 트래커 푸시 토큰 등록
    public void registerWisePushToken() {
        String token = GCMConstants.getProjectToken(this);
        if (!preferences.isCyviRoSendPushToken() && token != null) {
            CyviRo.setNotificationToken(token);
            preferences.setCyviRoSendPushToken(true);
        }
    }

    /**
     * Logged in means an auth token is present, not merely a UserInfo object. A user whose
     * getAuth() returns null counts as logged out.
     */
    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }
    public CustomToast getCustomToast() {
        return customToast;
    }
    public Activity getCurrentActivity() {
        return activityLifecycle.getCurrentActivity();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Config.debugMode = false;
        customToast = new CustomToast(getApplicationContext());
        instance = this;
        activityLifecycle = new ActivityLifecycle();
        // Registering the callbacks lets ActivityLifecycle report the current activity.
        // getCurrentActivity, showUpdateDialog and initFingerPush all rely on it.
        this.registerActivityLifecycleCallbacks(activityLifecycle);
        preferences = new AppPreferences(this);
        // 앱 설치시 초기화
        if(preferences.isAppFirstRun()) {
            preferences.setAppFirstRun(false);
            preferences.setAutoLogin(true);
        }
    }
}
