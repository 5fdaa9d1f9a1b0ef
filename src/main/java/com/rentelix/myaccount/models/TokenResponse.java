/*
 * Gson fills the single field from the token reply and drops every other key. getAccessToken
 * returns null when access_token is absent.
 */
package com.rentelix.myaccount.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * OAuth token reply. Only the access token is read; the JSON key is "access_token".
 */
public class TokenResponse {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

}
