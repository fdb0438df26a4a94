// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
