package com.britevan.ehr.WebRtcUtils;

import org.webrtc.PeerConnection;

import java.util.List;

/** The ICE servers, whether this side starts, and the signalling id and address (unused here). */
public class SignalingParameters {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean initiator;
    public final String clientId;
    public final String wssUrl;

    public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId, String wssUrl) {
        this.iceServers = iceServers;
        this.initiator = initiator;
        this.clientId = clientId;
        this.wssUrl = wssUrl;
    }
}
