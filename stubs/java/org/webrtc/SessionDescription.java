// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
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
