/*
 * Posts the caller's readings map and passes the server's message, or the error, to VitalsView.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.views.VitalsView;

import java.util.HashMap;

public class VitalsPresenter {

    private final VitalsView view;

    public VitalsPresenter(VitalsView view) {
        this.view = view;
    }

    /**
     * Saves the readings for Session's patient.
     */
    public void saveVitals(HashMap<String, String> vitals) {
        // This writes into the caller's map, so any patient_id the caller already set there is
        // replaced.
        vitals.put("patient_id", Session.getPatientId());
        ApiClient.enqueue(ApiClient.getService().saveVitals(vitals),
                response -> view.onVitalsSaved(response.message), view::onError);
    }
}
