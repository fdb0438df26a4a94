// Stand-in of the WebRTC library (org.webrtc), written from its callers: no media, no network.
package org.webrtc;

/** The renderers' shared EGL context; the stand-in draws nothing, so there is none. */
public class EglBase {
    public interface Context {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return null;
    }

    public void release() {
    }
}
