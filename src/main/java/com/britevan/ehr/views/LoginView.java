/*
 * Login callbacks, where success defaults to a no-op and logout and errors must be implemented.
 */
package com.britevan.ehr.views;

public interface LoginView {

    default void onLoginSuccess() {
    }

    void onLogOutSuccess(String status);

    void onError(String errorMessage);
}
