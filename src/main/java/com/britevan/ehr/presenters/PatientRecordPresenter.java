/*
 * Fetches a patient's records with the caller's query map and sends new or edited records as
 * multipart requests. Results go to PatientRecordsView and failures to its showErrorMessage.
 */
package com.britevan.ehr.presenters;

import android.text.TextUtils;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.views.PatientRecordsView;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PatientRecordPresenter {

    private final PatientRecordsView view;

    public PatientRecordPresenter(PatientRecordsView view) {
        this.view = view;
    }

    public void fetchPatientRecords(HashMap<String, String> params) {
        ApiClient.enqueue(ApiClient.getService().records(params),
                response -> view.onImagefetchsuccess(response.data), view::showErrorMessage);
    }

    /**
     * "add" sends the photo at filePath as a new record; "update" sends recordId's new note.
     */
    public void uploadRecordDatas(String patientId, String description, String filePath, String recordId, String action) {
        // All four fields are sent as text/plain parts for both actions, and the action value
        // tells the server which one it is.
        HashMap<String, RequestBody> fields = new HashMap<>();
        fields.put("patient_id", text(patientId));
        fields.put("description", text(description));
        fields.put("record_id", text(recordId));
        fields.put("action", text(action));
        // Stays null when filePath is null or empty, and is then passed as null to uploadRecord.
        MultipartBody.Part file = null;
        if (!TextUtils.isEmpty(filePath)) {
            File photo = new File(filePath);
            // The part is named file and keeps the photo's own file name. It is labelled
            // image/jpeg whatever the file holds.
            file = MultipartBody.Part.createFormData("file", photo.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), photo));
        }
        ApiClient.enqueue(ApiClient.getService().uploadRecord(fields, file),
                response -> view.onImageUploadSuccess(response.message), view::showErrorMessage);
    }

    /**
     * Wraps a string as a text/plain multipart body.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }
}
