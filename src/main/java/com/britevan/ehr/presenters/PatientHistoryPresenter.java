/*
 * Fetches the history of Session's current patient and passes the parsed PatientHistory, or the
 * error, to the view.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.views.PatientHistoryView;

public class PatientHistoryPresenter {

    private final PatientHistoryView view;

    public PatientHistoryPresenter(PatientHistoryView view) {
        this.view = view;
    }

    public void fetchPatientHistory() {
        // The patient id is read when the call starts, so Session must hold it before this runs.
        ApiClient.enqueue(ApiClient.getService().patientHistory(Session.getPatientId()),
                response -> view.onFetchSuccess(response.data), view::onError);
    }
}
