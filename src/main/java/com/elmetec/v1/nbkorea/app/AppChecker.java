/*
 * Decides whether the device looks rooted and computes a Base64 digest of the app's signing
 * certificate, which is sent for app verification. The two checks are independent and keep no
 * state, so they can be called in any order; AppCheckResult names the outcomes a caller can report
 * for either check.
 */
package com.elmetec.v1.nbkorea.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;

/**
 * Rooting check and the app hash key sent for app verification.
 */
public class AppChecker {
    /**
     * Checked in order by isRooted; the first path that exists ends the search, so a missing file
     * is never an error.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public enum AppCheckResult {
        ROOTING_CHECK_SUCCESS, ROOTING_CHECK_FAIL, APP_VERIFICATION_CHECK_SUCCESS, APP_VERIFICATION_CHECK_FAIL, APP_VERIFICATION_API_ERROR
    }

    /**
     * A build signed with test keys, or an su binary on the system, counts as rooted.
     */
    public boolean isRooted() {
        // Build.TAGS can be null on some builds, hence the null check before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base64 of the SHA-1 of the app's first signing certificate; null when there is none.
     */
    public String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            Signature signature = info.signatures[0];
            // "SHA" resolves to SHA-1, whose 20-byte digest encodes to a 28-character Base64
            // string; NO_WRAP keeps a newline off its end, so it can be compared or sent as is.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a missing package or digest algorithm, gives null, the same
            // result as an app with no signatures.
            return null;
        }
    }
}
