/*
 * Wraps one call's PeerConnection: creating it, making offers and answers, applying remote
 * descriptions and candidates, switching audio and video tracks and sending periodic stats. Each
 * operation is queued on a single-thread executor, so they run in call order, and the events are
 * called from that thread. createPeerConnectionFactory must run before createPeerConnection; other
 * operations go through whenOpen, which skips them while no connection exists. Because the queue
 * keeps order, an operation called right after createPeerConnection still finds the connection.
 * close ends the connection, reports it, and shuts the executor so later submissions are dropped.
 */
package com.britevan.ehr.WebRtcUtils;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** One call's peer connection. Its work runs in order on one thread, which also calls the events. */
public class PeerConnectionClient {
    /**
     * The one thread that orders all work and calls every event.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Decides whether offers include video and whether video may be added later.
     */
    private final boolean videoCallEnabled;
    private final PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoCapturer videoCapturer;
    /**
     * Kept so the repeating stats task can be cancelled or replaced.
     */
    private ScheduledFuture<?> stats;

    /** True while this side offers again, having added video. */
    public boolean isIceRestart;

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;

        /** AppRTC's 23 parameters; only the first is used. */
        public PeerConnectionParameters(boolean videoCallEnabled, Object... rest) {
            // The other parameters are ignored.
            this.videoCallEnabled = videoCallEnabled;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed(boolean remoteHangUp);

        void onIceFailed();

        void onIceChecking();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        /** Video is turned on without local video: a camera, or null. */
        VideoCapturer onReNegotiation();

        /** A remote offer is set: create the answer. */
        void onRemoteDescription(SessionDescription sdp);

        int getRemoteRenderHeight();
    }

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters parameters,
            PeerConnectionEvents events) {
        videoCallEnabled = parameters.videoCallEnabled;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // The options are not used.
        factory = new PeerConnectionFactory();
    }

    /** The sinks get no frames from the stand-in library. */
    public void createPeerConnection(VideoSink localRender, List<VideoSink> remoteSinks,
            VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
        execute(() -> {
            // ICE state changes are queued again through whenOpen, so they arrive in order with
            // other work and stop after close; states not listed raise no event.
            peerConnection = factory.createPeerConnection(signalingParameters.iceServers, state -> whenOpen(() -> {
                switch (state) {
                    case CHECKING -> events.onIceChecking();
                    case CONNECTED -> events.onIceConnected();
                    case DISCONNECTED -> events.onIceDisconnected();
                    case FAILED -> events.onIceFailed();
                }
            }));
            // Audio is always added; video only when a capturer is given.
            peerConnection.addTrack("audio");
            // Stored so setVideoEnabled knows whether a video track exists.
            this.videoCapturer = videoCapturer;
            if (videoCapturer != null) {
                peerConnection.addTrack("video");
            }
        });
    }

    public void createOffer() {
        whenOpen(() -> setLocalDescription(peerConnection.createOffer(videoCallEnabled)));
    }

    public void createAnswer() {
        whenOpen(() -> setLocalDescription(peerConnection.createAnswer()));
    }

    public void setRemoteDescription(SessionDescription sdp) {
        whenOpen(() -> {
            peerConnection.setRemoteDescription(sdp);
            // A remote offer asks the owner to call createAnswer; an answer completes a
            // renegotiation, so isIceRestart is cleared.
            if (sdp.type == SessionDescription.Type.OFFER) {
                events.onRemoteDescription(sdp);
            } else {
                isIceRestart = false;
            }
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        whenOpen(() -> peerConnection.addIceCandidate(candidate));
    }

    /** Turned on in a call without video, it asks for a camera, adds video and offers again. */
    public void setVideoEnabled(boolean enable) {
        whenOpen(() -> {
            // With a camera the track is only switched on or off. Without one, only turning video
            // on in a video-enabled call asks for a camera; for example a returned camera adds the
            // track, sets isIceRestart and sends a new offer, while null changes nothing.
            if (videoCapturer != null) {
                peerConnection.setEnabled("video", enable);
            } else if (enable && videoCallEnabled && (videoCapturer = events.onReNegotiation()) != null) {
                peerConnection.addTrack("video");
                isIceRestart = true;
                setLocalDescription(peerConnection.createOffer(true));
            }
        });
    }

    public void addRemoveAudioTrack(boolean enable) {
        whenOpen(() -> peerConnection.setEnabled("audio", enable));
    }

    public void switchCamera() {
        whenOpen(() -> {
            if (videoCapturer != null) {
                videoCapturer.switchCamera();
            }
        });
    }

    /** The stand-in library's camera has no format. */
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    /** No video is sent until it is turned on again. */
    public void stopVideoSource() {
        // Without a camera this does nothing, since turning off never asks for one.
        setVideoEnabled(false);
    }

    /** Video is sent again after stopVideoSource. */
    public void startVideoSource() {
        // Only re-enables an existing track; it does not renegotiate.
        whenOpen(() -> peerConnection.setEnabled("video", true));
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any running task is cancelled first, so at most one stats task exists; cancel(false)
        // lets a report in progress finish.
        if (stats != null) {
            stats.cancel(false);
        }
        if (enable) {
            // The first report comes at once, then every periodMs, which must be positive; reports
            // stop when the connection is gone.
            stats = executor.scheduleAtFixedRate(() -> whenOpen(() -> events.onPeerConnectionStatsReady(peerConnection.getStats())),
                    0, periodMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The executor's shutdown ends the stats. */
    public void close(boolean remoteHangUp) {
        execute(() -> {
            if (peerConnection != null) {
                peerConnection.close();
                // Nulled so operations still queued before shutdown are skipped by whenOpen.
                peerConnection = null;
            }
            events.onPeerConnectionClosed(remoteHangUp);
            // Shutdown comes last, after the event, and tasks already queued still run against the
            // null connection.
            executor.shutdown();
        });
    }

    private void setLocalDescription(SessionDescription sdp) {
        // The connection may return one candidate, passed on after the description so the peer
        // receives the description first.
        IceCandidate candidate = peerConnection.setLocalDescription(sdp);
        events.onLocalDescription(sdp);
        if (candidate != null) {
            events.onIceCandidate(candidate);
        }
    }

    /** Work after close() is dropped. */
    private void execute(Runnable task) {
        // A failing task is reported as onPeerConnectionError on the executor thread instead of
        // killing it.
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    events.onPeerConnectionError(e.toString());
                }
            });
        } catch (RuntimeException closed) {
        }
    }

    private void whenOpen(Runnable task) {
        execute(() -> {
            // Checked when the task runs, not when it is submitted.
            if (peerConnection != null) {
                task.run();
            }
        });
    }
}
