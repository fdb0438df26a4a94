/*
 * Gson and Parcelable model of one ICD code. Gson fills id, code and description from the named
 * keys, and status and isSelected from keys matching their field names. Both flags are also
 * written to the parcel, so they keep their values when a code moves between screens.
 */
package com.britevan.ehr.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One ICD code of the problem list. status is true while the code is picked here and not yet
 * saved on the server; isSelected is the row's check box, ticked for every listed code.
 */
public class ICDCode implements Parcelable {
    @SerializedName("id")
    private String id;
    @SerializedName("code")
    private String code;
    @SerializedName("description")
    private String description;
    private boolean status;
    /**
     * Gson builds instances through the no-arg constructor, so a parsed code starts ticked unless
     * its JSON sets this.
     */
    private boolean isSelected = true;

    public ICDCode() {
    }

    /**
     * Must match writeToParcel exactly: three strings, then the two flags as bytes. Any non-zero
     * byte reads as true.
     */
    protected ICDCode(Parcel in) {
        id = in.readString();
        code = in.readString();
        description = in.readString();
        status = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    public static final Creator<ICDCode> CREATOR = new Creator<ICDCode>() {
        @Override
        public ICDCode createFromParcel(Parcel in) {
            return new ICDCode(in);
        }

        @Override
        public ICDCode[] newArray(int size) {
            return new ICDCode[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeByte((byte) (status ? 1 : 0));
        // A flag is written as 1 for true and 0 for false, one byte each.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
