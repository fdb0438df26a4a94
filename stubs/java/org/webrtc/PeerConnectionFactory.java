// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
    }

    /** The ICE servers go unused: the stand-in reaches no network. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
