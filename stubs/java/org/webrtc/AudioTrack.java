// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super(AUDIO_TRACK_KIND);
    }
}
