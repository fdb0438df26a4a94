// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events (opened, closed, errors); the callers pass null. */
    interface CameraEventsHandler {
    }

    /** Told when a switch is done or failed; the callers pass null. */
    interface CameraSwitchHandler {
    }

    /** Moves to the next camera of the enumerator, if there is another. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
