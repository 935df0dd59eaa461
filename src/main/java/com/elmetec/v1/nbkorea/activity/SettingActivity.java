/*
 * The settings screen. The auto-login toggle is written to preferences as soon as it changes. The
 * push toggle runs a PushFlow, and the icon and preference change only when the flow finishes with
 * push alive. The user-info row opens the member edit page in MainActivity. The version text is
 * built from the ver_txt string plus the app version name.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.base.BaseActivity;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.startup.PushFlow;

import kr.co.cyviro.tracker.CyviRo;

import elmetec.lib.common.AppUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Context context;

    private NbApplication nbApplication;
    private ImageView settingPush;

    private void settingClose() {
        finish();
    }

    /**
     * pushAlive is the requested state, which is the opposite of the icon's current selection. It
     * is captured so the callback can apply it later.
     */
    private void settingPush(final boolean pushAlive) {
        new PushFlow(this, pushAlive, new PushFlow.PushSettingCallback() {
            @Override
            public void stepFinish(PushFlow pushFlow) {
                // The registration result is fetched, but its return value is not used here.
                pushFlow.getRegistrationResult();

                // The requested state is stored only when the flow reports push alive. Otherwise
                // the icon and preference keep their old values.
                if (pushFlow.isPushAlive()) {
                    if (settingPush != null) {
                        settingPush.setSelected(pushAlive);
                        NbApplication.getInstance().getPreferences().setPushOnOff(pushAlive);
                    }
                }
            }
        }).start();
    }

    private void settingUserInfo() {
        if (NetworkChecker.getInstance().checkNetworkAndNotify()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("own_link", UrlConfig.getMemberModifyUrl());
            // If MainActivity is below this screen, CLEAR_TOP removes this screen and SINGLE_TOP
            // sends the link to MainActivity's onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settingAutoLogin:
                nbApplication.getPreferences().setAutoLogin(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settingClose:
                settingClose();
                break;

            case R.id.settingPush:
                // Asks for the opposite of what the icon currently shows. The icon changes only in
                // the PushFlow callback.
                settingPush(!settingPush.isSelected());
                break;

            case R.id.settingUserInfo:
                settingUserInfo();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        CyviRo.setPageIdentity("SETTING");

        context = this;
        nbApplication = NbApplication.getInstance();

        boolean autoLogin = nbApplication.getPreferences().isAutoLogin();
        boolean pushOnOff = nbApplication.getPreferences().isPushOnOff();

        ToggleButton settingAutoLogin = (ToggleButton) findViewById(R.id.settingAutoLogin);
        // The listener is attached before setChecked, so restoring a true value fires
        // onCheckedChanged and writes the same value back.
        settingAutoLogin.setOnCheckedChangeListener(this);
        settingAutoLogin.setChecked(autoLogin);

        settingPush = (ImageView) findViewById(R.id.settingPush);
        settingPush.setOnClickListener(this);
        settingPush.setSelected(pushOnOff);

        findViewById(R.id.settingClose).setOnClickListener(this);
        findViewById(R.id.settingUserInfo).setOnClickListener(this);
        ((TextView) findViewById(R.id.settingVersionInfo)).setText(getResources().getString(R.string.ver_txt) + AppUtil.getVersionName(this));
    }
}
