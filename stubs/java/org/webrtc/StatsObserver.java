// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
