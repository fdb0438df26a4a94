/*
 * Lists the session patient's marked images and leads on to creating a new one, going back or
 * continuing. On create it opens a loading dialog and asks the presenter for the images. The
 * result replaces the contents of the same ArrayList the adapter was built on, so that list
 * instance must be kept. The new-image button starts PainScaleActivity for a result with request
 * code 2, and a RESULT_OK reply triggers a fresh fetch. The appointment and patient_details extras
 * received here are passed on to the return and continue screens when they are present.
 */
package com.britevan.ehr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.adapters.PainScaleRecyclerAdapter;
import com.britevan.ehr.models.Appointment;
import com.britevan.ehr.models.CardUser;
import com.britevan.ehr.models.MarkedImage;
import com.britevan.ehr.presenters.PainScalePresenter;
import com.britevan.ehr.views.PainScaleView;

import java.util.ArrayList;

public class PainScaleHistoryActivity extends BaseActivity implements PainScaleView {

    private RecyclerView markedImageList;
    /**
     * This list is shared with the adapter; it is cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<MarkedImage> markedImageArrayList = new ArrayList<>();
    private PainScaleRecyclerAdapter adapter;
    private PainScalePresenter presenter;
    private FloatingActionButton fabNew;

    private Button btnContinue,btnReturn;
    private CardUser cardUser;
    private Appointment appointment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pain_scale_history);
        setToolBar(getResources().getString(R.string.marked_images));
        setNavigationDrawer();
        presenter = new PainScalePresenter(this);
        // initViews builds the adapter before the fetch starts, so it is set by the time
        // onFetchMarkedImages runs.
        initViews();
        initConnectionStatusViews();
        showLoading(PainScaleHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
        presenter.fetchMarkedImages(Session.getPatientId());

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
    private void initViews() {
        // Both extras are optional; when an extra is absent its field stays null and the
        // navigation buttons leave it out.
        if (getIntent().hasExtra("appointment")) {
            appointment = getIntent().getParcelableExtra("appointment");
        }
        if (getIntent().hasExtra("patient_details")) {
            cardUser = getIntent().getParcelableExtra("patient_details");
        }

        markedImageList = findViewById(R.id.recycler_markedImage_history);
        fabNew = findViewById(R.id.fab_new);
        btnContinue = findViewById(R.id.btn_continue);
        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(view -> {
            Intent intent = new Intent(PainScaleHistoryActivity.this, PatientHistoryActivity.class);
            // With CLEAR_TOP, if PatientHistoryActivity is already in the back stack, the
            // activities above it are closed and that instance is reused instead of a second copy
            // being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appointment!=null){
                intent.putExtra("appointment", appointment);
            }
            if (cardUser!=null){
                intent.putExtra("patient_details", cardUser);
            }

            startActivity(intent);
        });
        btnContinue.setOnClickListener(view -> {
            Intent intent = new Intent(PainScaleHistoryActivity.this, PatientUploadsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appointment!=null){
                intent.putExtra("appointment", appointment);
            }
            if (cardUser!=null){
                intent.putExtra("patient_details", cardUser);
            }

            startActivity(intent);
        });

        fabNew.setOnClickListener(view -> {
            Intent intent = new Intent(PainScaleHistoryActivity.this, PainScaleActivity.class);
            // Request code 2 must match the check in onActivityResult, or the list will not
            // refresh after a save.
            startActivityForResult(intent,2);
        });
        markedImageList.setLayoutManager(new LinearLayoutManager(PainScaleHistoryActivity.this));
        adapter = new PainScaleRecyclerAdapter(markedImageArrayList, PainScaleHistoryActivity.this);
        markedImageList.setAdapter(adapter);

    }

    @Override
    public void onFetchMarkedImages(ArrayList<MarkedImage> markedImages) {
        hideLoading();
        // Clearing and refilling keeps the adapter's list reference valid, and
        // notifyDataSetChanged redraws every row.
        markedImageArrayList.clear();
        markedImageArrayList.addAll(markedImages);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onErrorImage(String errorMessage) {
        // An error only closes the loading dialog; the list keeps its previous contents and no
        // message is shown.
        hideLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only after a successful save; leaving PainScaleActivity without saving
        // returns a result other than OK and leaves the list as it was.
        if (resultCode == RESULT_OK && requestCode == 2) {
            showLoading(PainScaleHistoryActivity.this, getResources().getString(R.string.msg_please_wait));
            presenter.fetchMarkedImages(Session.getPatientId());
        }
    }
}
