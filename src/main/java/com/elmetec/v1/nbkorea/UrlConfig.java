package com.elmetec.v1.nbkorea;

import android.net.Uri;

public class UrlConfig {
    public static final String[] rootPaths = {"/", "/index.action"};

    private static String userInfoCookieName = "AppUserInfo";

    public static String getUserInfoCookieName() {
        return userInfoCookieName;
    }

    public static String getMobileHost() {
        return "https://m.shop.example";
    }

    public static String getWebHost() {
        return "https://www.shop.example";
    }

    public static String getMobileHostName() {
        return Uri.parse(getMobileHost()).getHost();
    }

    public static String getWebHostName() {
        return Uri.parse(getWebHost()).getHost();
    }

    public static String[] getHistoryClearPaths() {
        // MainActivity passes these paths to NbWebView.setHistoryClear. The list covers the root,
        // the index, the direct login page and logout.
        return new String[]{"/", "/index.action", "/direct.Login.action", "/customer/logout.action"};
    }

    public static String getWishTodayUrl() {
        return getMobileHost()+"/my/product/orderWishToday.action?AP=Y&DType=A";
    }

    public static String getAppSettingsPath() {
        // Returns a bare path with no host, so the caller has to add one.
        return "/system/appSettings.action";
    }

    public static String getMyMainUrl() {
        return getMobileHost()+"/my/main.action?AP=Y&DType=A";
    }

    public static String getMemberModifyUrl() {
        return getMobileHost()+"/my/customer/memberModifyInfo.action?AP=Y&DType=A";
    }

    public static String getAuthorInfoUrl() {
        return getMobileHost()+"/customer/getAuthorInfo.action?AP=Y&DType=A";
    }

    public static String getLogoutPath() {
        return "/customer/logout.action";
    }

    public static String getIndexPath() {
        return "/index.action";
    }

    public static String getDirectLoginUrl() {
        return getMobileHost()+"/customer/direct.Login.action?AP=Y&DType=A";
    }

    public static String getApiHost() {
        // The JVM property points the app at another API server, such as a local stand-in.
        return System.getProperty("nbkorea.api.host", "https://api.shop.example");
    }
}
