package com.britevan.ehr.views;

import com.britevan.ehr.models.ICDCode;

import java.util.ArrayList;

/**
 * The problem list answers; the search screen overrides only onSearchResult.
 */
public interface InTakeFormView {

    default void onCurrentProblemResponse(ArrayList<ICDCode> icdCodeList) {
    }

    default void showSuccess(String message, String action) {
    }

    default void onSearchResult(ArrayList<ICDCode> icdCodeList) {
    }

    void onError(String errorMessage);
}
