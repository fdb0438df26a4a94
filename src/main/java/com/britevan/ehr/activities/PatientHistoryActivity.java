/*
 * Shows one patient's dashboard: today's intake, vitals and upload status, a list of earlier
 * history entries, and buttons to the screens that record each. The patient arrives in up to three
 * optional extras, appointment, patient_details and emergency_patient. These extras set the
 * toolbar title and are forwarded to the intake, vitals and upload screens. On create it opens a
 * loading dialog and asks the presenter for the history; onFetchSuccess fills the summary texts
 * and replaces the list contents. The call button takes a different route when an emergency
 * patient is present.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britevan.ehr.R;
import com.britevan.ehr.adapters.PatientHistoryRecyclerAdapter;
import com.britevan.ehr.models.Appointment;
import com.britevan.ehr.models.CardUser;
import com.britevan.ehr.models.Patient;
import com.britevan.ehr.models.PatientHistory;
import com.britevan.ehr.presenters.PatientHistoryPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.PatientHistoryView;

import java.util.ArrayList;

public class PatientHistoryActivity extends BaseActivity implements PatientHistoryView {
    private Button intake, vital, upload, call;
    private TextView textDate, intakeText, vitalText, uploadText;

    private RecyclerView historyRecyclerView;
    private ArrayList<PatientHistory> patientHistories = new ArrayList<>();
    private PatientHistoryRecyclerAdapter adapter;
    private PatientHistoryPresenter presenter;
    private CardUser cardUser;
    private Appointment appointment;
    /**
     * This is set only when the screen is opened with an emergency_patient extra; when it is set,
     * the call button goes straight to call confirmation.
     */
    private Patient emergencyPatient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_history);
        if (getIntent().hasExtra("appointment")) {
            appointment = getIntent().getParcelableExtra("appointment");
        }

        if (getIntent().hasExtra("patient_details")) {
            cardUser = getIntent().getParcelableExtra("patient_details");
        }
        if (getIntent().hasExtra("emergency_patient")) {
            emergencyPatient = getIntent().getParcelableExtra("emergency_patient");
        }
        // Later checks overwrite the title, so emergency_patient wins over patient_details, which
        // wins over appointment; for example, with both appointment and cardUser present, the
        // toolbar shows the card user's first name. With none present, no title is set.
        if (appointment!=null){
            setToolBar(appointment.getPatientName());
        }
        if (cardUser!=null){
            setToolBar(cardUser.getFirstName());
        }
        if (emergencyPatient!=null){
            setToolBar(emergencyPatient.getPatientName());
        }
        setNavigationDrawer();
        presenter = new PatientHistoryPresenter(this);
        // initControls must run before the fetch so that the adapter and text views exist when
        // onFetchSuccess fills them.
        initControls();
        initConnectionStatusViews();
        showLoading(PatientHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
        presenter.fetchPatientHistory();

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
    public void onFetchSuccess(PatientHistory patientHistory) {
        hideLoading();
        // Today's summary is a nested PatientHistory from the same response that supplies the
        // history list.
        PatientHistory today = patientHistory.getToday();
        // The number is joined directly to the suffix string; for example, an intake percentage of
        // 40 is shown as "40" followed by the perc_completed text.
        intakeText.setText(today.getIntakePerc() + getResources().getString(R.string.perc_completed));
        // The vitals flag is a string compared with "true"; any other value shows the not-recorded
        // text.
        vitalText.setText(today.getIsVitalRecorded().equals("true") ? getResources().getString(R.string.recorded) : getResources().getString(R.string.not_recorded));
        uploadText.setText(today.getUploadedImageCount() + getResources().getString(R.string.records));

        // Clearing and refilling in place keeps the list the adapter was built on, and
        // notifyDataSetChanged redraws every row.
        patientHistories.clear();
        patientHistories.addAll(patientHistory.getHistory());
        adapter.notifyDataSetChanged();
    }

    private void initControls() {
        intake = findViewById(R.id.btn_intake);
        vital = findViewById(R.id.btn_vitals);
        upload = findViewById(R.id.btn_upload);
        call = findViewById(R.id.btn_call);

        intakeText = findViewById(R.id.text_intake);
        vitalText = findViewById(R.id.text_vital);
        uploadText = findViewById(R.id.text_upload);

        historyRecyclerView = findViewById(R.id.recycler_history);

        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PatientHistoryRecyclerAdapter(patientHistories, this);
        // The adapter holds the same patientHistories instance that onFetchSuccess refills.
        historyRecyclerView.setAdapter(adapter);

        textDate = findViewById(R.id.text_date);
        // The date label is set once at creation and is not updated while the screen stays open.
        textDate.setText(getResources().getString(R.string.today) + " : " + Utils.fetchCurrentDate());

        // Intake opens the marked-image history screen; every extra that is set is attached so the
        // next screen works on the same patient.
        intake.setOnClickListener(view -> {
            Intent intent = new Intent(PatientHistoryActivity.this, PainScaleHistoryActivity.class);
            if (appointment!=null){
                intent.putExtra("appointment", appointment);
            }
            if (cardUser!=null){
                intent.putExtra("patient_details", cardUser);
            }
            if (emergencyPatient!=null){
                intent.putExtra("emergency_patient", emergencyPatient);
            }
            startActivity(intent);

        });

        vital.setOnClickListener(view -> {
            // Vitals open HomeActivity with the same set of extras as intake.
            Intent intent = new Intent(PatientHistoryActivity.this, HomeActivity.class);
            if (appointment!=null){
                intent.putExtra("appointment", appointment);
            }
            if (cardUser!=null){
                intent.putExtra("patient_details", cardUser);
            }
            if (emergencyPatient!=null){
                intent.putExtra("emergency_patient", emergencyPatient);
            }
            startActivity(intent);

        });

        upload.setOnClickListener(view -> {
            Intent intent = new Intent(PatientHistoryActivity.this, PatientUploadsActivity.class);
            if (appointment!=null){
                intent.putExtra("appointment", appointment);
            }
            if (cardUser!=null){
                intent.putExtra("patient_details", cardUser);
            }
            if (emergencyPatient!=null){
                intent.putExtra("emergency_patient", emergencyPatient);
            }
            startActivity(intent);

        });
        call.setOnClickListener(view -> {
            Intent intent;
            // For an emergency patient, the call goes to CallConfirmationActivity as the
            // initiator, with the emergency flag and only the patient id; otherwise it opens the
            // doctors list with the appointment and card-user extras when present.
            if (emergencyPatient != null){

                intent = new Intent(PatientHistoryActivity.this, CallConfirmationActivity.class);
                intent.putExtra("isInitiater", true);
                intent.putExtra("callFromEmergency",true);
                intent.putExtra("patientId",emergencyPatient.getId());
            }else {
                intent = new Intent(PatientHistoryActivity.this, DoctorsListActivity.class);
                if (appointment!=null){
                    intent.putExtra("appointment", appointment);
                }
                if (cardUser!=null){
                    intent.putExtra("patient_details", cardUser);
                }
            }

            startActivity(intent);
        });
        // The problems button opens PreviewProblemsActivity with no extras attached.
        findViewById(R.id.btn_problems).setOnClickListener(view -> startActivity(new Intent(this, PreviewProblemsActivity.class)));
    }
}
