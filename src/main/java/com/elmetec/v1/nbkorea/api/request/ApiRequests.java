/*
 * Static wrappers around the ApiService calls. Each one builds the service through
 * ApiClient.create, using the host that UrlConfig returns at call time. It then sets request
 * options with the loading indicator and error display on, and passes the call and the caller's
 * ResponseCallback to the shared ApiClient instance. All three methods use the same options, so
 * callers such as the startup steps get the same loading and error handling.
 */
package com.elmetec.v1.nbkorea.api.request;

import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.api.ApiService;
import com.elmetec.v1.nbkorea.data.Verification;

import elmetec.lib.network.ApiClient;
import elmetec.lib.network.RequestOptions;
import elmetec.lib.network.ResponseCallback;

public class ApiRequests {
    public static void verify(Verification data, ResponseCallback callback) {
        // The service is requested again on every call rather than kept in a field, so the host is
        // read fresh for each request.
        ApiService request = ApiClient.create(UrlConfig.getApiHost(), ApiService.class);
        RequestOptions options = new RequestOptions.Builder().showLoading(true).showError(true).build();
        ApiClient.getInstance().request(options, request.verify(data), callback);
    }

    public static void getVersionInfo(ResponseCallback callback) {
        ApiService request = ApiClient.create(UrlConfig.getApiHost(), ApiService.class);
        RequestOptions options = new RequestOptions.Builder().showLoading(true).showError(true).build();
        ApiClient.getInstance().request(options, request.getVersionInfo(), callback);
    }

    public static void getSplashImage(ResponseCallback callback) {
        ApiService request = ApiClient.create(UrlConfig.getApiHost(), ApiService.class);
        RequestOptions options = new RequestOptions.Builder().showLoading(true).showError(true).build();
        ApiClient.getInstance().request(options, request.getSplashImage(), callback);
    }
}
