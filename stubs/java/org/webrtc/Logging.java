// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

public class Logging {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
