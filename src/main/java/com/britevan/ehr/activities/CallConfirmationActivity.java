/*
 * Picks the question from the intent: the emergency wording when callFromEmergency is true,
 * otherwise the doctor question naming doctorName or, if that is missing, doctorId.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.britevan.ehr.R;

/**
 * Asks before a call: Confirm opens the call screen with every extra this screen was given,
 * Cancel goes back.
 */
public class CallConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_confirmation);
        Intent received = getIntent();
        // Null when the caller passed only an id, which the question then shows instead.
        String doctor = received.getStringExtra("doctorName");
        ((TextView) findViewById(R.id.text_call_to)).setText(received.getBooleanExtra("callFromEmergency", false)
                ? getString(R.string.call_emergency_question)
                : getString(R.string.call_doctor_question, doctor != null ? doctor : received.getStringExtra("doctorId")));
        findViewById(R.id.btn_confirm_call).setOnClickListener(view -> {
            startActivity(new Intent(this, MeetingActivity.class).putExtras(received));
            // Finishing here means Back from the call does not return to this question.
            finish();
        });
        findViewById(R.id.btn_cancel_call).setOnClickListener(view -> finish());
    }
}
