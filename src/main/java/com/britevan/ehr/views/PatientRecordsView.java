/*
 * Callbacks for a fetched list of patient records, an upload's success text, or an error message.
 */
package com.britevan.ehr.views;

import com.britevan.ehr.models.PatientRecord;

import java.util.ArrayList;

public interface PatientRecordsView {

    void onImagefetchsuccess(ArrayList<PatientRecord> patientRecordArrayList);

    void onImageUploadSuccess(String successString);

    void showErrorMessage(String errorMessage);
}
