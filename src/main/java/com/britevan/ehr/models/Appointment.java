/*
 * Holds one appointment as Gson parses it from patient_id, patient_name and time, and carries it
 * between components as a Parcelable. toString gives its label: the time, two spaces, then the
 * patient name.
 */
package com.britevan.ehr.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Appointment implements Parcelable {
    @SerializedName("patient_id")
    private String patientId;
    @SerializedName("patient_name")
    private String patientName;
    @SerializedName("time")
    private String time;

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other would put values into the wrong fields.
     */
    protected Appointment(Parcel in) {
        patientId = in.readString();
        patientName = in.readString();
        time = in.readString();
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public String getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    @Override
    public String toString() {
        // For example, time 09:30 and patient name X give "09:30  X", and a null field appears as
        // null.
        return time + "  " + patientName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(patientId);
        dest.writeString(patientName);
        dest.writeString(time);
    }
}
