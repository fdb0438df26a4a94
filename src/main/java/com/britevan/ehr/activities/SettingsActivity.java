/*
 * Shows the stored server address for editing and saves it with a trailing slash ensured; the
 * change-password button opens its own screen.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;

/**
 * The server address, and the way to change the password.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolBar(getString(R.string.menu_settings));
        setNavigationDrawer();
        initConnectionStatusViews();

        EditText serverUrl = findViewById(R.id.etServerUrl);
        serverUrl.setText(Session.getServerUrl());
        findViewById(R.id.btnSaveSettings).setOnClickListener(view -> {
            String url = serverUrl.getText().toString().trim();
            // Retrofit takes a base address only with its closing slash.
            Session.setServerUrl(url.endsWith("/") ? url : url + "/");
            showToast(getString(R.string.saved));
        });
        findViewById(R.id.btnChangePassword).setOnClickListener(view ->
                startActivity(new Intent(this, PasswordChangeActivity.class)));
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
}
