/*
 * Splash fragment that drives app startup. Once its activity exists, it restores or clears the
 * login, checks the network, then runs LaunchFlow and acts on the results. A newer server version,
 * a ROOTING_CHECK_FAIL or an APP_VERIFICATION_CHECK_FAIL ends the flow with a dialog. Otherwise it
 * shows the server's splash image or a built-in fallback, passes any CashInitDate to
 * cookieInitCheck, and calls introInit on the host. Showing an image records startTime, which
 * finishIfElapsed uses to keep the splash visible for at least 4 seconds before it removes the
 * fragment and calls introFinish.
 */
package com.elmetec.v1.nbkorea.intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.app.AppChecker;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.UserInfo;
import com.elmetec.v1.nbkorea.startup.LaunchFlow;
import com.elmetec.v1.nbkorea.web.AutoLoginWebView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import elmetec.lib.log.Logger;
import elmetec.lib.common.ConfirmDialog;
import elmetec.lib.common.AppUtil;

public class IntroFragment extends Fragment {
    private Context context;
    private NbApplication app;
    private Timer timer;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so the fade
     * Runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays 0 until the first image is shown. finishIfElapsed does nothing while it is 0.
     */
    private long startTime;
    private LinearLayout logoLayout;
    private ImageView imageView;
    private AppCompatActivity activity;
    private LaunchFlow launchFlow;
    private IntroListener listener;

    public interface IntroListener {
        void introInit();
        void introFinish();
        void cookieInitCheck(String cashInitDate);
    }
    public static IntroFragment newInstance() {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public IntroFragment() {
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.intro_fragment, container, false);
        logoLayout = (LinearLayout) rootView.findViewById(R.id.intro_logo);
        imageView = (ImageView) rootView.findViewById(R.id.intro_img);
        return rootView;
    }
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The activity, context, app and listener fields are set only when the host implements
        // IntroListener.
        if (context instanceof IntroListener) {
            this.activity = (AppCompatActivity)context;
            this.context = context;
            this.app = (NbApplication) (activity.getApplication());
            this.listener = (IntroListener) activity;
        }
    }
    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeMessages(0);
        }
        // Cancelling the timer stops a pending finish check from firing after the view is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * With auto-login on, a UserInfo is rebuilt and passed to updateUser. Otherwise
     * updateUser(null) logs out and clears cookies. The login state is settled before the network
     * check, whatever its result.
     */
    private void checkLoginAndNetwork() {
        // 자동로그인 환경설정 체크시 로그인 체크한다.
        if(app.getPreferences().isAutoLogin()) {
            UserInfo user = UserInfo.createUserInfo();
            app.updateUser(user);
        } else {
            app.updateUser(null);
        }
        if (NetworkChecker.getInstance().isNetworkConnected()) {
            startInit();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(activity, "");
            dialog.showWithId(ConfirmDialog.DialogType.CONFIRM, new ConfirmDialog.ResultListener() {
                @Override
                public void onResult(ConfirmDialog.ButtonResult result) {
                    // The dialog has a single confirm button, and pressing it exits the process.
                    // The app cannot continue offline.
                    System.exit(0) ;
                }
            }, R.string.network_disconnected);
        }
    }
    private void startInit() {
        launchFlow = new LaunchFlow(context, new LaunchFlow.SplashCheckListener() {

            @Override
            public void onCheckFinished(LaunchFlow flow) {
                HashMap versionInfo = flow.getVersionInfo();
                // When an update is required, showUpdateDialog has already shown its dialog, so
                // the splash image, cookieInitCheck and introInit are all skipped.
                if(IntroFragment.this.checkVersion(versionInfo)) {
                    return;
                }
                AppChecker.AppCheckResult rootingResult = flow.getRootingState();
                AppChecker.AppCheckResult appVerificationResult = flow.getAppVerificationState();
                // The rooting result is checked before app verification. Either failure shows a
                // dialog whose confirm button exits the process, and it stops the flow before the
                // splash is shown.
                if (rootingResult == AppChecker.AppCheckResult.ROOTING_CHECK_FAIL) {
                    ConfirmDialog dialog =new ConfirmDialog(activity, "알림");
                    dialog.show(ConfirmDialog.DialogType.CONFIRM, new ConfirmDialog.ResultListener() {
                        @Override
                        public void onResult(ConfirmDialog.ButtonResult result) {
                            System.exit(0) ;
                        }
                    }, "임의개조된 단말기에서는 앱을 사용할 수 없습니다. 강제종료됩니다.");
                    return;
                } else if (appVerificationResult == AppChecker.AppCheckResult.APP_VERIFICATION_CHECK_FAIL) {
                    ConfirmDialog dialog = new ConfirmDialog(activity, "알림");
                    dialog.showWithId(ConfirmDialog.DialogType.CONFIRM, new ConfirmDialog.ResultListener() {
                        @Override
                        public void onResult(ConfirmDialog.ButtonResult result) {
                            System.exit(0);
                        }
                    }, R.string.app_verification);
                    return;
                }
                HashMap splashInfo = flow.getSplashInfo();
                AutoLoginWebView.AutoLoginResult result = flow.getWebState();
                Logger.debug("appInfo: " + versionInfo.toString() + "splashInfo: " + splashInfo.toString() + "  autoLoginResult : " + result);
                // 스플레쉬 이미지  최종 표시
                showSplashImage(splashInfo);
                // An empty string stands for no date. A missing CashInitDate leaves "" and skips
                // cookieInitCheck, while any stored value is turned into text with String.valueOf
                // and passed on.
                String cashInitDate = "";
                if (versionInfo.get("CashInitDate") != null) {
                    cashInitDate = String.valueOf(versionInfo.get("CashInitDate"));
                }
                if(listener != null) {
                    if(!cashInitDate.equals("")) {
                        listener.cookieInitCheck(cashInitDate);
                    }
                    // introInit is called whenever a listener exists, after the optional
                    // cookieInitCheck.
                    listener.introInit();
                }
            }
        });
        launchFlow.start();
    }
    /**
     * Returns true and shows a forced-update dialog when the server's "AndriodVersion" is greater
     * than the installed version code. If the key is missing, String.valueOf yields "null",
     * Integer.valueOf throws, and versionCode stays 0, so no update is forced. Example: server 15
     * against installed 14 gives true, while 14 against 14 gives false.
     */
    private boolean checkVersion(HashMap versionInfo) {
        // 버전 체크하여 업데이트 알림한다.
        int versionCode = 0;
        try {
            versionCode = Integer.valueOf(String.valueOf(versionInfo.get("AndriodVersion")));
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        if(versionCode > AppUtil.getVersionCode(context)) {
            NbApplication.getInstance().showUpdateDialog(true);
            return true;
        }
        return false;
    }
    /**
     * A type of jpg or png, in any case, loads as a Drawable, and gif loads as a GifDrawable. Any
     * other type, including a missing one that reads as "null", shows the built-in image. A load
     * failure or any exception falls back to the same image, so each handled outcome ends in
     * startFadeAnimation.
     */
    private void showSplashImage(HashMap splashInfo) {
        try {
            String imgType = String.valueOf(splashInfo.get("type"));
            String imgUrl = String.valueOf(splashInfo.get("url"));
            RequestBuilder<Drawable> builder = null;
            if(imgType.toLowerCase().equals("jpg") || imgType.toLowerCase().equals("png")) {
                // DiskCacheStrategy.ALL keeps the source and decoded image on disk, so the same
                // URL can load from cache on later launches.
                builder = Glide.with(context).load(imgUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).priority(Priority.NORMAL));
                builder.into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                        startFadeAnimation();
                    }
                    @Override
                    public void onLoadFailed(final Drawable placeholder) {
                        showDefaultImage();
                    }
                });
            } else if(imgType.toLowerCase().equals("gif")) {
                Glide.with(context)
                    .asGif()
                    .load(imgUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).priority(Priority.NORMAL))
                    .into(new SimpleTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(final GifDrawable resource, final Transition<? super GifDrawable> transition) {
                        imageView.setImageDrawable(resource);
                        startFadeAnimation();
                    }

                    @Override
                    public void onLoadFailed(final Drawable placeholder) {
                        showDefaultImage();
                    }
                });
            } else {
                showDefaultImage();
                return;
            }

        } catch(Exception e) {
            e.printStackTrace();
            showDefaultImage();
        }
    }
    private void showDefaultImage() {
        imageView.setImageResource(R.drawable.intro02);
        startFadeAnimation();
    }
    private void startFadeAnimation() {
        // Each call resets startTime, so the 4-second minimum counts from the most recently shown
        // image.
        startTime = System.currentTimeMillis();
        final Runnable fadeAnimation = new Runnable() {
            @Override
            public void run() {
                logoLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.intro_fade_out));
                imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.intro_fade_in));
            }
        };
        // After 700 ms the logo fades out and the splash image fades in.
        handler.postDelayed(fadeAnimation, 700L);
    }
    /**
     * Cancels any earlier timer so only one finish check is pending. The TimerTask runs on the
     * Timer's background thread, which is why finishIntro posts its work to the UI thread.
     */
    private void scheduleFinish(final long milliseconds) {
        if (timer != null) {
            timer.cancel(); timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finishIfElapsed();
            }
        }, milliseconds);
    }
    /**
     * Fragment transactions and the listener must run on the UI thread. commitAllowingStateLoss
     * avoids an exception if the activity has already saved its state, and introFinish is called
     * only after the removal is queued.
     */
    private void finishIntro() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(IntroFragment.this);
                    transaction.commitAllowingStateLoss();
                    if(listener != null) {
                        listener.introFinish();
                    }
                }
            });
        }
    }
    /**
     * Example: called 1500 ms after the image appeared, it schedules another check in 2500 ms.
     * That check then sees elapsed ≥ 4000 and finishes. Called at 5000 ms, it finishes
     * immediately. Called before any image, it does nothing and schedules nothing.
     */
    public void finishIfElapsed(){
        if (startTime > 0) {
            final long currentTime = System.currentTimeMillis();
            final long elapsed = currentTime - startTime;

            if (elapsed < 4000L) {
                scheduleFinish(4000L - elapsed);
            } else {
                finishIntro();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Startup begins here because onAttach has set the fields and onCreateView has bound the
        // views that the splash logic uses.
        checkLoginAndNetwork();
    }
}
