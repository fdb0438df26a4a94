/*
 * Patient id and name, parsed by Gson and passed between screens as a Parcelable. toString gives
 * the name alone.
 */
package com.britevan.ehr.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Patient implements Parcelable {
    @SerializedName("id")
    private String id;
    @SerializedName("patient_name")
    private String patientName;

    public Patient(String id, String patientName) {
        this.id = id;
        this.patientName = patientName;
    }

    protected Patient(Parcel in) {
        // Java evaluates arguments left to right, so the first string read becomes the id and the
        // second the name, matching writeToParcel.
        this(in.readString(), in.readString());
    }

    public static final Creator<Patient> CREATOR = new Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel in) {
            return new Patient(in);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getPatientName() {
        return patientName;
    }

    @Override
    public String toString() {
        // Returns the name reference itself, so a patient with no name gives null.
        return patientName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(patientName);
    }
}
