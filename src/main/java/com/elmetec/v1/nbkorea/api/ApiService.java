/*
 * Retrofit interface for the app server's three endpoints: a GET for version info, a POST that
 * sends a Verification body, and a GET for the splash image.
 */
package com.elmetec.v1.nbkorea.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import com.elmetec.v1.nbkorea.data.Verification;

import java.util.HashMap;

public interface ApiService {
    @GET("/App.svc/VersionInfo")
    Call<HashMap> getVersionInfo();

    @POST("/App.svc/Verification")
    Call<HashMap<String,String>> verify(@Body Verification data);

    @GET("/App.svc/SplashImage")
    Call<HashMap> getSplashImage();
}
