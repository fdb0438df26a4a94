/*
 * Takes the old, new and confirmation passwords, checks them locally and asks the presenter to
 * change the password, then reacts to its callback. The checks run only when the network is
 * online. They stop at the first problem in field order: an empty field is marked and focused, and
 * a mismatch between the two new values shows a toast. On success the user is sent to
 * LoginActivity in a cleared task. On an error whose text contains "Please login", the session is
 * cleared first and the same login navigation follows. The activity also stores itself in
 * TiaPerpheralApp.currentActivity when it is created.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.navigation.NavigationView;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.presenters.PassWordPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.PasswordView;

public class PasswordChangeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        PasswordView {
    private EditText mOldPasswordView, mNewPasswordView, mConfirmPasswordView;
    private PassWordPresenter passWordPresenter;
    private LinearLayout layoutBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_password_change);
        setToolBar(getResources().getString(R.string.change_password));
        setNavigationDrawer();
        initConnectionStatusViews();
        // Publishes this instance through a static field on the application class.
        TiaPerpheralApp.currentActivity = this;

        mOldPasswordView = findViewById(R.id.etOldPassChangePass);
        // The typeface and password transformation are set in code, so each field shows masked
        // text in the default font whatever the layout declares.
        mOldPasswordView.setTypeface(Typeface.DEFAULT);
        mOldPasswordView.setTransformationMethod(new PasswordTransformationMethod());


        mNewPasswordView = findViewById(R.id.etNewPassChangePass);
        mNewPasswordView.setTypeface(Typeface.DEFAULT);
        mNewPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        mConfirmPasswordView = findViewById(R.id.etConfirmPassChangePass);
        mConfirmPasswordView.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());

        passWordPresenter = new PassWordPresenter(this);

        Button changeButton = findViewById(R.id.btnChangePass);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordAction();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer selections are not handled here; returning false means the tapped item is not
        // shown as selected.
        return false;
    }

    private void changePasswordAction() {

        // Reset errors.
        mOldPasswordView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the change attempt.
        String oldPass = mOldPasswordView.getText().toString();
        String newPass = mNewPasswordView.getText().toString();
        String confirmPass = mConfirmPasswordView.getText().toString();

        // The connection check comes before validation, so when offline no field errors appear,
        // only a long toast.
        if (Utils.isNetworkOnline(this)) {
            boolean cancel = false;
            View focusView = null;

            // Check that every field is filled and the new passwords match.
            if (TextUtils.isEmpty(oldPass)) {
                mOldPasswordView.setError(getString(R.string.error_field_password));
                focusView = mOldPasswordView;
                cancel = true;
            } else if (TextUtils.isEmpty(newPass)) {
                mNewPasswordView.setError(getString(R.string.error_field_new_password));
                focusView = mNewPasswordView;
                cancel = true;
            } else if (TextUtils.isEmpty(confirmPass)) {
                mConfirmPasswordView.setError(getString(R.string.error_field_conf_password));
                focusView = mConfirmPasswordView;
                cancel = true;
            } else if (!newPass.equals(confirmPass)) {
                Toast.makeText(TiaPerpheralApp.appContext, getString(R.string.error_field_password_not_match), Toast.LENGTH_SHORT).show();
                cancel = true;
            }
            if (cancel) {
                if (focusView != null) {
                    focusView.requestFocus();
                }
            } else {
                // This is reached only when all three fields are non-empty and the new password
                // equals the confirmation; the old password is not compared with the new one.
                passWordPresenter.changePassWord(oldPass, newPass);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSuccessChange(String response) {
        Toast.makeText(TiaPerpheralApp.appContext, response, Toast.LENGTH_SHORT).show();
        finish();
        // The login screen is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK clears the existing task so pressing back does not
        // return here.
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TiaPerpheralApp.appContext.startActivity(i);
        finish();
    }

    @Override
    public void onError(String errorMessage) {
        // An empty message skips the toast; it also cannot contain the login phrase, so nothing
        // else happens.
        if (!errorMessage.isEmpty()) {
            Toast.makeText(TiaPerpheralApp.appContext, errorMessage, Toast.LENGTH_SHORT).show();
        }
        // Matching the text "Please login" is the only thing that triggers a logout; any other
        // error shows its toast and the screen stays open.
        if (errorMessage.contains("Please login")) {
            logoutActions();
        }
    }

    private void logoutActions() {
        // Session details are cleared before the navigation, so the login screen starts without
        // the previous session.
        Session.clearSessionDetails();
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TiaPerpheralApp.appContext.startActivity(i);
        finish();
    }

}
