// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

import java.util.HashSet;
import java.util.Set;

/**
 * Its SDP has an m= line for audio, and for video when asked; once both descriptions and a remote
 * candidate are there, ICE goes CHECKING then CONNECTED. The observer is called on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState { CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState state);
    }

    private final Observer observer;
    private final Set<String> tracks = new HashSet<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private IceConnectionState state;
    private int version;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** A local "audio" or "video" track: sent, not only received. */
    public void addTrack(String kind) {
        tracks.add(kind);
    }

    /** The stand-in sends nothing, so there is nothing to mute. */
    public void setEnabled(String kind, boolean enabled) {
    }

    public SessionDescription createOffer(boolean video) {
        return sdp(SessionDescription.Type.OFFER, video || tracks.contains("video"));
    }

    /** Answers the media of the remote offer. */
    public SessionDescription createAnswer() {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            throw new IllegalStateException("No remote offer to answer");
        }
        return sdp(SessionDescription.Type.ANSWER, remote.description.contains("m=video"));
    }

    /** The first one hands out the host candidate. */
    public IceCandidate setLocalDescription(SessionDescription sdp) {
        IceCandidate candidate = local == null ? new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host") : null;
        local = sdp;
        checkIce();
        return candidate;
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            throw new IllegalArgumentException("Invalid remote description");
        }
        remote = sdp;
        checkIce();
    }

    public void addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkIce();
    }

    public StatsReport[] getStats() {
        return new StatsReport[]{new StatsReport("ice-" + state, System.currentTimeMillis())};
    }

    public void close() {
        setState(IceConnectionState.CLOSED);
    }

    private void checkIce() {
        if (state == null && local != null && remote != null && remoteCandidate) {
            setState(IceConnectionState.CHECKING);
            setState(IceConnectionState.CONNECTED);
        }
    }

    private void setState(IceConnectionState newState) {
        state = newState;
        observer.onIceConnectionChange(newState);
    }

    private SessionDescription sdp(SessionDescription.Type type, boolean video) {
        return new SessionDescription(type, "v=0\r\no=- 1 " + ++version + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + media("audio", 111) + (video ? media("video", 96) : ""));
    }

    private String media(String kind, int payload) {
        return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + payload + "\r\na=" + (tracks.contains(kind) ? "sendrecv" : "recvonly") + "\r\n";
    }
}
