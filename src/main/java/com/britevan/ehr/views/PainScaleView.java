package com.britevan.ehr.views;

import com.britevan.ehr.models.MarkedImage;

import java.util.ArrayList;

/**
 * Each screen overrides only the answers it asks for.
 */
public interface PainScaleView {

    default void onSaveImageSuccess(String message) {
    }

    default void onFetchMarkedImages(ArrayList<MarkedImage> markedImages) {
    }

    void onErrorImage(String errorMessage);
}
