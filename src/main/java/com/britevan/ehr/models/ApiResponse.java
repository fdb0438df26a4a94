package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

/**
 * Every answer of the server: status true with its data, or false with the reason in message.
 */
public class ApiResponse<T> {
    @SerializedName("status")
    public boolean status;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public T data;
}
