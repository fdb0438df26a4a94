/*
 * Gson model of one saved marked image: where to load it from and its date, both as strings.
 */
package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

public class MarkedImage {
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("date")
    private String date;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDate() {
        return date;
    }
}
