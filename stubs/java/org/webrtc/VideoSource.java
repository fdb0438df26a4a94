// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** The camera's frames as a track source. */
public class VideoSource {
    public void dispose() {
    }
}
