/*
 * Keeps one socket.io connection to Session's server address, opened by connect with the user and
 * session ids in its query. Server events take three routes: connection changes, hangups, dropped
 * and accepted calls and status codes become broadcasts limited to this app; ready, offer, answer,
 * candidate and emergency_hangup go straight to the one registered WebRTCEventListeners;
 * incoming_call records the caller and starts MeetingActivity. Outgoing events are all built by
 * emit as one JSON object, and most are addressed to Session's receiver id. socketLogout removes
 * every handler and drops the socket, so the next connect builds a fresh one.
 */
package com.britevan.ehr.Connectors;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.britevan.ehr.Sessions.Session;
import com.britevan.ehr.activities.MeetingActivity;
import com.britevan.ehr.app.TiaPerpheralApp;
import com.britevan.ehr.models.CallEvent;
import com.britevan.ehr.models.DoctorCall;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

/**
 * The socket.io connection to the server: the connection state goes out as broadcasts, the call
 * signalling to the WebRTCEventListeners of the call screen or as broadcasts, and a call from the
 * web opens MeetingActivity as the answering side.
 */
public class SocketConnection {

    /**
     * Broadcast actions are this prefix plus an event name, so receivers must register for the
     * full string, for example the prefix followed by socketconnected.
     */
    private static final String ACTION = "com.britevan.rapidresponzcph.Services.";
    /**
     * Null before the first connect and again after socketLogout; otherwise connect reuses it.
     */
    private static Socket socket;
    /**
     * Only one listener at a time; setting another replaces it, and the socket handlers call it
     * directly rather than on the main thread.
     */
    private static WebRTCEventListeners listeners;

    public interface WebRTCEventListeners {
        void onReadyResponseReceived(String message);

        void onOfferResponseReceived(String offer);

        void onAnswerResponseReceived(String answer);

        void onCandidateResponseReceived(String candidate);

        void onRemoteHangUpResponseReceived();
    }

    public static void setOnWebRTCListeners(WebRTCEventListeners webRTCEventListeners) {
        listeners = webRTCEventListeners;
    }

    public static synchronized void connect() {
        // A reused socket keeps its handlers and its handshake query, so new session or user ids
        // take effect only after socketLogout.
        if (socket != null) {
            socket.connect();
            return;
        }
        IO.Options options = new IO.Options();
        // The ids are read once here and sent as query parameters of the handshake.
        options.query = "user_id=" + Session.getUserId() + "&session_id=" + Session.getSessionId();
        try {
            socket = IO.socket(Session.getServerUrl(), options);
        } catch (URISyntaxException e) {
            // A malformed server address leaves socket null and is reported with the same action
            // as a failed connection, carrying the parse message.
            broadcast(ACTION + "socketConnectError", e.getMessage());
            return;
        }
        socket.on(Socket.EVENT_CONNECT, args -> broadcast(ACTION + "socketconnected", null));
        socket.on(Socket.EVENT_DISCONNECT, args -> broadcast(ACTION + "socketdisconnected", null));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> broadcast(ACTION + "socketConnectError", null));
        // Reconnect events come from the Manager reached through io(), not from the socket.
        socket.io().on(Manager.EVENT_RECONNECT, args -> broadcast(ACTION + "socketReconnected", null));
        socket.io().on(Manager.EVENT_RECONNECT_ERROR, args -> broadcast(ACTION + "socketReConnectError", null));

        socket.on("ready", args -> {
            // The sender is stored as receiver before the listener runs, so the offer, answer and
            // candidates that follow go back to that peer.
            Session.setReceiverId(field(args, "from"));
            listeners.onReadyResponseReceived(field(args, "from_name"));
        });
        socket.on("offer", args -> listeners.onOfferResponseReceived(field(args, "sdp")));
        socket.on("answer", args -> listeners.onAnswerResponseReceived(field(args, "sdp")));
        socket.on("candidate", args -> listeners.onCandidateResponseReceived(field(args, "candidate")));
        socket.on("emergency_hangup", args -> listeners.onRemoteHangUpResponseReceived());
        // A normal hangup goes out as a broadcast, whereas emergency_hangup goes to the listener.
        socket.on("hangup", args -> broadcast(ACTION + "remotehangup", null));
        socket.on("calldropped", args -> broadcast(ACTION + "calldroppedbyuser", null));
        socket.on("callaccepted", args -> broadcast(ACTION + "callaccepted", field(args, "message")));
        // The code field itself is the action, without the prefix, so a receiver must register for
        // the server's code string exactly.
        socket.on("status", args -> broadcast(field(args, "code"), field(args, "message")));
        // The call event and Session flags are set before the activity starts so MeetingActivity
        // can read them; NEW_TASK is needed because the application context starts it.
        socket.on("incoming_call", args -> {
            TiaPerpheralApp.getInstance().setCallEvent(new CallEvent(field(args, "from"), field(args, "from_name")));
            Session.setReceiverId(field(args, "from"));
            Session.setCallFromWebRR(true);
            Session.setIsNormalCallFromWeb(true);
            TiaPerpheralApp.appContext.startActivity(new Intent(TiaPerpheralApp.appContext, MeetingActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        socket.connect();
    }

    public static boolean isConnected() {
        return socket != null && socket.connected();
    }

    public static synchronized void socketLogout() {
        if (socket != null) {
            // Clearing handlers on both the socket and its Manager stops any of them firing during
            // the disconnect.
            socket.off();
            socket.io().off();
            socket.disconnect();
            socket = null;
        }
    }

    public static void acceptCallFromMobile(CallEvent callEvent) {
        Session.setReceiverId(callEvent.getCallerId());
        // The caller becomes the receiver so the signalling messages that follow are addressed to
        // them.
        emit("accept", "to", callEvent.getCallerId());
    }

    /**
     * userId and userName are the caller's; the server adds them to what it relays from this
     * connection.
     */
    public static void connectToDoctor(String userId, String userName, String doctorId, String patientId) {
        Session.setCallToDoctor(true);
        Session.setReceiverId(doctorId);
        TiaPerpheralApp.getInstance().setCallRequest(new DoctorCall(doctorId, patientId));
        // Flags, receiver and DoctorCall are stored before the request goes out, so a quick answer
        // finds them set.
        emit("call", "to", doctorId, "patient_id", patientId);
    }

    public static void sendRapidEmergencyRequest(String message, String patientId, String location) {
        Session.setCallFromRC(true);
        Session.setIsEmergencyFromMobile(true);
        // No to field: the server chooses who receives an emergency.
        emit("emergency", "message", message, "patient_id", patientId, "location", location);
    }

    public static void sendRapidEmeregencyHangUp() {
        emit("emergency_hangup", "to", Session.getReceiverId());
    }

    public static void sendHangUp() {
        emit("hangup", "to", Session.getReceiverId());
    }

    public static void sendOffer(SessionDescription sdp) {
        // Only the SDP text is sent; the event name carries its type.
        emit("offer", "to", Session.getReceiverId(), "sdp", sdp.description);
    }

    public static void sendAnswer(SessionDescription sdp) {
        emit("answer", "to", Session.getReceiverId(), "sdp", sdp.description);
    }

    public static void sendCandidate(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", candidate.sdpMid);
            // The line index is sent as a string, and the whole candidate object is nested as a
            // JSON string inside the candidate field, so the receiver parses twice.
            json.put("label", String.valueOf(candidate.sdpMLineIndex));
            json.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        emit("candidate", "to", Session.getReceiverId(), "candidate", json.toString());
    }

    /**
     * Sends event with a JSON object of the given key and value pairs.
     */
    private static void emit(String event, String... keysAndValues) {
        JSONObject payload = new JSONObject();
        try {
            // Arguments alternate key and value and must come in pairs; emit("hangup", "to", "42")
            // sends {"to":"42"}.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                payload.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // connect must already have created the socket.
        socket.emit(event, payload);
    }

    private static String field(Object[] args, String key) {
        // socket.io passes the event's JSON object as the first argument; optString gives an empty
        // string for a missing key instead of null.
        return ((JSONObject) args[0]).optString(key);
    }

    private static void broadcast(String action, String message) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(TiaPerpheralApp.appContext.getPackageName());
        if (message != null) {
            // Without a message no extra is added, so receivers read null for it.
            intent.putExtra("message", message);
        }
        // Posted to the main thread, so a screen that sends a call in onCreate is listening by
        // the time the answer goes out.
        new Handler(Looper.getMainLooper()).post(() -> TiaPerpheralApp.appContext.sendBroadcast(intent));
    }
}
