// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

import java.util.Arrays;

/** A camera of the device; it makes no frames. */
public class VideoCapturer {
    private final String[] cameras;
    private int camera;

    VideoCapturer(String[] cameras, String name) {
        this.cameras = cameras;
        camera = Arrays.asList(cameras).indexOf(name);
    }

    /** Moves to the device's next camera. */
    public void switchCamera() {
        camera = (camera + 1) % cameras.length;
        Logging.d("VideoCapturer", "camera " + cameras[camera]);
    }
}
