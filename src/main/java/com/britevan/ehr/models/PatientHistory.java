/*
 * One Gson type serves both the outer response and each day entry. The outer object fills today
 * and history, and each entry fills date and the three values. Every value stays the string that
 * was sent.
 */
package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One day's summary of a patient. The fetched object holds today's in getToday() and the earlier
 * days in getHistory().
 */
public class PatientHistory {
    @SerializedName("today")
    private PatientHistory today;
    @SerializedName("history")
    private ArrayList<PatientHistory> history;
    @SerializedName("date")
    private String date;
    /**
     * A string as sent, so callers parse it before doing any arithmetic.
     */
    @SerializedName("intake_perc")
    private String intakePerc;
    @SerializedName("is_vital_recorded")
    private String isVitalRecorded;
    @SerializedName("uploaded_image_count")
    private String uploadedImageCount;

    public PatientHistory getToday() {
        return today;
    }

    public ArrayList<PatientHistory> getHistory() {
        return history;
    }

    public String getDate() {
        return date;
    }

    public String getIntakePerc() {
        return intakePerc;
    }

    public String getIsVitalRecorded() {
        return isVitalRecorded;
    }

    public String getUploadedImageCount() {
        return uploadedImageCount;
    }
}
