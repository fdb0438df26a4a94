/*
 * Runs the screen for one WebRTC video call. It ties together socket signaling callbacks, a shared
 * peer connection client, the audio manager and two video renderers. onCreate builds the views,
 * renderers, peer connection factory, a background signaling handler and audio, then either
 * accepts a stored call event or sends a call request. Offers, answers, candidates and the ready
 * signal from the socket are posted to the handler thread and passed to the static
 * peerConnectionClient, and local SDP and ICE candidates go back out by the same route. disconnect
 * releases renderers, audio, EGL and the client, resets the session call flags and finishes the
 * activity.
 */
package com.britevan.ehr.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.britevan.ehr.Connectors.SocketConnection;
import com.britevan.ehr.R;
import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.WebRtcUtils.AppRTCAudioManager;
import com.britevan.ehr.WebRtcUtils.PeerConnectionClient;
import com.britevan.ehr.WebRtcUtils.SignalingParameters;
import com.britevan.ehr.WebRtcUtils.UnhandledExceptionHandler;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.fragments.CallFragment;
import com.britevan.ehr.models.CallEvent;
import com.britevan.ehr.utilities.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Acts as the listener for three sources: peer connection events from the client, signaling
 * messages from SocketConnection, and user controls from the call fragment.
 */
public class MeetingActivity extends BaseActivity
        implements PeerConnectionClient.PeerConnectionEvents, SocketConnection.WebRTCEventListeners, CallFragment.OnCallEvents {

    private SurfaceViewRenderer fullscreenRenderer;
    public CallFragment callFragment;
    public AppRTCAudioManager audioManagerRTC;

    private Handler handler;
    private ImageView imgNavBack;
    private EglBase rootEglBase;
    private Toolbar toolbar;
    private boolean isError;
    private boolean iceConnected;
    private boolean localVideoEnabled = false;
    private boolean localAudioEnabled = true;
    private boolean activityRunning;
    private boolean callControlFragmentVisible = true;
    private long callStartedTimeMs = 0;
    private RendererCommon.ScalingType scalingType;
    private int mediaCurrentVolume;
    private GLSurfaceView glSurfaceView;
    private boolean isIceConnected = false;
    private BroadcastReceiver mReceiver;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private ProgressDialog progressDialog;
    private SurfaceViewRenderer pipRenderer;
    private CallEvent callEvent;
    private boolean remoteVideoEnabled;
    /**
     * Requested together in onCreate with request code 1; onRequestPermissionsResult reads the
     * results in this order, camera first and then audio.
     */
    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    /**
     * Read from the "isInitiater" extra. It chooses the request sent in onCreate and whether
     * onLocalDescription sends an offer or an answer.
     */
    boolean isInitiator = false;

    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 70;
    private static final int LOCAL_Y_CONNECTED = 62;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Period value passed to enableStatsEvents once ICE connects.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Static, so it is shared by every instance of this activity. disconnect sets it to null,
     * which is why most callbacks check for null before using it.
     */
    public static PeerConnectionClient peerConnectionClient = null;
    /**
     * Created once and never replaced. Only their targets change, in setSwappedFeeds and in
     * disconnect, so the peer connection can keep a fixed sink while the view behind it is swapped
     * or released.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    /**
     * Handed to createPeerConnection as the remote sink list; initVideoRenderers adds
     * remoteProxyRenderer to it, so it must run before any peer connection is built.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);
        SocketConnection.setOnWebRTCListeners(this);
        // The extra key is read with this exact spelling, so the sending side must use the same
        // key.
        isInitiator = getIntent().getBooleanExtra("isInitiater", false);
        setToolBar(getResources().getString(R.string.connecting_to_caller));
        setNavigationDrawer();
        initControls();
        initConnectionStatusViews();
        // Depends on initControls having found both renderers. It also creates rootEglBase, which
        // setupPeerConnectionClient passes to the client on the next line, so these two calls must
        // stay in this order.
        initVideoRenderers();
        setupPeerConnectionClient();
        // The handler must exist before any socket callback posts to it. connect and the call
        // requests further down are what trigger those callbacks.
        startConnectionHandler();
        setupWebRTCAudio();

        // Runtime permission checks apply only from Android 6.0 up; on older versions the manifest
        // grants them at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, MANDATORY_PERMISSIONS, 1);
            }
        }

        Utils.cancelAllNotifications();
        Session.setIsCalling(true);
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));

        callEvent = TiaPerpheralApp.getInstance().getCallEvent();
        // Connects the signaling socket only if it is not already connected, so the accept or
        // request messages below have a connection to go through.
        if (!SocketConnection.isConnected()) {
            SocketConnection.connect();

        }

        // Callee path: accepts the stored call event and builds the peer connection right away, so
        // it is ready when the caller's offer arrives through onOfferResponseReceived. If no call
        // event is stored, nothing is sent.
        if (!isInitiator) {
            if (callEvent != null) {
                SocketConnection.acceptCallFromMobile(callEvent);
                prepareSignalingParameters();
            }
        }

        // Caller path: the peer connection is built later, in onReadyResponseReceived. For an
        // emergency call, each missing extra becomes an empty string. For a doctor call, an empty
        // or missing patientId is sent as "0".
        if (isInitiator) {

            if (getIntent().hasExtra("callFromEmergency") && getIntent().getBooleanExtra("callFromEmergency", false)) {
                SocketConnection.sendRapidEmergencyRequest(getIntent().hasExtra("message") ? getIntent().getStringExtra("message") : ""
                        , getIntent().hasExtra("patientId") ? getIntent().getStringExtra("patientId") : "",
                        getIntent().hasExtra("location") ? getIntent().getStringExtra("location") : "");
                toolbar.setBackgroundColor(getResources().getColor(R.color.purple_dark));
            } else {

                SocketConnection.connectToDoctor(Session.getUserId(), Session.getUserName(),
                        getIntent().getStringExtra("doctorId"),
                        !TextUtils.isEmpty(getIntent().getStringExtra("patientId")) ? getIntent().getStringExtra("patientId") : "0");
            }
        }
    }

    /**
     * Empty override, so the back button neither finishes the activity nor pops the call fragment;
     * leaving goes through imgNavBack or a hang-up, both of which call disconnect.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    public void onReadyResponseReceived(String message) {

        // Caller side: on the signaling thread it builds the peer connection and then creates an
        // offer. Because isInitiator is true, onLocalDescription sends the result as an offer.
        handler.post(() -> {
            if (peerConnectionClient == null) return;
            prepareSignalingParameters();
            peerConnectionClient.createOffer();
        });
    }

    @Override
    public void onAnswerResponseReceived(String answer) {
        handler.post(() -> {

            Log.e("PCRTCClient", "onAnswerResponseReceived");
            // The raw SDP string from the socket is wrapped as an ANSWER; if the client was
            // already closed, the answer is dropped.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, answer);


            if (peerConnectionClient != null) peerConnectionClient.setRemoteDescription(sdp);
        });
    }

    @Override
    public void onOfferResponseReceived(String offer) {
        handler.post(() -> {
            Log.e("PCRTCClient", "onOfferResponseReceived");
            // Setting the remote offer leads the client to report onRemoteDescription, which
            // creates the answer that onLocalDescription then sends.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, offer);
            if (peerConnectionClient != null) peerConnectionClient.setRemoteDescription(sdp);
        });
    }

    @Override
    public void onRemoteHangUpResponseReceived() {
        // Runs on the UI thread because it shows a dialog. The dialog cannot be cancelled, so OK
        // is the only way out. disconnect(false) also sends a hang-up message through hangUp
        // before the session flags are cleared.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.call_ended_by_participant));

            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Session.setIsCalling(false);
                    Session.setIsNormalCallFromWeb(false);
                    Session.setIsCallForwarding(false);
                    Session.setIsCartCall(false);
                    Session.setCallDropped(false);
                    disconnect(false);

                }
            }).show();
        });
    }

    @Override
    public void onCandidateResponseReceived(String candidate) {
        // Expects JSON with string fields "id", "label" and "candidate". For example
        // {"id":"audio","label":"0","candidate":"..."} becomes a candidate with mid "audio" and
        // line index 0. A missing key throws JSONException, which is printed, and that candidate
        // is dropped.
        handler.post(() -> {

            try {
                JSONObject result_json = new JSONObject(candidate);
                IceCandidate iceCandidate = new IceCandidate(result_json.getString("id"),
                        Integer.valueOf(result_json.getString("label")),
                        result_json.getString("candidate"));
                if (peerConnectionClient != null) peerConnectionClient.addRemoteIceCandidate(iceCandidate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Builds a single ICE server entry from the TURN URL and credentials stored in Session. The
     * flag passed is false and the two remaining fields are null.
     */
    private void prepareSignalingParameters() {
        SignalingParameters signalingParameters;
        boolean useTurn = false;
        LinkedList<PeerConnection.IceServer> iceServers =
                new LinkedList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer(
                Session.getTurnUrl(), Session.getTurnUName(), Session.getTurnPass()));
        signalingParameters = new SignalingParameters(
                iceServers, useTurn, null, null);

        createPeerConnection(signalingParameters);
    }

    /**
     * When video is disabled in peerConnectionParameters, the capturer stays null and the
     * connection is created without local video.
     */
    private void createPeerConnection(SignalingParameters sp) {
        VideoCapturer videoCapturer = null;
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, videoCapturer, sp);

    }


    private VideoCapturer createVideoCapturer() {
        return createCameraCapturer(new Camera2Enumerator(this));
    }

    /**
     * Tries every front-facing device first and falls back to any other device. It returns null
     * when no device yields a capturer. For example, with devices "0" (back) and "1" (front), the
     * first loop returns the capturer for "1".
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("tiamdmobile", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("tiamdmobile", "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("tiamdmobile", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("tiamdmobile", "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Records the call start time, then creates and starts the audio manager. The device-change
     * callback only logs the change.
     */
    private void setupWebRTCAudio() {
        callStartedTimeMs = System.currentTimeMillis();
        // Create an audio manager that takes care of audio routing.
        audioManagerRTC = AppRTCAudioManager.create(getApplicationContext());
        audioManagerRTC.start(new AppRTCAudioManager.AudioManagerEvents() {
            // Called when the available audio devices change.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                MeetingActivity.this.onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);

            }
        });
    }

    /**
     * Restarts the existing manager with the same logging callback; it needs setupWebRTCAudio to
     * have run first, because audioManagerRTC is only created there.
     */
    public void startAudioManager() {
        audioManagerRTC.start(new AppRTCAudioManager.AudioManagerEvents() {
            // Called when the available audio devices change.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                MeetingActivity.this.onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);

            }
        });
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("", "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Each signaling callback and onLocalDescription post their work to this single background
     * thread, so SDP and candidate handling runs in arrival order. onDestroy quits its looper.
     */
    private void startConnectionHandler() {
        HandlerThread handlerThread = new HandlerThread("tiamdmobile");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Passes rootEglBase, so it must run after initVideoRenderers. The factory is created here
     * with default options, before any peer connection.
     */
    private void setupPeerConnectionClient() {
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                true, false, false, 0, 0,
                0, 0, "VP8", true, false, 0,
                "OPUS",
                false,
                false, false, false,
                false, false, false, false, false, false,
                null);

        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), rootEglBase, peerConnectionParameters, MeetingActivity.this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);
    }

    private void initControls() {
        pipRenderer = findViewById(R.id.pip_video_view);
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        toolbar = findViewById(R.id.toolbar);
        Intent intent = getIntent();

        callFragment = new CallFragment();
        callFragment.setArguments(intent.getExtras());
        // Added to the back stack under the tag "Call Screen".
        replaceFragment(R.id.call_fragment_container, callFragment, "Call Screen", true);

        imgNavBack = findViewById(R.id.imgNavBack);
        imgNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tears down the call and sends a hang-up (false means local), then marks the
                // toolbar as disconnected and stops the fragment's timer.
                runOnUiThread(() -> {

                    disconnect(false);
                    setToolBar(getResources().getString(R.string.call_disconnected));
                    callFragment.removeTimer();
                });
            }
        });
    }

    /**
     * Replaces whatever is in the container; when isAddToBackStack is set, the transaction is
     * recorded under the same tag used for the fragment.
     */
    @Override
    public void replaceFragment(int containerId, Fragment selectedFragment, String tag
            , boolean isAddToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, selectedFragment, tag);
        if (isAddToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    private void initVideoRenderers() {
        remoteSinks.add(remoteProxyRenderer);
        // Both renderers share this one EGL context, and disconnect releases it only after both
        // renderers have been released.
        rootEglBase = EglBase.create();

        pipRenderer.init(rootEglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null);
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // Draws the pip view above the fullscreen surface; without this the smaller view can be
        // hidden behind it.
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true /* enabled */);
        fullscreenRenderer.setEnableHardwareScaler(true /* enabled */);
        // Local feed in the pip, remote feed in fullscreen.
        setSwappedFeeds(false);
    }

    /**
     * With false, the local feed goes to the pip renderer, mirrored, and the remote feed goes
     * fullscreen, not mirrored. With true, the targets and the mirroring swap, so the local feed
     * is always the mirrored one.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    /**
     * A new receiver is built on each call. onStart registers it and onStop unregisters it, so it
     * only reacts while the activity is visible. The "newmessage" and "notificationwebhangup"
     * actions are in the filter but reach the default branch and do nothing.
     */
    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d("TiaMD ", "socket check : Broadcast Received " + action);
                switch (action) {
                    case "100002":
                        Toast.makeText(MeetingActivity.this, MeetingActivity.this.getResources().getString(R.string.cart_not_available_message), Toast.LENGTH_LONG).show();
                        break;

                    case "100005":
                        Toast.makeText(MeetingActivity.this, MeetingActivity.this.getResources().getString(R.string.cart_out_of_focus_message), Toast.LENGTH_LONG).show();
                        break;

                    case "com.britevan.rapidresponzcph.Services.callaccepted":
                        Toast.makeText(MeetingActivity.this, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                        // Passes true, so disconnect sends no hang-up message back through the
                        // socket.
                        disconnect(true);
                        break;


                    case "com.britevan.rapidresponzcph.Services.calldroppedbyuser":
                        Toast.makeText(MeetingActivity.this, getString(R.string.call_dropped_by_caller), Toast.LENGTH_SHORT).show();
                        disconnect(true);
                        break;

                    case "100007":
                        Toast.makeText(MeetingActivity.this, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
                        Session.setIsCallForwarding(false);
                        disconnect(true);
                        break;
                    case "com.britevan.rapidresponzcph.Services.remotehangup":
                        Toast.makeText(MeetingActivity.this, getString(R.string.call_ended_by_participant), Toast.LENGTH_SHORT).show();
                        Session.setIsCalling(false);
                        Session.setIsNormalCallFromWeb(false);
                        Session.setIsCallForwarding(false);

                        disconnect(true);
                        break;

                    case "100111":
                        // Shows a toast only when the broadcast carries a message extra; otherwise
                        // this action is ignored.
                        if (intent.hasExtra("message"))
                            Toast.makeText(MeetingActivity.this, intent.getStringExtra("message"), Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;

                }

            }
        };
        IntentFilter iff = new IntentFilter("com.britevan.rapidresponzcph.Services.newmessage");
        iff.addAction("100002");
        iff.addAction("com.britevan.rapidresponzcph.Services.callaccepted");
        iff.addAction("com.britevan.rapidresponzcph.Services.calldroppedbyuser");
        iff.addAction("100111");
        iff.addAction("100007");
        iff.addAction("100005");
        iff.addAction("com.britevan.rapidresponzcph.Services.remotehangup");
        iff.addAction("com.britevan.rapidresponzcph.Services.notificationwebhangup");

        registerReceiver(mReceiver, iff);
    }

    /**
     * Clears the emergency id and all notifications, then disconnects as a remote hang-up, so no
     * hang-up message is sent.
     */
    private void rejectCall() {
        Session.setEmergencyId("");
        Session.setIsCalling(false);
        NotificationManager manager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        disconnect(true);
    }

    private void onAudioManagerChangedState() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely still delivers messages that are already due, then stops the looper; tasks
        // posted after this are not run.
        handler.getLooper().quitSafely();
    }

    @Override
    public void onPause() {
        Log.d("", "onPause: ");
        super.onPause();
        // With this false, disconnectWithErrorMessage tears the call down instead of only logging
        // the error.
        activityRunning = false;
        // Inherited and paired with registerReceiver(this) in onResume. It is separate from the
        // no-argument registerReceiver defined here, which onStart and onStop manage.
        unRegisterConnectionReceiver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the action receiver while the activity is visible and restarts the camera that
        // onStop stopped.
        registerReceiver();
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
        Log.d("TEST", "onStart: ");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("peripheralssocket", "onStop: ");
        try {
            // Catches IllegalArgumentException so a receiver that is not registered does not crash
            // onStop.
            unregisterReceiver(mReceiver);
            Log.d("peripheralssocket", "onDestroy : unregisterReceiver"
            );
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Stops the camera while the activity is not visible; onStart starts it again. The client
        // may already be null after disconnect.
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
    }


    @Override
    public void onCallHangUp() {
        // Same teardown as the back arrow: local disconnect with a hang-up message, then the
        // toolbar and timer are updated.
        runOnUiThread(() -> {
            disconnect(false);
            setToolBar(getResources().getString(R.string.call_disconnected));
            callFragment.removeTimer();
        });

    }

    private void hangUp() {
        // Sends at most one hang-up message, chosen by the session's call-source flags. The RC
        // flag is checked first; if no flag is set, nothing is sent.
        if (Session.isCallFromRC()) {
            SocketConnection.sendRapidEmeregencyHangUp();
        } else if (Session.isCallFromWebRR() || Session.isCallToDoctor()) {
            SocketConnection.sendHangUp();
        }
    }

    final void disconnect(boolean isRemoteHangUp) {

        Log.d("peripheralssocket", "Disconnect ..");

        // Targets are cleared before the renderers are released, so frames still arriving on
        // WebRTC threads are dropped rather than drawn into released views.
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        Log.d("peripheralssocket", "Audio Disconnect ..");

        audioManagerRTC.stop();
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close(isRemoteHangUp);
            peerConnectionClient = null;
        }
        // Has to come before the flag resets below, because hangUp reads the call-source flags
        // that those lines clear.
        if (!isRemoteHangUp) {
            hangUp();
        }
        // Resets every call-related session flag and id, so a later call starts from a clean state
        // whatever path ended this one.
        Session.setIsCalling(false);
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);
        Session.setIsIceConnected(false);
        Session.setIsEmergencyFromMobile(false);
        Session.setCallDropped(false);
        Session.setPatientName("");
        Session.setReceiverId("");
        Session.setEmergencyId("");
        Session.setCallFromRC(false);
        Session.setCallFromWebRR(false);
        Session.setCallToDoctor(false);
        finish();
        isInitiator = false;
        Log.d("peripheralssocket", "finish: ");
    }

    @Override
    public void onCameraSwitch() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onEnableVideo(boolean enable) {
        Log.d("peripheralssocket", "onEnableVideo: camera :" + enable + " :peerConnectionClient " + peerConnectionClient);
        if (peerConnectionClient != null) {
            peerConnectionClient.setVideoEnabled(enable);
            // Hides the local pip view while video is off and shows it again when video is turned
            // back on.
            pipRenderer.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onEnableAudio(boolean enable) {
        if (peerConnectionClient != null) {
            // Passes the toggle to the client, which adds or removes the local audio track.
            peerConnectionClient.addRemoveAudioTrack(enable);

        }
    }

    @Override
    public void onSpeakerAudio(boolean enable) {
        // Routes audio to the speakerphone when enabled and to the earpiece otherwise.
        audioManagerRTC.setDefaultAudioDevice(enable ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
    }

    @Override
    public void onInterVentionCall() {
        Toast.makeText(MeetingActivity.this, getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        // Only the chosen scaling type is stored here; the height is logged.
        this.scalingType = scalingType;
        Log.d("tiamdmobile", " onVideoScalingSwitch" + fullscreenRenderer.getMeasuredHeight());

    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {

        Log.d("tiamdmobile", " onCaptureFormatChange" + fullscreenRenderer.getMeasuredHeight());
        if (peerConnectionClient != null) {
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    @Override
    public void onReleaseVideo() {

        // Clears the forwarding, cart and dropped flags, then disconnects as a remote hang-up, so
        // no message is sent.
        Session.setIsNormalCallFromWeb(false);
        Session.setIsCallForwarding(false);
        Session.setIsCartCall(false);
        Session.setCallDropped(false);
        disconnect(true);
    }

    /*
     * PEER CONNECTION EVENTS
     * */
    @Override
    public void onRemoteDescription(SessionDescription sdp) {
        // On the signaling thread, creates an answer once the client has applied a remote
        // description; the SDP type is only logged.
        handler.post(() -> {

            if (peerConnectionClient == null) {
                Log.e("tiamdmobile", "Received remote SDP for non-initilized peer connection.");
                return;
            }

            Log.d("tiamdmobile", "PeerConnectionClient remote sdp type before createAnswer" + sdp.type);

            peerConnectionClient.createAnswer();

        });
    }

    @Override
    public void onLocalDescription(SessionDescription sdp) {
        Log.d("peripheralssocket", "On Local Description Before");
        handler.post(() -> {
            Log.d("PCRTCClient", "On Local Description");
            if (peerConnectionClient == null) return;
            // Sends the description as an offer on the caller side or during an ICE restart, and
            // as an answer otherwise.
            if (isInitiator || peerConnectionClient.isIceRestart) {
                Log.d("PCRTCClient", "Send Offer...." + sdp.type + "description: " + sdp.description);
                SocketConnection.sendOffer(sdp);
            } else {
                Log.d("PCRTCClient", "Send Answer....");
                SocketConnection.sendAnswer(sdp);
            }

        });

    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Every local candidate is sent through the signaling thread, keeping it in order with the
        // SDP messages.
        handler.post(() -> SocketConnection.sendCandidate(candidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    @Override
    public void onIceConnected() {


        Log.d("peripheralssocket", "On IceConneted...");
        runOnUiThread(() -> {
            // Starts stats reporting and puts the local feed in the pip. It also starts the call
            // timer, updates the toolbar and fragment background, and makes the pip visible.
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
            setSwappedFeeds(false /* isSwappedFeeds */);
            callFragment.updateTimer();
            setToolBar(getResources().getString(R.string.call_connected));
            callFragment.updateBg();
            Log.d("peripheralssocket", "view Updatedddd...");
            pipRenderer.setVisibility(View.VISIBLE);

        });
    }

    @Override
    public void onIceDisconnected() {
        Log.d("peripheralssocket", "On IceDisConneted....");
        // The package is set, so only this app receives the broadcast. The call itself stays open;
        // only the toolbar and timer show it as disconnected.
        Intent i = new Intent("com.britevan.rapidresponzcph.Services.icedisconnected");
        i.setPackage(TiaPerpheralApp.appContext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        TiaPerpheralApp.appContext.sendBroadcast(i);
        runOnUiThread(() -> {

            setToolBar(getResources().getString(R.string.call_disconnected));
            callFragment.removeTimer();

        });
    }

    @Override
    public void onPeerConnectionClosed(boolean remoteHangUp) {
    }

    @Override
    public void onIceFailed() {
        Log.d("peripheralssocket", "Ice Failed....");
        // Teardown runs on the UI thread as a remote hang-up, so no hang-up message is sent.
        runOnUiThread(() -> disconnect(true));
        finish();
    }

    @Override
    public void onIceChecking() {
        Log.d("peripheralssocket", "Ice Checking....");
        runOnUiThread(() -> setToolBar(getResources().getString(R.string.call_connectingg)));
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs the reports only when no error has been reported and iceConnected is set.
                if (!isError && iceConnected) {
                    Log.d("TiaMD ", "Peer Connection Stats Ready " + reports);
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(String description) {
        // All peer connection errors go through reportError, so only the first one takes effect.
        reportError(description);
    }

    @Override
    public VideoCapturer onReNegotiation() {
        // Gives the client a new camera capturer, chosen front-first, whenever it asks for one.
        return createVideoCapturer();
    }

    /**
     * Forwards each frame to a target that can be changed at any time. The methods are
     * synchronized, so a UI-thread setTarget cannot race a frame from a WebRTC thread. A null
     * target drops frames.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {

                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("peripheralssocket", "permissionssss: ");
                    this.setResult(Activity.RESULT_CANCELED);
                    this.finish();
                }
                break;
        }

    }

    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checking and setting the flag on the UI thread ensures that only the first
                // reported error reaches disconnectWithErrorMessage.
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        // When activityRunning is false, the error ends the call as a remote hang-up; otherwise it
        // is only logged.
        if (!activityRunning) {
            Log.e("TiaMD ", "Critical error: " + errorMessage);
            disconnect(true);
        } else {
            Log.e("TiaMD ", errorMessage);
        }
    }

    @Override
    public int getRemoteRenderHeight() {
        // Returns 0 once disconnect has released and cleared the fullscreen renderer.
        if (fullscreenRenderer != null) {
            return fullscreenRenderer.getHeight();
        } else {
            return 0;
        }
    }
}
