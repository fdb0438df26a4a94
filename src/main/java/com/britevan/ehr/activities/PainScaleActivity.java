/*
 * Lets the user tap an image to drop marker views into the header layout, then saves a picture of
 * that layout as a JPEG and uploads it for the session's patient. Each tap creates a marker
 * ImageView that is added to both the layout and a list, and undo takes the last one off both, so
 * the list tracks the on-screen markers in the order they were placed. Save renders the layout's
 * drawing cache to a file in app storage, wraps it as a multipart part and passes it to the
 * presenter. The presenter answers through onSaveImageSuccess or onErrorImage, and both close the
 * loading dialog that save opened.
 */
package com.britevan.ehr.activities;

import android.graphics.Bitmap;
import android.os.Bundle;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.presenters.PainScalePresenter;
import com.britevan.ehr.views.PainScaleView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PainScaleActivity extends BaseActivity implements PainScaleView {

    ImageView imageView;
    RelativeLayout headerLayout;
    private PainScalePresenter presenter;

    /**
     * Markers in the order they were placed; undo relies on the last element being the newest
     * marker inside headerLayout.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pain_scale);
        setToolBar(getResources().getString(R.string.marked_images));
        setNavigationDrawer();
        initConnectionStatusViews();
        presenter = new PainScalePresenter(this);

        imageView = findViewById(R.id.image_pain);
        headerLayout = findViewById(R.id.rlHeader);

        Button save = findViewById(R.id.btn_save);
        Button undo = findViewById(R.id.btn_undo);
        // Removes the most recently placed marker
        undo.setOnClickListener(view -> {
            if (imageViews.isEmpty()) {
                return;
            }
            // The same last index is used to remove the view from the layout and then from the
            // list; on an empty list the guard above returns before either step.
            headerLayout.removeView(imageViews.get(imageViews.size()-1));
            imageViews.remove(imageViews.size()-1);
        });
        // Captures the marked layout as a JPEG and uploads it
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showLoading(PainScaleActivity.this, getResources().getString(R.string.uploading));
                    // The drawing cache captures headerLayout with the image and every marker
                    // child, so the uploaded JPEG shows the placed markers.
                    headerLayout.setDrawingCacheEnabled(true);
                    headerLayout.buildDrawingCache();
                    Bitmap bmp = headerLayout.getDrawingCache();
                    File storageLoc = PainScaleActivity.this.getFilesDir();
                    File dir = new File(storageLoc, "Test");
                    dir.mkdirs();
                    // The millisecond timestamp gives each save its own file name: "painScale"
                    // followed by the current millisecond count and ".jpg".
                    String fileName = String.format("painScale%d.jpg", System.currentTimeMillis());
                    File file = new File(dir, fileName);
                    // The try-with-resources block closes the stream before the file is read back
                    // for the upload request.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                    MultipartBody.Part[] files = new MultipartBody.Part[1];
                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    // The upload holds exactly one part, under the form field "files[]", with the
                    // file's own name.
                    files[0] = MultipartBody.Part.createFormData("files[]", file.getName(), requestFile);
                    presenter.saveMarkedImages(Session.getPatientId(), files);
                } catch (Exception e){
                    onErrorImage(e.toString());
                }

            }
        });
        // Places a marker at the touched position
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                ImageView marker = new ImageView(PainScaleActivity.this);
                marker.setImageDrawable(ContextCompat.getDrawable(PainScaleActivity.this, R.drawable.personal_rem_bg));
                // The marker sits 40 pixels left of and 50 pixels above the touch point; for
                // example, a touch at (200, 300) puts the marker's top-left corner at (160, 250).
                marker.setX(x-40);
                marker.setY(y-50);
                imageViews.add(marker);
                headerLayout.addView(marker);
                // Returning false leaves the event unconsumed; the listener adds a marker for each
                // event it receives and does not check the action type.
                return false;
            }
        });
    }

    @Override
    public void onSaveImageSuccess(String message) {
        hideLoading();
        // RESULT_OK is what PainScaleHistoryActivity checks, together with request code 2, before
        // it fetches the list again.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    public void onErrorImage(String errorMessage) {
        hideLoading();
        showToast(errorMessage);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection receiver is registered here and unregistered in onPause, so it is active
        // only while the screen is in the foreground.
        registerReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterConnectionReceiver(this);
    }

}
