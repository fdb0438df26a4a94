/*
 * Shows a loading dialog, asks AppointmentPresenter for the appointments and fills an initially
 * empty list when onAppointmentsFetched arrives, hiding the dialog. Each fetch replaces the list
 * contents. The connection-status receiver is registered only while the screen is in front.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.models.Appointment;
import com.britevan.ehr.presenters.AppointmentPresenter;
import com.britevan.ehr.views.AppointmentView;

import java.util.ArrayList;

/**
 * Today's appointments of the logged-in user; picking one makes its patient the session's patient
 * and opens the patient's history.
 */
public class AppointmentListActivity extends BaseActivity implements AppointmentView {

    private ArrayAdapter<Appointment> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_list);
        setToolBar(getString(R.string.menu_appointments));
        setNavigationDrawer();
        initConnectionStatusViews();

        ListView listView = findViewById(R.id.list_appointments);
        // Starts empty, so the empty view shows until data arrives.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.text_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Appointment appointment = adapter.getItem(position);
            // The session patient is stored before the next screen starts, so it and any call from
            // it use this patient.
            Session.setPatientId(appointment.getPatientId());
            Session.setPatientName(appointment.getPatientName());
            startActivity(new Intent(this, PatientHistoryActivity.class).putExtra("appointment", appointment));
        });

        showLoading(this, getString(R.string.msg_please_wait));
        new AppointmentPresenter(this).fetchAppointments();
    }

    @Override
    public void onAppointmentsFetched(ArrayList<Appointment> appointments) {
        hideLoading();
        // Clearing first keeps a repeated fetch from duplicating rows.
        adapter.clear();
        adapter.addAll(appointments);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so no receiver outlives the visible screen.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }
}
