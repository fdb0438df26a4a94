/*
 * Gson target for the data of the login response. LoginPresenter copies each of these fields into
 * Session, and timeout stays a string there.
 */
package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

/**
 * The session that the server opens on login.
 */
public class LoginData {
    @SerializedName("session_id")
    public String sessionId;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("timeout")
    public String timeout;
    @SerializedName("turn_url")
    public String turnUrl;
    @SerializedName("turn_user")
    public String turnUser;
    @SerializedName("turn_password")
    public String turnPassword;
}
