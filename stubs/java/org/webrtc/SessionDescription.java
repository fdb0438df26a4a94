// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
