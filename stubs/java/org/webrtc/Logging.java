// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
