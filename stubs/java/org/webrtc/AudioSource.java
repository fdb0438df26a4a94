// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** The microphone's input as a track source. */
public class AudioSource {
    public void dispose() {
    }
}
