/*
 * Shows the current patient's uploaded records and lets the user photograph a new record, edit a
 * record's description, go back to the history screen, or continue to a doctors list or call
 * confirmation. setDatas asks PatientRecordPresenter for records using the session's user and
 * patient ids, and onImagefetchsuccess stores and displays the list it returns. Camera uploads use
 * an "add" upload call and description edits use an "update" call. Both end in
 * onImageUploadSuccess, which fetches the list again, or in showErrorMessage. The photo path is
 * written before the camera launches, saved in onSaveInstanceState, restored in onCreate and read
 * in onActivityResult.
 */
package com.britevan.ehr.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.adapters.PatientUploadAdapter;
import com.britevan.ehr.models.Appointment;
import com.britevan.ehr.models.CardUser;
import com.britevan.ehr.models.Patient;
import com.britevan.ehr.models.PatientRecord;
import com.britevan.ehr.presenters.PatientRecordPresenter;
import com.britevan.ehr.utilities.Utils;
import com.britevan.ehr.views.PatientRecordsView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PatientUploadsActivity extends BaseActivity implements PatientRecordsView {

    private RecyclerView recyclerView;
    private ImageView imagePhoto;
    private Button btnReturn,upload;
    private TextView patientName,date;
    private Appointment appointment;
    private CardUser cardUser;
    private Patient emergencyPatient;
    private PatientUploadAdapter uploadAdapter;
    /**
     * mCurrentPhotoPath holds "file:" plus the absolute path of the file the camera writes to;
     * filePaths holds the same path without the scheme once the capture returns.
     */
    private String mCurrentPhotoPath,filePaths;
    private PatientRecordPresenter recordPresenter;
    /**
     * Replaced by each fetch result; showEditDialog reads it by adapter position, so it must be
     * the same list the adapter is showing.
     */
    private ArrayList<PatientRecord> recordArrayData = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app can run while this activity is destroyed and recreated, so the pending
        // photo path is restored before onActivityResult needs it.
        if (savedInstanceState != null) mCurrentPhotoPath = savedInstanceState.getString("photo");
        setContentView(R.layout.activity_patient_uploads);
        recordPresenter = new PatientRecordPresenter(this);

        setToolBar(getResources().getString(R.string.upload));
        setNavigationDrawer();

        // initViews must run before setDatas so the adapter exists when the fetch result arrives
        // and calls update on it.
        initViews();
        initConnectionStatusViews();
        setDatas();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo", mCurrentPhotoPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection receiver is registered in onResume and removed in onPause, so it only
        // listens while the screen is visible.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

    private void initViews() {
        // Each of the three extras is optional and any combination may be present; each one read
        // here is forwarded by the return and upload buttons.
        if(getIntent().hasExtra("appointment")){
            appointment = getIntent().getParcelableExtra("appointment");
        }

        if(getIntent().hasExtra("patient_details")){
            cardUser = getIntent().getParcelableExtra("patient_details");
        }

        if(getIntent().hasExtra("emergency_patient")){
            emergencyPatient = getIntent().getParcelableExtra("emergency_patient");
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        uploadAdapter = new PatientUploadAdapter(this, new ArrayList<PatientRecord>(), new PatientUploadAdapter.UploadEventListener() {
            @Override
            public void onEditTapped(int position) {
                showEditDialog(position);
            }
        });
        recyclerView.setAdapter(uploadAdapter);

        imagePhoto = findViewById(R.id.image_camera);

        btnReturn = findViewById(R.id.btn_return);
        patientName = findViewById(R.id.text_patient_name);
        date = findViewById(R.id.txtDate);

        // The name comes from the first one present, in the order appointment, card user,
        // emergency patient; with none of them the label keeps its layout text.
        if(appointment != null){
            patientName.setText(appointment.getPatientName());
        }else if(cardUser != null){
            patientName.setText(cardUser.getFirstName() +" "+ cardUser.getLastName());
        }else if(emergencyPatient != null){
            patientName.setText(emergencyPatient.getPatientName());
        }

        date.setText( (getResources().getString(R.string.today)+": " + Utils.fetchCurrentDate()) );

        btnReturn.setOnClickListener((view) -> {
            Intent intent = new Intent(PatientUploadsActivity.this, PatientHistoryActivity.class);
            // With CLEAR_TOP, if PatientHistoryActivity is already in the back stack, the
            // activities above it, including this one, are removed instead of a second copy being
            // stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if(appointment != null){
                intent.putExtra("appointment",appointment);
            }

            if(cardUser != null){
                intent.putExtra("patient_details",cardUser);
            }

            if(emergencyPatient != null){
                intent.putExtra("emergency_patient",emergencyPatient);
            }

            startActivity(intent);
        });

        imagePhoto.setOnClickListener((view) ->{
            // Only the camera permission is checked, but storage permissions are requested with
            // it; on this path the click returns after the request and the camera opens only on a
            // later tap.
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9 );
                return;
            } else {
                cameraChooserIntent();
            }
        });

        upload = findViewById(R.id.btn_upload);

        upload.setOnClickListener((view) -> {
            Intent intent;
            // An emergency patient goes straight to call confirmation as the call initiator with
            // its id; otherwise the doctors list gets whichever of appointment and card user
            // exist.
            if(emergencyPatient != null){
                intent = new Intent(this, CallConfirmationActivity.class);
                intent.putExtra("isInitiater",true);
                intent.putExtra("callFromEmergency",true);
                intent.putExtra("patientId",emergencyPatient.getId());
            }else{
                 intent = new Intent(PatientUploadsActivity.this, DoctorsListActivity.class);

                if(appointment != null){
                    intent.putExtra("appointment",appointment);
                }

                if(cardUser != null){
                    intent.putExtra("patient_details",cardUser);
                }
            }

            startActivity(intent);
        });

    }

    /**
     * Opens a dialog prefilled with the description of the record at position, and sends the
     * edited text to the presenter as an update of that record's id.
     */
    private void showEditDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.dialog_edit_notes, null);
        TextInputEditText ediText = view.findViewById(R.id.ediText);
        MaterialButton btnSave = view.findViewById(R.id.btnSave);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancel);

        builder.setView(view);
        Dialog dialog = builder.create();
        // The transparent window background lets the inflated layout's own background and shape
        // show.
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        ediText.setText(recordArrayData.get(position).getDescription());
        ediText.requestFocus();
        // Moves the cursor to the end of the prefilled text so typing appends.
        ediText.setSelection(ediText.getText().toString().length());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showLoading(PatientUploadsActivity.this, "Uploading");
                // An update sends no file path, only the new text and record id; success arrives
                // in onImageUploadSuccess, which refreshes the list.
                recordPresenter.uploadRecordDatas(Session.getPatientId(),ediText.getText().toString(),"",recordArrayData.get(position).getRecordId(),"update");
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Creates the target file first and passes its FileProvider URI as EXTRA_OUTPUT, so the camera
     * writes the full image there instead of returning a thumbnail; request code 9 is matched in
     * onActivityResult.
     */
    protected void cameraChooserIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            photoFile =  createImageFile();
        } catch (IOException e) {
            // If the file cannot be created, the error text is shown and the camera is not
            // launched.
            showToast(e.toString());
            return;
        }

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.britevan.ehr.provider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, 9);
        }
    }

    /**
     * Creates an empty file in the public DCIM/Camera folder named "JPEG_", the yyyyMMdd_HHmmss
     * time, "_", characters added by createTempFile, and ".jpg"; it throws IOException when the
     * file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The "file:" prefix lets onActivityResult turn the string back into a Uri whose getPath
        // returns this absolute path.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }


    /**
     * Requests the record list for the session's user and patient; the result comes back through
     * onImagefetchsuccess or showErrorMessage.
     */
    private void setDatas() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_id",Session.getUserId());
        hashMap.put("patient_id",Session.getPatientId());
        recordPresenter.fetchPatientRecords(hashMap);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture returns another result code, so nothing is uploaded.
        if(resultCode == RESULT_OK){
            if(requestCode == 9){
                Log.d("tiamdmobile", "Activity request camera");
                    Uri imageUri = Uri.parse(mCurrentPhotoPath);
                    filePaths = imageUri.getPath();

                    // Scanning adds the new photo to the media index so gallery apps list it;
                    // nothing waits for the scan to finish.
                    MediaScannerConnection.scanFile(PatientUploadsActivity.this,
                            new String[]{imageUri.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });

                    if(!TextUtils.isEmpty(imageUri.getPath())){
                        showLoading(this, "Uploading");
                        // An "add" sends the photo path with an empty description and no record
                        // id.
                        recordPresenter.uploadRecordDatas(Session.getPatientId(),"",filePaths,"","add");
                    }
            }
        }
    }

    @Override
    public void onImageUploadSuccess(String successString) {
        hideLoading();
        showToast(successString);
        // Fetches again so the new or edited record appears.
        setDatas();
    }

    @Override
    public void onImagefetchsuccess(ArrayList<PatientRecord> patientRecordArrayList) {
        // Keeping this field and the adapter on the same list keeps edit-dialog positions pointing
        // at the right record.
        recordArrayData = patientRecordArrayList;
        uploadAdapter.update(patientRecordArrayList);
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        // Clears the loading indicator shown by either upload path, so a failed request does not
        // leave it on screen.
        hideLoading();
        showToast(errorMessage);
    }
}
