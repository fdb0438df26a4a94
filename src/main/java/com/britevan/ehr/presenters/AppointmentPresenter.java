/*
 * Fetches the appointments through ApiClient and gives the parsed list, or the error message, to
 * AppointmentView.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.views.AppointmentView;

public class AppointmentPresenter {

    private final AppointmentView view;

    public AppointmentPresenter(AppointmentView view) {
        this.view = view;
    }

    public void fetchAppointments() {
        ApiClient.enqueue(ApiClient.getService().appointments(),
                response -> view.onAppointmentsFetched(response.data), view::onError);
    }
}
