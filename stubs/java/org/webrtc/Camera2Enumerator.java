// Stand-in of the WebRTC Android library (org.webrtc), written from its callers MeetingActivity and
// WebRtcUtils: only the members they use, and no media.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;

/** The cameras of android.hardware.camera2; a device without any gives no names. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException | RuntimeException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return Arrays.asList(getDeviceNames()).contains(deviceName) ? new Capturer(deviceName) : null;
    }

    /** Knows its camera and logs what it is told; it opens no camera and makes no frames. */
    private class Capturer implements CameraVideoCapturer {
        private String camera;

        Capturer(String camera) {
            this.camera = camera;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logging.d("Camera2Capturer", "start camera " + camera + " at " + width + "x" + height + "@" + framerate);
        }

        @Override
        public void stopCapture() {
            Logging.d("Camera2Capturer", "stop camera " + camera);
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            Logging.d("Camera2Capturer", "camera " + camera + " now at " + width + "x" + height + "@" + framerate);
        }

        @Override
        public void dispose() {
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            if (names.length == 0) {
                return;
            }
            camera = names[(Arrays.asList(names).indexOf(camera) + 1) % names.length];
            Logging.d("Camera2Capturer", "switched to camera " + camera);
        }
    }
}
