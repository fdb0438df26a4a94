// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** A video frame. The stand-in carries no media, so none is ever made; only the type is used. */
public class VideoFrame {
}
