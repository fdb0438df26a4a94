/*
 * Carries a patient's first and last name through a Parcel. Only the Parcel constructor sets the
 * fields.
 */
package com.britevan.ehr.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A patient's details as the "patient_details" extra carries them.
 */
public class CardUser implements Parcelable {
    private String firstName;
    private String lastName;

    /**
     * The reads must follow writeToParcel's order, first name then last name, or the two names
     * swap.
     */
    protected CardUser(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
    }

    public static final Creator<CardUser> CREATOR = new Creator<CardUser>() {
        @Override
        public CardUser createFromParcel(Parcel in) {
            return new CardUser(in);
        }

        @Override
        public CardUser[] newArray(int size) {
            return new CardUser[size];
        }
    };

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
    }
}
