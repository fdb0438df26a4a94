/*
 * Sends the problem-list requests through ApiClient and reports results and failures to
 * InTakeFormView. Fetch, delete and save each put patient_id into the map the caller passed, so
 * the caller's map is changed. searchProblem sends only the search text, with no patient id.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.views.InTakeFormView;

import java.util.HashMap;

/**
 * The problem list of Session's patient. After a delete or a save the list is fetched again.
 */
public class InTakeFormPresenter {

    private final InTakeFormView view;

    public InTakeFormPresenter(InTakeFormView view) {
        this.view = view;
    }

    public void fetchProblem(HashMap<String, String> params) {
        params.put("patient_id", Session.getPatientId());
        ApiClient.enqueue(ApiClient.getService().problems(params),
                response -> view.onCurrentProblemResponse(response.data), view::onError);
    }

    public void deleteProblem(HashMap<String, String> params) {
        params.put("patient_id", Session.getPatientId());
        ApiClient.enqueue(ApiClient.getService().deleteProblem(params),
                response -> refetch(response.message, "delete", params), view::onError);
    }

    public void saveProblem(HashMap<String, String> params) {
        params.put("patient_id", Session.getPatientId());
        ApiClient.enqueue(ApiClient.getService().saveProblems(params),
                response -> refetch(response.message, "save", params), view::onError);
    }

    public void searchProblem(String text) {
        ApiClient.enqueue(ApiClient.getService().searchIcdCodes(text),
                response -> view.onSearchResult(response.data), view::onError);
    }

    /**
     * The new fetch carries only examin_type from the original parameters. For example,
     * {examin_type: X, id: 7} refetches with examin_type X, plus the patient_id that fetchProblem
     * adds. A missing examin_type is put as null.
     */
    private void refetch(String message, String action, HashMap<String, String> params) {
        // The success message is shown before the refetch starts, so it appears even if the
        // refetch fails.
        view.showSuccess(message, action);
        HashMap<String, String> fetchParams = new HashMap<>();
        fetchParams.put("examin_type", params.get("examin_type"));
        fetchProblem(fetchParams);
    }
}
