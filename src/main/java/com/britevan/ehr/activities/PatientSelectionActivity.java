/*
 * Fetches the whole patient list on open, then refetches as the search text changes. The presenter
 * stores the results on the app object and calls onPatientsFetched, which picks the full list or
 * the search list depending on the box's current text. Tapping a patient copies their id and name
 * into Session, where the vitals screen reads the name for its title, and opens their history.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.models.Patient;
import com.britevan.ehr.presenters.PatientPresenter;
import com.britevan.ehr.views.PatientView;

import java.util.ArrayList;

/**
 * The patient list, searched by name as the user types; picking a patient makes them the
 * session's patient and opens their history.
 */
public class PatientSelectionActivity extends BaseActivity implements PatientView {

    /**
     * Starts empty; its items are replaced on every fetch.
     */
    private ArrayAdapter<Patient> adapter;
    private PatientPresenter presenter;
    private EditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_selection);
        setToolBar(getString(R.string.menu_patients));
        setNavigationDrawer();
        initConnectionStatusViews();
        presenter = new PatientPresenter(this);

        ListView listView = findViewById(R.id.list_patients);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Session is set before the history screen starts, so that screen and the ones after
            // it see this patient.
            Patient patient = adapter.getItem(position);
            Session.setPatientId(patient.getId());
            Session.setPatientName(patient.getPatientName());
            // The patient object also travels as the extra "emergency_patient".
            startActivity(new Intent(this, PatientHistoryActivity.class).putExtra("emergency_patient", patient));
        });

        search = findViewById(R.id.edit_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A box holding only spaces counts as empty: the search list is cleared and the
                // full list is shown again without a request.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    TiaPerpheralApp.getInstance().clearSearchPatientList();
                    onPatientsFetched();
                } else {
                    // Every edit sends a new request with the trimmed text, e.g. typing "ann"
                    // makes three requests.
                    presenter.fetchPatients(s.toString().trim());
                }
            }
        });

        // The dialog covers only the first load; onPatientsFetched hides it.
        showLoading(this, getString(R.string.msg_please_wait));
        presenter.fetchPatients("");
    }

    /**
     * Shows the search results while there is search text, otherwise the whole list.
     */
    @Override
    public void onPatientsFetched() {
        hideLoading();
        TiaPerpheralApp app = TiaPerpheralApp.getInstance();
        adapter.clear();
        // The choice uses the text at the moment the answer arrives, so an answer that comes after
        // the box was emptied shows the full list.
        adapter.addAll(TextUtils.isEmpty(search.getText().toString().trim()) ? app.getPatientList() : app.getPatientSearchList());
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
