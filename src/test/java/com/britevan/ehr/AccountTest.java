/*
 * Drives the account screens under Robolectric against StubServer, which is started once for the
 * class and set as the server URL before each test. Most tests log in through the login helper,
 * then wait in awaitStarted for the appointment list, which leaves the user's ids in Session for
 * the screens that follow. The socket is reached through SocketConnection's static calls and so
 * outlives a single test, which is why each test ends with a socket logout. Idling the main looper
 * for minutes at a time moves Robolectric's clock, and that clock drives the session timeout
 * timer.
 */
package com.britevan.ehr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britevan.ehr.Connectors.SocketConnection;
import com.britevan.ehr.Services.SocketService;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.AppointmentListActivity;
import com.britevan.ehr.activities.BaseActivity;
import com.britevan.ehr.activities.DoctorsListActivity;
import com.britevan.ehr.activities.HomeConfigurationActivity;
import com.britevan.ehr.activities.LoginActivity;
import com.britevan.ehr.activities.MeetingActivity;
import com.britevan.ehr.activities.PasswordChangeActivity;
import com.britevan.ehr.activities.PatientSelectionActivity;
import com.britevan.ehr.activities.QrCodeScannerActivity;
import com.britevan.ehr.activities.SettingsActivity;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Login, logout, session timeout, password change, settings, home screen and the connection
 * status, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Application-wide shadow queues of started activities and services are read through this, so
     * intents sent from any screen, not just one activity, are seen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server is shared by all tests in the class; connectionStatusFollowsSocket stops it
     * mid-test and must restart it before returning.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Set before every test because settingsAndHomeScreenAreKept saves a different server URL, and
     * any test running after it would otherwise talk to that address.
     */
    @Before
    public void pointAtServer() {
        Session.setServerUrl(StubServer.url);
    }

    /**
     * Drops whatever socket a test opened so the next test starts disconnected and the server does
     * not keep routing to an old connection.
     */
    @After
    public void closeSocket() {
        SocketConnection.socketLogout();
    }

    /**
     * Builds a fresh login screen each call and only clicks the button; the request runs
     * asynchronously, so callers must wait for its toast or started screen themselves.
     */
    private LoginActivity login(String userName, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etUserName)).setText(userName);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /**
     * A one-element array lets the lambda write the matched intent, since captured locals must be
     * effectively final.
     */
    private Intent awaitStarted(Class<?> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        StubServer.await(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // that arrive first are consumed and skipped while polling continues.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are ignored rather than causing
            // a null dereference.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void passwordLoginChecksFieldsAndOpensHomeWithSocket() throws Exception {
        // An empty user name is caught on the screen and shown as a field error without waiting on
        // the server.
        LoginActivity empty = login("", "pass1");
        assertEquals(empty.getString(R.string.error_field_user_name),
                ((EditText) empty.findViewById(R.id.etUserName)).getError().toString());

        // The wrong password reaches the server, whose message comes back as a toast some time
        // later, hence the wait.
        login("nurse1", "wrong");
        StubServer.await(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));

        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        assertEquals("1", Session.getUserId());
        // A successful login also starts SocketService, read here from the application's
        // started-service queue.
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A stored session goes straight to the home screen.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Built only after a successful login, so the session saved above makes the login screen
        // forward straight away.
        awaitStarted(AppointmentListActivity.class);
    }

    /**
     * Native graphics mode makes Bitmap setPixel and compress store real pixels, which the QR
     * decoding needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodePhotoLogsIn() throws Exception {
        QrCodeScannerActivity activity = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnScan).performClick();
        // The scan button starts the camera for a result; the intent is kept so the result can be
        // matched to that request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Each of the 200 by 200 cells of the encoded matrix becomes one pixel, black where the
        // matrix bit is set and white otherwise.
        BitMatrix code = new QRCodeWriter().encode("QR-NURSE2-C41D", BarcodeFormat.QR_CODE, 200, 200);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The result below carries no data, so the picture reaches the screen only through this
        // file in its files directory.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "qr_code.jpg"))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        awaitStarted(AppointmentListActivity.class);
        // The scanned code logs in as a different user from the password tests, whose user id is
        // 1.
        assertEquals("2", Session.getUserId());
    }

    @Test
    public void timeoutDialogLogsOut() throws Exception {
        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        // A short timeout is stored before the timer starts so ten idle minutes are enough to
        // trigger the dialog.
        Session.setTimeOut("1");
        TiaPerpheralApp.startTimer();
        // Running the settings screen through pause, stop, restart and resume exercises the
        // lifecycle path a screen takes when it returns to the front while the timer is running.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().restart().resume().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));

        // The timeout dialog's button ends the session, clears the task and sends the user to the
        // QR login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTimeOut).performClick();
        Intent next = awaitStarted(QrCodeScannerActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", Session.getUserId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerNavigatesAndLogsOut() throws Exception {
        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("nurse1", ((TextView) screen.findViewById(R.id.text_profile_name)).getText().toString());
        // Entries and expected screens are paired by index; menu2 and menu4 both open the patient
        // selection screen, and menu6, the logout entry, is tested separately.
        int[] entries = {R.id.text_menu1, R.id.text_menu2, R.id.text_menu3, R.id.text_menu4, R.id.text_menu5, R.id.text_menu7};
        Class<?>[] screens = {AppointmentListActivity.class, PatientSelectionActivity.class, SettingsActivity.class,
                PatientSelectionActivity.class, DoctorsListActivity.class, HomeConfigurationActivity.class};
        for (int i = 0; i < entries.length; i++) {
            screen.findViewById(entries[i]).performClick();
            // Read from this activity's queue, which getNextStartedActivity empties entry by
            // entry, so each click is checked against exactly the screen it started.
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        // Five minutes of the first session's timer elapse before logout, so a timer left running
        // would count them too.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        screen.findViewById(R.id.text_menu6).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(QrCodeScannerActivity.class);
        // Logout clears the session id as well as opening the QR login screen.
        assertEquals("", Session.getSessionId());
        // The ended session's timer no longer ticks, and a new login's timeout ("3") counts alone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(25));
        assertFalse(TiaPerpheralApp.TIMER_STATUS);

        // The back arrow only finishes the settings screen.
        screen.findViewById(R.id.imgNavBack).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectionStatusFollowsSocket() throws Exception {
        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The icon shows the socket state: visible while connected, gone while disconnected.
        View icon = screen.findViewById(R.id.imgConnectivity);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.frameLayoutOptions));
        SocketConnection.connect();
        StubServer.await(() -> icon.getVisibility() == View.VISIBLE);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        // A screen created after the connection exists shows the icon at once, so the state is
        // read on creation and not only from connection events.
        View laterIcon = Robolectric.buildActivity(HomeConfigurationActivity.class).setup().get().findViewById(R.id.imgConnectivity);
        assertEquals(View.VISIBLE, laterIcon.getVisibility());

        StubServer.stop();
        StubServer.await(() -> icon.getVisibility() == View.GONE);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Restarted so tests that run after this one still find the server.
        StubServer.start();
    }

    @Test
    public void passwordChangeChecksOldPasswordAndReturnsToLogin() throws Exception {
        login("nurse2", "pass2");
        awaitStarted(AppointmentListActivity.class);
        SocketConnection.connect();
        // nurse2's socket is connected here so the routing check at the end of this test has an
        // older socket to pass over.
        StubServer.await(SocketConnection::isConnected);
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        EditText old = screen.findViewById(R.id.etOldPassChangePass);
        EditText fresh = screen.findViewById(R.id.etNewPassChangePass);
        EditText confirm = screen.findViewById(R.id.etConfirmPassChangePass);

        old.setText("wrong");
        fresh.setText("new2");
        confirm.setText("other");
        screen.findViewById(R.id.btnChangePass).performClick();
        // A mismatched confirmation is rejected locally with the screen's own string, before any
        // request.
        assertEquals(screen.getString(R.string.error_field_password_not_match), ShadowToast.getTextOfLatestToast());

        confirm.setText("new2");
        screen.findViewById(R.id.btnChangePass).performClick();
        // With matching new passwords the request goes out and the server rejects the wrong old
        // password.
        StubServer.await(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));

        old.setText("pass2");
        screen.findViewById(R.id.btnChangePass).performClick();
        awaitStarted(LoginActivity.class);
        // A successful change ends the session and returns to the login screen.
        assertEquals("", Session.getSessionId());

        // With the session gone, the server's "Please login" sends the user back to login.
        screen = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etOldPassChangePass)).setText("new2");
        ((EditText) screen.findViewById(R.id.etNewPassChangePass)).setText("new3");
        ((EditText) screen.findViewById(R.id.etConfirmPassChangePass)).setText("new3");
        screen.findViewById(R.id.btnChangePass).performClick();
        awaitStarted(LoginActivity.class);

        // The next user's socket is the one the server routes a call to that user through.
        login("nurse1", "pass1");
        awaitStarted(AppointmentListActivity.class);
        SocketConnection.connect();
        // The call targets user id 1, nurse1, so reaching the meeting screen shows the server
        // chose nurse1's newer socket over nurse2's earlier one.
        SocketConnection.connectToDoctor("", "", "1", "");
        awaitStarted(MeetingActivity.class);
    }

    @Test
    public void settingsAndHomeScreenAreKept() {
        // Runs without a login; the settings and home screen choices work on Session alone.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.etServerUrl)).setText("http://localhost:9/api");
        settings.findViewById(R.id.btnSaveSettings).performClick();
        // A trailing slash is appended when the saved URL lacks one.
        assertEquals("http://localhost:9/api/", Session.getServerUrl());
        settings.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(PasswordChangeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        HomeConfigurationActivity home = Robolectric.buildActivity(HomeConfigurationActivity.class).setup().get();
        home.findViewById(R.id.rbDoctors).performClick();
        home.findViewById(R.id.btnSaveHome).performClick();
        // Choosing the doctors option stores home screen "3", and saving opens that screen
        // directly.
        assertEquals("3", Session.getHomeScreen());
        assertEquals(DoctorsListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void datePickerWritesPickedDate() {
        BaseActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView field = new TextView(screen);
        // Idling the looper afterwards lets the dialog finish showing before it is fetched.
        screen.showDatePickerDialog(field, false, true, null);
        shadowOf(getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 0 is shown as 01 in the dd-MM-yyyy
        // text the field receives.
        picker.updateDate(2026, 0, 5);
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("05-01-2026", field.getText().toString());
        assertFalse(picker.isShowing());
    }
}
