/*
 * Declares the callbacks a screen gets when appointments arrive or fetching fails.
 */
package com.britevan.ehr.views;

import com.britevan.ehr.models.Appointment;

import java.util.ArrayList;

public interface AppointmentView {

    void onAppointmentsFetched(ArrayList<Appointment> appointments);

    void onError(String errorMessage);
}
