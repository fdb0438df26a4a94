package com.britevan.ehr.presenters;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.models.LoginData;
import com.britevan.ehr.views.LoginView;

import java.util.HashMap;

public class LoginPresenter {

    private final LoginView view;

    public LoginPresenter(LoginView view) {
        this.view = view;
    }

    public void login(String userName, String password) {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("user_name", userName);
        credentials.put("password", password);
        login(credentials);
    }

    /**
     * Logs in with the code that a user's QR card carries.
     */
    public void loginWithCode(String loginCode) {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("login_code", loginCode);
        login(credentials);
    }

    /**
     * Stores the new session, starts its timer and the socket connection, then tells the view.
     */
    private void login(HashMap<String, String> credentials) {
        ApiClient.enqueue(ApiClient.getService().login(credentials), response -> {
            LoginData data = response.data;
            Session.setSessionId(data.sessionId);
            Session.setUserId(data.userId);
            Session.setUserName(data.userName);
            Session.setTimeOut(data.timeout);
            Session.setTurnUrl(data.turnUrl);
            Session.setTurnUName(data.turnUser);
            Session.setTurnPass(data.turnPassword);
            TiaPerpheralApp.startTimer();
            TiaPerpheralApp.getInstance().setSocketConnection();
            view.onLoginSuccess();
        }, view::onError);
    }

    /**
     * A session that the server no longer knows is already logged out, so "Please login" ends
     * the logout as a success too. Either way the stored session ends before the view is told.
     */
    public void logOut() {
        ApiClient.enqueue(ApiClient.getService().logout(), response -> loggedOut(response.message),
                message -> {
                    if (message.contains("Please login")) {
                        loggedOut(message);
                    } else {
                        view.onError(message);
                    }
                });
    }

    private void loggedOut(String message) {
        Session.clearSessionDetails();
        view.onLogOutSuccess(message);
    }
}
