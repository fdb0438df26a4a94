// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** An audio or video track, local or remote; disabling it is how it is muted. */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String kind;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    /** The stand-in sends nothing either way, so there is nothing to mute. */
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
