/*
 * Request body for the verification call; Gson sends the hash key under the JSON name
 * app_hash_key.
 */
package com.elmetec.v1.nbkorea.data;

import com.google.gson.annotations.SerializedName;

public class Verification {

    @SerializedName("app_hash_key")
    public String app_hash_key;

    public void setAppHashKey(String token) {
        this.app_hash_key = token;
    }
}
