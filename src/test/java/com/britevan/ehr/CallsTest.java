/*
 * Tests calls between the app, logged in and socket-connected before each test, and a doctor
 * driven by a second socket.io client whose handlers are set up in connectDoctor. The doctor
 * records every event it receives in doctorGot and replies at once: it accepts incoming calls,
 * answers ready and offer with an SDP, and follows each with one candidate. Screens are opened by
 * following the intents each one starts, and MeetingActivity counts as connected once its title
 * shows the connected string. Each test disconnects the doctor and logs out the app socket
 * afterward so no connection carries over.
 */
package com.britevan.ehr;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevan.ehr.Connectors.ApiClient;
import com.britevan.ehr.Connectors.SocketConnection;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.CallConfirmationActivity;
import com.britevan.ehr.activities.DoctorsListActivity;
import com.britevan.ehr.activities.MeetingActivity;
import com.britevan.ehr.activities.PatientHistoryActivity;
import com.britevan.ehr.models.LoginData;
import com.britevan.ehr.models.Patient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Calls between the app (nurse1, user 1) and a doctor played by a second socket.io client, through
 * the stand-in server. The doctor accepts, answers offers and sends one candidate.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Minimal SDP with one audio and one video media line, enough for the app's peer connection to
     * accept the doctor's offer or answer.
     */
    private static final String SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n";
    /**
     * JSON-encoded ICE candidate in the id, label and candidate fields the doctor sends after each
     * SDP.
     */
    private static final String CANDIDATE = "{\"id\":\"0\",\"label\":\"0\",\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * socket.io delivers events on its own threads while the test thread reads, hence a
     * thread-safe list; entries look like event name, space, message JSON.
     */
    private final List<String> doctorGot = new CopyOnWriteArrayList<>();
    /**
     * Stays null in tests without a doctor, which the teardown checks.
     */
    private Socket doctor;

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
        SocketConnection.connect();
        StubServer.await(SocketConnection::isConnected);
        // Camera and microphone are granted up front so MeetingActivity does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void disconnect() {
        if (doctor != null) doctor.disconnect();
        SocketConnection.socketLogout();
    }

    @Test
    public void doctorPickedFromTheListIsCalledConnectsAndGetsTheHangUp() throws Exception {
        connectDoctor("doctor3", "doc3");
        DoctorsListActivity doctors = Robolectric.buildActivity(DoctorsListActivity.class).setup().get();
        ListView list = doctors.findViewById(R.id.list_doctors);
        Spinner groups = doctors.findViewById(R.id.spinner_groups);
        // The unfiltered list has four doctors and the spinner five entries; each selection below
        // re-filters the list, first to two doctors, then to one.
        StubServer.await(() -> list.getCount() == 4 && groups.getCount() == 5);
        groups.setSelection(4);
        StubServer.await(() -> list.getCount() == 2);
        groups.setSelection(2);
        StubServer.await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);

        CallConfirmationActivity confirm = follow(doctors);
        assertEquals("Call Dr. Ingrid Solberg?", text(confirm, R.id.text_call_to));
        confirm.findViewById(R.id.btn_confirm_call).performClick();
        assertTrue(confirm.isFinishing());
        MeetingActivity meeting = follow(confirm);
        // The app offers after the doctor accepts and signals ready, so its offer and its
        // candidate reach the doctor during connection.
        awaitConnected(meeting);
        assertTrue(doctorGot("offer", "m=audio"));
        StubServer.await(() -> doctorGot("candidate", "typ host"));

        // After 2.5 seconds of clock time the timer shows 00:02, so it counts whole seconds and
        // drops the half.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(meeting, R.id.text_call_timer));
        AudioManager audio = (AudioManager) meeting.getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts on; one tap on the button turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        meeting.findViewById(R.id.btn_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        meeting.findViewById(R.id.btn_hang_up).performClick();
        StubServer.await(() -> doctorGot("hangup", ""));
        assertTrue(meeting.isFinishing());
    }

    @Test
    public void emergencyFromPatientHistoryReachesTheEmergencyDoctor() throws Exception {
        connectDoctor("doctor1", "doc1");
        Session.setPatientId("101");
        // The Patient extra under the emergency key, with the session's patient id, makes the
        // history screen place an emergency call.
        Intent intent = new Intent(app, PatientHistoryActivity.class).putExtra("emergency_patient", new Patient("101", "E. W."));
        PatientHistoryActivity history = Robolectric.buildActivity(PatientHistoryActivity.class, intent).setup().get();
        history.findViewById(R.id.btn_call).performClick();
        CallConfirmationActivity confirm = follow(history);
        confirm.findViewById(R.id.btn_confirm_call).performClick();
        MeetingActivity meeting = follow(confirm);
        awaitConnected(meeting);
        // The incoming_call message carries both the emergency flag and the patient id.
        assertTrue(doctorGot("incoming_call", "\"emergency\":true") && doctorGot("incoming_call", "\"patient_id\":\"101\""));
        // With the second permission denied the call screen finishes even though it is already
        // connected.
        meeting.onRequestPermissionsResult(1, new String[2], new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(meeting.isFinishing());

        // Hanging up on an emergency call sends emergency_hangup, not hangup.
        meeting.findViewById(R.id.btn_hang_up).performClick();
        StubServer.await(() -> doctorGot("emergency_hangup", ""));
    }

    @Test
    public void callFromTheDoctorOpensTheCallScreenThatConnectsAndEndsOnTheirHangUp() throws Exception {
        connectDoctor("doctor3", "doc3");
        doctor.emit("call", new JSONObject(Map.of("to", "1")));
        // The incoming call starts MeetingActivity from outside any activity, so it appears on the
        // application's queue; the intent is then built into a screen by hand.
        StubServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class, started).setup().get();
        awaitConnected(meeting);
        // In this direction the doctor offers and the app answers, and its answer includes video.
        assertTrue(doctorGot("answer", "m=video"));

        doctor.emit("hangup", new JSONObject(Map.of("to", "1")));
        StubServer.await(meeting::isFinishing);
        // A late answer after the call has ended; the half-second sleep gives background threads
        // time to fail, and no UnhandledException log means none did.
        meeting.onAnswerResponseReceived(SDP);
        Thread.sleep(500);
        assertTrue(ShadowLog.getLogsForTag("UnhandledException").isEmpty());
    }

    @Test
    public void callToAnAbsentDoctorShowsTheServersMessageAndCloses() throws Exception {
        Intent intent = new Intent(app, MeetingActivity.class)
                .putExtra("isInitiater", true).putExtra("doctorId", "6");
        MeetingActivity meeting = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        StubServer.await(meeting::isFinishing);
        assertEquals("doctor4 is not connected", ShadowToast.getTextOfLatestToast());
        // Exactly one toast shows the message is reported once even though the screen also closes.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Logs the doctor in over REST and connects their socket; they accept calls and answer offers. */
    private void connectDoctor(String user, String password) throws Exception {
        // Synchronous Retrofit login over REST; the returned user and session ids are what the
        // socket query must carry.
        LoginData login = ApiClient.getService().login(Map.of("user_name", user, "password", password)).execute().body().data;
        IO.Options options = new IO.Options();
        // forceNew gives the doctor its own connection instead of sharing the one the app's socket
        // already uses.
        options.forceNew = true;
        options.query = "user_id=" + login.userId + "&session_id=" + login.sessionId;
        doctor = IO.socket(StubServer.url, options);
        // The handler captures the loop variable, which is fresh for each pass of an enhanced for
        // loop, so each handler knows its own event.
        for (String event : new String[]{"incoming_call", "ready", "offer", "answer", "candidate", "hangup", "emergency_hangup"}) {
            doctor.on(event, args -> {
                JSONObject message = (JSONObject) args[0];
                doctorGot.add(event + " " + message);
                String from = message.optString("from");
                // Replies go to the message's from field; ready gets an offer and offer gets an
                // answer, each followed by one candidate, while other events are only recorded.
                if (event.equals("incoming_call")) {
                    doctor.emit("accept", new JSONObject(Map.of("to", from)));
                } else if (event.equals("ready") || event.equals("offer")) {
                    doctor.emit(event.equals("ready") ? "offer" : "answer", new JSONObject(Map.of("to", from, "sdp", SDP)));
                    doctor.emit("candidate", new JSONObject(Map.of("to", from, "candidate", CANDIDATE)));
                }
            });
        }
        doctor.connect();
        // Blocks until the doctor is connected so the server can route a call to them before the
        // test proceeds.
        StubServer.await(doctor::connected);
    }

    private boolean doctorGot(String event, String part) {
        // The space after the event name keeps one event from matching another that begins with
        // it; an empty part matches any message of that event.
        return doctorGot.stream().anyMatch(e -> e.startsWith(event + " ") && e.contains(part));
    }

    private static void awaitConnected(MeetingActivity meeting) throws Exception {
        // Connected means the toolbar title equals the call_connected string, not just that the
        // screen is open.
        StubServer.await(() -> meeting.getString(R.string.call_connected).equals(text(meeting, R.id.toolbar_title)));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T follow(Activity from) throws Exception {
        // Consumes the next intent the given activity started and builds its target with it; with
        // nothing started, next is null and this throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
