/*
 * Gson model of one patient record: its id, note, image location and date. All are strings and
 * there are no setters, so a record is read-only after parsing.
 */
package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

public class PatientRecord {
    @SerializedName("record_id")
    private String recordId;
    @SerializedName("description")
    private String description;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("date")
    private String date;

    public String getRecordId() {
        return recordId;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDate() {
        return date;
    }
}
