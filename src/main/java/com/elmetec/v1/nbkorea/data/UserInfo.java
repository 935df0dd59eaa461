/*
 * Holds the logged-in customer's data as encrypted strings, parsed from the user-info cookie of
 * the mobile host, and decrypts them on demand with per-instance AES ciphers. createUserInfo is
 * the entry point: it reads the cookie and hands its value to WebUserInfoHandler. The decrypted
 * card number feeds createBarcode, which draws it once into a cached CODE_128 bitmap. getAuth
 * builds a newly encrypted token from the customer number, the current time and the
 * password-change date.
 */
package com.elmetec.v1.nbkorea.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.elmetec.v1.nbkorea.AesCipher;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.web.WebUserInfoHandler;

import javax.crypto.Cipher;

import elmetec.lib.webview.util.CookieHelper;

public class UserInfo {
    private String returnUrl;
    /**
     * Kept in encrypted form; getCardNo decrypts it.
     */
    private String CustCardNo;
    private String CustNo;
    private String WebPWChangeDate;

    /**
     * Transient, so Java serialization and Gson skip the ciphers and the bitmap.
     */
    private transient AesCipher aes256en = new AesCipher("AES256_SECRET_KEY_PLACEHOLDER_32", Cipher.ENCRYPT_MODE);
    private transient AesCipher aes256de = new AesCipher("AES256_SECRET_KEY_PLACEHOLDER_32", Cipher.DECRYPT_MODE);
    private transient Bitmap bitmap;

    /**
     * The cookie name is trimmed before lookup. Returns null when the cookie is missing or blank,
     * or when WebUserInfoHandler returns null.
     */
    public static UserInfo createUserInfo(){
        String userInfo = CookieHelper.getCookies(UrlConfig.getMobileHost()).get(UrlConfig.getUserInfoCookieName().trim());

        if (userInfo != null && !userInfo.trim().equals("")) {
            UserInfo info = WebUserInfoHandler.parseUserInfo(userInfo);

            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Skips the work when a bitmap is already cached or when either the customer number or the
     * card number is missing. The decrypted card number is encoded into an 840 by 160 CODE_128
     * matrix and copied pixel by pixel, set bits black and the rest white. Any failure is logged
     * and leaves bitmap null, so getBitmap returns null and a later call tries again.
     */
    public void createBarcode() {
        if (bitmap == null && CustNo != null && CustCardNo != null) {
            try {
                BitMatrix bitMatrix = new MultiFormatWriter().encode(getCardNo(), BarcodeFormat.CODE_128, 840, 160);
                Bitmap bmp = Bitmap.createBitmap(840, 160, Bitmap.Config.ARGB_8888);
                for (int i = 0; i < 840; i++) {
                    for (int j = 0; j < 160; j++) {
                        bmp.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                    }
                }
                bitmap = bmp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both CustNo and WebPWChangeDate, otherwise returns null. Both are decrypted and joined
     * as customerNo|seconds|changeDate, where seconds is currentTimeMillis divided by 1000; for
     * example, 12,345,678 ms gives 12345. The joined string is encrypted again, so the token
     * changes each second.
     */
    public String getAuth() {
        if (this.CustNo != null && this.WebPWChangeDate != null) {
            return aes256en.encrypt(aes256de.decrypt(this.CustNo) + "|" + System.currentTimeMillis() / 1000 + "|" + aes256de.decrypt(this.WebPWChangeDate));
        }

        return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getCardNo() {
        if (this.CustCardNo != null) {
            return aes256de.decrypt(this.CustCardNo);
        }
        return null;
    }

    public String getCustomerNo() {
        if (this.CustNo != null) {
            return aes256de.decrypt(this.CustNo);
        }
        return null;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public String getWebPWChangeDate() {
        if (this.WebPWChangeDate != null) {
            return aes256de.decrypt(this.WebPWChangeDate);
        }
        return null;
    }
}
