/*
 * Uploads marked images for a patient as one multipart request and fetches the saved ones. Both
 * outcomes go to PainScaleView's image callbacks.
 */
package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.views.PainScaleView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PainScalePresenter {

    private final PainScaleView view;

    public PainScalePresenter(PainScaleView view) {
        this.view = view;
    }

    public void saveMarkedImages(String patientId, MultipartBody.Part[] files) {
        // The patient id goes as its own text/plain part, next to the file parts.
        RequestBody patient = RequestBody.create(MediaType.parse("text/plain"), patientId);
        ApiClient.enqueue(ApiClient.getService().saveMarkedImages(patient, files),
                response -> view.onSaveImageSuccess(response.message), view::onErrorImage);
    }

    public void fetchMarkedImages(String patientId) {
        ApiClient.enqueue(ApiClient.getService().markedImages(patientId),
                response -> view.onFetchMarkedImages(response.data), view::onErrorImage);
    }
}
