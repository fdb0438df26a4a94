/*
 * Callbacks for a finished doctor fetch, which passes no data, or an error.
 */
package com.britevan.ehr.views;

public interface DoctorsView {

    void onDoctorsFetched();

    void onError(String errorMessage);
}
