// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

/** The shared EGL context of the renderers; the stand-in draws nothing, so it holds no EGL state. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
