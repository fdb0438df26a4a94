/*
 * Callbacks for a finished patient fetch, which passes no data, or an error.
 */
package com.britevan.ehr.views;

public interface PatientView {

    void onPatientsFetched();

    void onError(String errorMessage);
}
