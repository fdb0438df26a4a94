// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

public class StatsReport {
    public final String id;
    public final double timestamp;

    StatsReport(String id, double timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }
}
