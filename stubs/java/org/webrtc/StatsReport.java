// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** One statistics record of a peer connection. */
public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;

    public StatsReport(String id, String type, double timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "[id: " + id + ", type: " + type + ", timestamp: " + timestamp + "]";
    }
}
