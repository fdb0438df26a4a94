/*
 * When a session id is stored, the socket connection is reopened and the screen goes straight on
 * to the home activity without inflating a layout. Otherwise it checks both fields are filled and
 * passes them to the presenter, which is expected to call onLoginSuccess. A button also switches
 * to QR-code login.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.presenters.LoginPresenter;

/**
 * The launcher: with a stored session it goes straight to the home screen, else it logs in with
 * user name and password.
 */
public class LoginActivity extends BaseActivity {

    private EditText userNameView, passwordView;
    private LoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return skips setContentView, so none of the view fields are set on this path.
        if (!TextUtils.isEmpty(Session.getSessionId())) {
            TiaPerpheralApp.getInstance().setSocketConnection();
            onLoginSuccess();
            return;
        }
        setContentView(R.layout.activity_login);
        presenter = new LoginPresenter(this);
        userNameView = findViewById(R.id.etUserName);
        passwordView = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(view -> login());
        findViewById(R.id.btnQrLogin).setOnClickListener(view ->
                startActivity(new Intent(this, QrCodeScannerActivity.class)));
    }

    private void login() {
        String userName = userNameView.getText().toString();
        String password = passwordView.getText().toString();
        // The user name is checked first, so only one field shows an error at a time.
        if (TextUtils.isEmpty(userName)) {
            userNameView.setError(getString(R.string.error_field_user_name));
            userNameView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_password));
            passwordView.requestFocus();
        } else {
            // The dialog stays up until onLoginSuccess hides it.
            showLoading(this, getString(R.string.msg_please_wait));
            presenter.login(userName, password);
        }
    }

    @Override
    public void onLoginSuccess() {
        hideLoading();
        goToHomeActivity();
        finish();
    }
}
