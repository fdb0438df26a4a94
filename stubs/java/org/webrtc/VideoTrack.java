// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
        super(VIDEO_TRACK_KIND);
    }

    /** The sink would get the track's frames; the stand-in has none to give. */
    public void addSink(VideoSink sink) {
    }
}
