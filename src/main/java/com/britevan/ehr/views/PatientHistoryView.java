/*
 * Callbacks delivering a fetched patient history or an error message.
 */
package com.britevan.ehr.views;

import com.britevan.ehr.models.PatientHistory;

public interface PatientHistoryView {

    void onFetchSuccess(PatientHistory patientHistory);

    void onError(String errorMessage);
}
