package com.britevan.ehr.WebRtcUtils;

import org.webrtc.PeerConnection;

import java.util.List;

/**
 * What the peer connection is built with: the ICE servers, whether this side starts the call, and
 * the signalling client id and address (unused here: the socket connection does the signalling).
 */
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
