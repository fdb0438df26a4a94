package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.views.PasswordView;

import java.util.HashMap;

public class PassWordPresenter {

    private final PasswordView view;

    public PassWordPresenter(PasswordView view) {
        this.view = view;
    }

    /**
     * The server ends the session on a change, so the stored one is cleared before the view
     * goes back to login.
     */
    public void changePassWord(String oldPassword, String newPassword) {
        HashMap<String, String> passwords = new HashMap<>();
        passwords.put("old_password", oldPassword);
        passwords.put("new_password", newPassword);
        ApiClient.enqueue(ApiClient.getService().changePassword(passwords), response -> {
            Session.clearSessionDetails();
            view.onSuccessChange(response.message);
        }, view::onError);
    }
}
