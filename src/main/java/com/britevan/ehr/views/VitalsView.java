/*
 * Callbacks for a vitals save's message or an error message.
 */
package com.britevan.ehr.views;

public interface VitalsView {

    void onVitalsSaved(String message);

    void onError(String errorMessage);
}
