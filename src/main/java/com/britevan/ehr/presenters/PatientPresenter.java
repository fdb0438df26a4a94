package com.britevan.ehr.presenters;

import android.text.TextUtils;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.views.PatientView;

/**
 * Keeps the patients in TiaPerpheralApp: an empty search fills the patient list, any other text
 * the search list.
 */
public class PatientPresenter {

    private final PatientView view;

    public PatientPresenter(PatientView view) {
        this.view = view;
    }

    public void fetchPatients(String search) {
        TiaPerpheralApp app = TiaPerpheralApp.getInstance();
        ApiClient.enqueue(ApiClient.getService().patients(search), response -> {
            if (TextUtils.isEmpty(search)) {
                app.patientArrayList.clear();
                app.insertToPatientList(response.data);
            } else {
                app.insertToSearchPatientList(response.data);
            }
            view.onPatientsFetched();
        }, view::onError);
    }
}
