/*
 * Callbacks for a password change's response text or an error message.
 */
package com.britevan.ehr.views;

public interface PasswordView {

    void onSuccessChange(String response);

    void onError(String errorMessage);
}
