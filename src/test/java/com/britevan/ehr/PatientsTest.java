/*
 * Exercises the patient screens under Robolectric against StubServer, logging in as nurse1 before
 * each test. Each test picks a different patient id so data one test writes, such as a saved
 * pain-scale image or an uploaded record, cannot change what another reads. Screens are opened by
 * following the intent the previous screen started, and lists and pictures are awaited because
 * server replies and image loads arrive asynchronously. Expected dates come from daysAgo, so the
 * checks follow the device's current date.
 */
package com.britevan.ehr;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.AppointmentListActivity;
import com.britevan.ehr.activities.PainScaleActivity;
import com.britevan.ehr.activities.PainScaleHistoryActivity;
import com.britevan.ehr.activities.PatientHistoryActivity;
import com.britevan.ehr.activities.PatientSelectionActivity;
import com.britevan.ehr.activities.PatientUploadsActivity;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.models.Patient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The patient screens against the stand-in server as nurse1; each test works on its own patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void logIn() throws Exception {
        StubServer.logIn();
    }

    @Test
    public void appointmentOpensItsPatientsHistoryWithTodayAndEarlierDays() throws Exception {
        AppointmentListActivity appointments = Robolectric.buildActivity(AppointmentListActivity.class).setup().get();
        ListView list = appointments.findViewById(R.id.list_appointments);
        // Two appointments are listed; clicking the first stores its patient in Session before the
        // history screen opens.
        StubServer.await(() -> list.getCount() == 2);
        shadowOf(list).performItemClick(0);
        assertEquals("101", Session.getPatientId());

        PatientHistoryActivity history = follow(appointments);
        RecyclerView days = history.findViewById(R.id.recycler_history);
        // Two entries: today in the header and one earlier day in the list.
        StubServer.await(() -> days.getAdapter().getItemCount() == 2);
        assertEquals("0% completed", text(history, R.id.text_intake));
        assertEquals("0 records", text(history, R.id.text_upload));
        // The first list row is the day two days back, with full intake, vitals recorded and two
        // uploads.
        View twoDaysAgo = days.getChildAt(0);
        assertEquals(daysAgo(2), text(twoDaysAgo, R.id.text_date));
        assertEquals("100% completed", text(twoDaysAgo, R.id.text_intake));
        assertEquals("Recorded", text(twoDaysAgo, R.id.text_vital));
        assertEquals("2 records", text(twoDaysAgo, R.id.text_upload));
    }

    @Test
    public void searchedPatientOpensTheirHistory() throws Exception {
        PatientSelectionActivity selection = Robolectric.buildActivity(PatientSelectionActivity.class).setup().get();
        ListView list = selection.findViewById(R.id.list_patients);
        EditText search = selection.findViewById(R.id.edit_search);
        // Three patients load unfiltered; each search text narrows the list to one match, and the
        // upper-case search matching too shows matching ignores case.
        StubServer.await(() -> list.getCount() == 3);
        search.setText("okon");
        StubServer.await(() -> list.getCount() == 1);
        // Clearing the search restores the full list at once without a server call and leaves the
        // app's search list empty.
        search.setText("");
        assertEquals(3, list.getCount());
        assertEquals(0, TiaPerpheralApp.getInstance().getPatientSearchList().size());
        search.setText("RAMAN");
        StubServer.await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);

        assertEquals("103", Session.getPatientId());
        Intent next = shadowOf(selection).getNextStartedActivity();
        assertEquals(PatientHistoryActivity.class.getName(), next.getComponent().getClassName());
        // The history screen receives the picked patient as a Patient extra under the emergency
        // key as well as through Session.
        assertEquals("103", next.<Patient>getParcelableExtra("emergency_patient").getId());
    }

    @Test
    public void painScaleSavesOneMarkedImageThatTheListsShow() throws Exception {
        PatientHistoryActivity history = openHistory("103", "Priya Raman");
        history.findViewById(R.id.btn_intake).performClick();
        PainScaleHistoryActivity images = follow(history);
        images.findViewById(R.id.fab_new).performClick();
        Intent markIntent = shadowOf(images).getNextStartedActivity();
        PainScaleActivity mark = Robolectric.buildActivity(PainScaleActivity.class, markIntent).setup().get();

        ImageView body = mark.findViewById(R.id.image_pain);
        // Three touch-downs at x 60, 100 and 140, all at y 120, then one undo; afterward the
        // header holds three children.
        for (int i = 0; i < 3; i++) {
            body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60 + 40 * i, 120, 0));
        }
        mark.findViewById(R.id.btn_undo).performClick();
        assertEquals(3, ((RelativeLayout) mark.findViewById(R.id.rlHeader)).getChildCount());
        // A plain file named Test in the files directory means no folder by that name can be
        // created there.
        File notFolder = new File(mark.getFilesDir(), "Test");
        notFolder.createNewFile();
        mark.findViewById(R.id.btn_save).performClick();
        // Saving with the folder name blocked leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        notFolder.delete();
        mark.findViewById(R.id.btn_save).performClick();
        // With the file removed, saving uploads the image and the screen finishes with RESULT_OK.
        StubServer.await(mark::isFinishing);
        assertEquals(RESULT_OK, shadowOf(mark).getResultCode());

        // Handing the result back to the image list makes it reload and show the new image dated
        // today.
        shadowOf(images).receiveResult(markIntent, RESULT_OK, null);
        RecyclerView list = images.findViewById(R.id.recycler_markedImage_history);
        StubServer.await(() -> list.getChildCount() == 1);
        assertEquals(daysAgo(0), text(list.getChildAt(0), R.id.text_date));
        awaitPicture(list.getChildAt(0).findViewById(R.id.image_marked));

        images.findViewById(R.id.btn_return).performClick();
        PatientHistoryActivity after = follow(images);
        // Back on the history screen, the saved image raises intake to 50%.
        StubServer.await(() -> "50% completed".equals(text(after, R.id.text_intake)));
    }

    @Test
    public void cameraPhotoBecomesAnEditableRecordAndCounts() throws Exception {
        PatientHistoryActivity history = openHistory("102", "Samuel Okonkwo");
        // This patient starts with no records, so the later "1 records" can only come from this
        // upload.
        StubServer.await(() -> "0 records".equals(text(history, R.id.text_upload)));
        history.findViewById(R.id.btn_upload).performClick();
        // The controller is kept so the screen can be recreated while the camera is open.
        ActivityController<PatientUploadsActivity> screen = Robolectric.buildActivity(PatientUploadsActivity.class, shadowOf(history).getNextStartedActivity()).setup();
        PatientUploadsActivity uploads = screen.get();

        shadowOf(uploads.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // External public directories are pointed at the external storage root, and the DCIM
        // camera folder is created so the screen has a place for the photo.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        uploads.findViewById(R.id.image_camera).performClick();
        Intent capture = shadowOf(uploads).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path after the external prefix is taken as a path under external
        // storage, and the photo is written there as the camera would.
        File photo = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Recreating before the result arrives checks that the new screen still finds the photo it
        // asked for.
        uploads = screen.recreate().get();
        shadowOf(uploads).receiveResult(capture, RESULT_OK, null);

        RecyclerView records = uploads.findViewById(R.id.recyclerView);
        StubServer.await(() -> records.getChildCount() == 1);
        awaitPicture(records.getChildAt(0).findViewById(R.id.image_record));
        // Editing the record's description through its dialog updates the row in place.
        records.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ediText)).setText("Bruise, left knee");
        dialog.findViewById(R.id.btnSave).performClick();
        StubServer.await(() -> "Bruise, left knee".equals(text(records.getChildAt(0), R.id.text_description)));

        uploads.findViewById(R.id.btn_return).performClick();
        PatientHistoryActivity after = follow(uploads);
        StubServer.await(() -> "1 records".equals(text(after, R.id.text_upload)));
    }

    /**
     * Sets both the Session patient id and the Patient extra, which the history screen reads.
     */
    private static PatientHistoryActivity openHistory(String id, String name) {
        Session.setPatientId(id);
        Intent intent = new Intent(TiaPerpheralApp.getAppContext(), PatientHistoryActivity.class)
                .putExtra("emergency_patient", new Patient(id, name));
        return Robolectric.buildActivity(PatientHistoryActivity.class, intent).setup().get();
    }

    /**
     * Starts the activity that from started last, with the intent it sent.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) throws Exception {
        // Consumes that intent, so calling this twice on one activity follows two different
        // starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Picasso delivers images in 200 ms batches, timed by Robolectric's clock, so that moves on.
     */
    private static void awaitPicture(ImageView image) throws InterruptedException {
        StubServer.await(() -> {
            // Under Robolectric this sleep advances the clock by 100 ms, so a 200 ms Picasso batch
            // is delivered after about two polls.
            SystemClock.sleep(100);
            return image.getDrawable() != null;
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null for a missing row so polling lambdas can run before the list has laid out its
     * rows.
     */
    private static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Subtracting from the day of month rolls back across month and year; for days equal to 2 on
     * the first of a month it gives the second-last day of the previous month. Locale.US keeps the
     * digits ASCII to match the dd-MM-yyyy texts the screens show.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime());
    }
}
