/*
 * Fetches doctors and groups in one request and replaces both cached lists in the app singleton.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.views.DoctorsView;

/**
 * Keeps the doctors and their groups in TiaPerpheralApp's contact lists.
 */
public class DoctorsPresenter {

    private final DoctorsView view;

    public DoctorsPresenter(DoctorsView view) {
        this.view = view;
    }

    public void fetchDoctors() {
        TiaPerpheralApp app = TiaPerpheralApp.getInstance();
        ApiClient.enqueue(ApiClient.getService().doctors(), response -> {
            // Each list is cleared only inside the success callback, so a failed request leaves
            // the old lists in place. The view is told only after both lists are refilled.
            app.clearContactList();
            app.insertToContactList(response.data.doctors);
            app.clearContactCategoryList();
            app.insertToContactCategoryList(response.data.groups);
            view.onDoctorsFetched();
        }, view::onError);
    }
}
