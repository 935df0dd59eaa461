/*
 * Shows the member's barcode card full-screen in landscape, or a portrait login prompt when the
 * stored user info has no usable card. The window's original brightness is saved in onCreate,
 * forced to maximum in onResume and restored in onPause, so the brightness boost lasts only while
 * the screen is visible. The login button hands off to MainActivity with the direct-login URL.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.base.BaseActivity;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.UserInfo;

import kr.co.cyviro.tracker.CyviRo;

public class BarcodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * This is the window's attribute object, reused so that each brightness change only needs
     * setAttributes.
     */
    private WindowManager.LayoutParams params;
    /**
     * Holds the brightness from before this screen raised it. It may be negative, which means the
     * window follows the system setting.
     */
    private float brightness;

    private void login() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.barcode_login);

        findViewById(R.id.barcodeClose).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.barcodeClose:
                // Falls through to finish() below, so closing just ends this screen.
                break;

            case R.id.login:
                // When offline, the method returns before finish(), so the prompt stays open after
                // the message.
                if (!NetworkChecker.getInstance().checkNetworkAndNotify()) {
                    return;
                }
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("own_link", UrlConfig.getDirectLoginUrl());
                // If MainActivity is already in the task, CLEAR_TOP removes what is above it and
                // SINGLE_TOP delivers this intent to its onNewIntent. There initLoadCheck loads
                // own_link.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            default:
                // Unknown views return without finishing.
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyviRo.setPageIdentity("BARCODE");
        params = getWindow().getAttributes();
        brightness = params.screenBrightness;

        UserInfo currentUserInfo = NbApplication.getInstance().getUserInfo();
        if (currentUserInfo != null) {
            String customerNo = currentUserInfo.getCustomerNo();
            String cardNo = currentUserInfo.getCardNo();
            Bitmap barcode = currentUserInfo.getBitmap();

            // The card is shown if a customer number exists, or if both a card number and a bitmap
            // exist. With only a customer number, the image and text are set from whatever values
            // are null.
            if (customerNo != null || (cardNo != null && barcode != null)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(R.layout.barcode_activity);

                findViewById(R.id.barcodeClose).setOnClickListener(this);

                ((ImageView) findViewById(R.id.barcode)).setImageBitmap(barcode);
                ((TextView) findViewById(R.id.cardNo)).setText(cardNo);
                return;
            }
        }

        // This path runs when there is no user or no card data.
        login();
    }

    @Override
    protected void onPause() {
        super.onPause();
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        params.screenBrightness = 1.0f;
        getWindow().setAttributes(params);
    }
}
