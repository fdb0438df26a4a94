/*
 * Fills a group spinner and a doctor list from lists held by TiaPerpheralApp once DoctorsPresenter
 * reports onDoctorsFetched; the fetch itself returns nothing to this screen. Choosing a group
 * filters the doctors again. shownDoctors holds the filtered Contacts in the order of the
 * adapter's labels, so a tapped row index maps straight to its Contact. Tapping a doctor opens
 * CallConfirmationActivity with this screen's extras plus the doctor, the session's patient and
 * the initiator flag.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.models.Contact;
import com.britevan.ehr.presenters.DoctorsPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.DoctorsView;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctors, shown by group (ALL, the server's groups, SCHEDULED); picking one asks to call
 * them about Session's patient.
 */
public class DoctorsListActivity extends BaseActivity implements DoctorsView {

    private Spinner groupSpinner;
    private ArrayAdapter<String> groupAdapter;
    private ArrayAdapter<String> doctorAdapter;
    /**
     * Kept in step with doctorAdapter, row for row.
     */
    private List<Contact> shownDoctors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctors_list);
        setToolBar(getString(R.string.menu_doctors));
        setNavigationDrawer();
        initConnectionStatusViews();

        groupSpinner = findViewById(R.id.spinner_groups);
        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(groupAdapter);
        // Any selection, including the first one after groups load, refilters the list.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showGroup(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ListView doctorList = findViewById(R.id.list_doctors);
        doctorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        doctorList.setAdapter(doctorAdapter);
        doctorList.setOnItemClickListener((parent, view, position, id) -> callDoctor(shownDoctors.get(position)));

        showLoading(this, getString(R.string.msg_please_wait));
        new DoctorsPresenter(this).fetchDoctors();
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
    public void onDoctorsFetched() {
        hideLoading();
        groupAdapter.clear();
        for (Contact group : TiaPerpheralApp.getInstance().getContactCategoryList()) {
            groupAdapter.add(group.getGroupName());
        }
        // Reapplies the current group; a position of -1, when nothing is selected, shows every
        // doctor.
        showGroup(groupSpinner.getSelectedItemPosition());
    }

    /** ALL has an empty group id; "scheduled" keeps the scheduled doctors; others match the group. */
    private void showGroup(int position) {
        List<Contact> groups = TiaPerpheralApp.getInstance().getContactCategoryList();
        // An out-of-range position gives an empty id, which means no filter.
        String groupId = position >= 0 && position < groups.size() ? groups.get(position).getGroupId() : "";
        // For example the id "scheduled" keeps doctors whose isScheduled is true, while an id such
        // as "7" keeps doctors whose group id is "7".
        shownDoctors = Utils.filter(TiaPerpheralApp.getInstance().getContactList(), doctor -> groupId.isEmpty()
                || (groupId.equals("scheduled") ? doctor.isScheduled() : groupId.equals(doctor.getGroupId())));
        // Cleared before filling so both lists stay in step.
        doctorAdapter.clear();
        for (Contact doctor : shownDoctors) {
            doctorAdapter.add(doctor.getName() + " (" + doctor.getGroupName() + ")");
        }
    }

    /** The extras this screen was opened with (an appointment or the patient's details) go along. */
    private void callDoctor(Contact doctor) {
        Intent intent = new Intent(this, CallConfirmationActivity.class).putExtras(getIntent());
        // Marks this side as the one starting the call.
        intent.putExtra("isInitiater", true);
        intent.putExtra("doctorId", doctor.getId());
        intent.putExtra("doctorName", doctor.getName());
        // Read from Session at tap time, not from the extras.
        intent.putExtra("patientId", Session.getPatientId());
        startActivity(intent);
    }
}
