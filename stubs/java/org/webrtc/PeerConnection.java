// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection without media or network. Its SDP has an m= line per track kind; once a local
 * description is set it hands out one host candidate (a new one after an ICE restart); once both
 * descriptions are set and a remote candidate has come, ICE goes CHECKING then CONNECTED; close()
 * reports CLOSED. Every callback runs at once on the calling thread.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onRenegotiationNeeded();
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    private final Observer observer;
    private final List<String> localKinds = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final long sessionId = System.nanoTime();
    private int version;
    private String ufrag = newUfrag();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private boolean remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localKinds.add(track.kind());
        observer.onRenegotiationNeeded();
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /** Offers the local tracks' kinds, and the kinds that OfferToReceiveAudio/Video ask for. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (wants(constraints, "IceRestart")) {
            ufrag = newUfrag();
        }
        List<String> kinds = new ArrayList<>(localKinds);
        for (String kind : new String[]{"audio", "video"}) {
            if (!kinds.contains(kind) && wants(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo")) {
                kinds.add(kind);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
    }

    /** Answers the kinds of the remote offer. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds(remoteDescription))));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (localCandidate == null || !localCandidate.sdp.endsWith(ufrag)) {
            IceCandidate old = localCandidate;
            localCandidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + nextPort.getAndIncrement() + " typ host ufrag " + ufrag);
            if (old != null) {
                observer.onIceCandidatesRemoved(new IceCandidate[]{old});
            }
            observer.onIceCandidate(localCandidate);
        }
        checkIce();
    }

    /** Refuses text that is not SDP; each m= line of it gives a remote track. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Invalid remote description");
            return;
        }
        remoteDescription = sdp;
        receivers.clear();
        for (String kind : kinds(sdp)) {
            receivers.add(new RtpReceiver(kind.equals("video") ? new VideoTrack() : new AudioTrack()));
        }
        sdpObserver.onSetSuccess();
        checkIce();
    }

    /** Accepted once a remote description is set, unless malformed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        remoteCandidate = true;
        checkIce();
        return true;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (state == IceConnectionState.CLOSED) {
            return false;
        }
        statsObserver.onComplete(new StatsReport[]{new StatsReport("Conn-audio-1-0", "googCandidatePair", System.currentTimeMillis())});
        return true;
    }

    public void close() {
        if (state != IceConnectionState.CLOSED) {
            setState(IceConnectionState.CLOSED);
        }
    }

    private void checkIce() {
        if (state == IceConnectionState.NEW && localDescription != null && remoteDescription != null && remoteCandidate) {
            setState(IceConnectionState.CHECKING);
            setState(IceConnectionState.CONNECTED);
        }
    }

    private void setState(IceConnectionState newState) {
        state = newState;
        observer.onIceConnectionChange(newState);
    }

    private static String newUfrag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key) && pair.getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    private static List<String> kinds(SessionDescription sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2).split(" ")[0]);
            }
        }
        return kinds;
    }

    private String sdp(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < kinds.size(); mid++) {
            boolean video = kinds.get(mid).equals("video");
            sdp.append("m=").append(kinds.get(mid)).append(video ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=ice-ufrag:").append(ufrag)
                    .append(localKinds.contains(kinds.get(mid)) ? "\r\na=sendrecv" : "\r\na=recvonly")
                    .append(video ? "\r\na=rtpmap:96 VP8/90000\r\n" : "\r\na=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.toString();
    }
}
