package com.britevan.ehr.WebRtcUtils;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One call's peer connection with a local audio track and, when a camera exists, a local video
 * track. Every operation runs in order on a thread of its own, which also calls the events.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private VideoCapturer videoCapturer;
    private boolean capturerStopped;
    private VideoSink localRender;
    private List<VideoSink> remoteSinks;
    // Remote candidates wait here until the remote description is set.
    private List<IceCandidate> queuedCandidates;
    // True once an offer and its answer are applied; a track added after that renegotiates.
    private boolean negotiated;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean isError;
    private Timer statsTimer;

    /** True while this side offers again (video added during the call): the offer is sent on either side. */
    public boolean isIceRestart;

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        private final int videoWidth;
        private final int videoHeight;
        private final int videoFps;

        /**
         * AppRTC's parameters in its order; only the video ones are read (the codecs are the SDP's,
         * and MeetingActivity passes null for the data channel).
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                boolean useLegacyAudioDevice, Object dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }
    }

    public interface PeerConnectionEvents {
        /** The local offer or answer is set: send it. */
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

        /** Video is turned on in a call without local video: a camera, or null. */
        VideoCapturer onReNegotiation();

        /** A remote offer is set: create the answer. */
        void onRemoteDescription(SessionDescription sdp);

        /** The height of the remote video's view, 0 if none. */
        int getRemoteRenderHeight();
    }

    /** The WebRTC stand-in draws nothing, so neither context is kept. */
    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters parameters,
                                PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        execute(() -> factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory());
    }

    public void createPeerConnection(VideoSink localRender, List<VideoSink> remoteSinks,
                                     VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
        execute(() -> {
            if (factory == null || peerConnection != null) {
                reportError("Cannot create a peer connection now");
                return;
            }
            this.localRender = localRender;
            this.remoteSinks = remoteSinks;
            queuedCandidates = new ArrayList<>();
            peerConnection = factory.createPeerConnection(signalingParameters.iceServers, new PCObserver());
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
            audioTrack.setEnabled(audioEnabled);
            peerConnection.addTrack(audioTrack, Collections.singletonList("ARDAMS"));
            if (parameters.videoCallEnabled && videoCapturer != null) {
                addVideoTrack(videoCapturer);
            }
        });
    }

    public void createOffer() {
        whenOpen(() -> peerConnection.createOffer(new SdpHandler(null), constraints(isIceRestart)));
    }

    public void createAnswer() {
        whenOpen(() -> peerConnection.createAnswer(new SdpHandler(null), constraints(false)));
    }

    public void setRemoteDescription(SessionDescription sdp) {
        whenOpen(() -> peerConnection.setRemoteDescription(new SdpHandler(sdp), sdp));
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        whenOpen(() -> {
            if (queuedCandidates != null) {
                queuedCandidates.add(candidate);
            } else if (!peerConnection.addIceCandidate(candidate)) {
                Log.w(TAG, "Remote candidate refused: " + candidate);
            }
        });
    }

    /** Remembered for the tracks to come too, as is the microphone's state. */
    public void setVideoEnabled(boolean enable) {
        execute(() -> {
            videoEnabled = enable;
            if (videoTrack != null) {
                videoTrack.setEnabled(enable);
                if (enable && capturerStopped) {
                    startCapture();
                }
            } else if (enable && parameters.videoCallEnabled && peerConnection != null) {
                VideoCapturer capturer = events.onReNegotiation();
                if (capturer != null) {
                    addVideoTrack(capturer);
                }
            }
        });
    }

    public void addRemoveAudioTrack(boolean enable) {
        execute(() -> {
            audioEnabled = enable;
            if (audioTrack != null) {
                audioTrack.setEnabled(enable);
            }
        });
    }

    public void switchCamera() {
        whenOpen(() -> {
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        whenOpen(() -> {
            if (videoCapturer != null && !capturerStopped) {
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    public void stopVideoSource() {
        whenOpen(this::stopCapture);
    }

    /** While enabled, onPeerConnectionStatsReady comes every periodMs. */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer("PeerConnectionStats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    whenOpen(() -> {
                        if (!peerConnection.getStats(events::onPeerConnectionStatsReady, null)) {
                            reportError("getStats() returned false");
                        }
                    });
                }
            }, 0, periodMs);
        }
    }

    /** Releases the connection, the camera and the sources, then reports onPeerConnectionClosed. */
    public void close(boolean remoteHangUp) {
        enableStatsEvents(false, 0);
        execute(() -> {
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }
            if (videoCapturer != null) {
                stopCapture();
                videoCapturer.dispose();
                videoSource.dispose();
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (factory != null) {
                factory.dispose();
            }
            events.onPeerConnectionClosed(remoteHangUp);
            executor.shutdown();
        });
    }

    /** Work that comes after close() is dropped. */
    private void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Peer connection closed, task dropped");
        }
    }

    private void whenOpen(Runnable task) {
        execute(() -> {
            if (peerConnection != null && !isError) {
                task.run();
            }
        });
    }

    private void addVideoTrack(VideoCapturer capturer) {
        videoCapturer = capturer;
        videoSource = factory.createVideoSource(false);
        startCapture();
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        videoTrack.setEnabled(videoEnabled);
        videoTrack.addSink(localRender);
        peerConnection.addTrack(videoTrack, Collections.singletonList("ARDAMS"));
    }

    /** Unless the parameters say, HD at 30 fps, or as tall as the remote video's view if smaller. */
    private void startCapture() {
        int remoteHeight = events.getRemoteRenderHeight();
        int height = parameters.videoHeight > 0 ? parameters.videoHeight : remoteHeight > 0 ? Math.min(720, remoteHeight) : 720;
        videoCapturer.startCapture(parameters.videoWidth > 0 ? parameters.videoWidth : height * 16 / 9, height,
                parameters.videoFps > 0 ? parameters.videoFps : 30);
        capturerStopped = false;
    }

    private void stopCapture() {
        if (videoCapturer != null && !capturerStopped) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capturerStopped = true;
        }
    }

    private MediaConstraints constraints(boolean iceRestart) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(parameters.videoCallEnabled)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", String.valueOf(iceRestart)));
        return constraints;
    }

    private void reportError(String description) {
        Log.e(TAG, "Peer connection error: " + description);
        if (!isError) {
            isError = true;
            events.onPeerConnectionError(description);
        }
    }

    /** Follows one description: the remote one being set, or (null) the local one being created, then set. */
    private class SdpHandler implements SdpObserver {
        private final SessionDescription remoteSdp;
        private SessionDescription localSdp;

        SdpHandler(SessionDescription remoteSdp) {
            this.remoteSdp = remoteSdp;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            localSdp = sdp;
            whenOpen(() -> peerConnection.setLocalDescription(this, sdp));
        }

        @Override
        public void onSetSuccess() {
            whenOpen(() -> {
                if (remoteSdp == null) {
                    negotiated |= localSdp.type == SessionDescription.Type.ANSWER;
                    events.onLocalDescription(localSdp);
                    return;
                }
                if (queuedCandidates != null) {
                    for (IceCandidate candidate : queuedCandidates) {
                        peerConnection.addIceCandidate(candidate);
                    }
                    queuedCandidates = null;
                }
                for (RtpReceiver receiver : peerConnection.getReceivers()) {
                    if (receiver.track() instanceof VideoTrack) {
                        for (VideoSink sink : remoteSinks) {
                            ((VideoTrack) receiver.track()).addSink(sink);
                        }
                    }
                }
                if (remoteSdp.type == SessionDescription.Type.OFFER) {
                    events.onRemoteDescription(remoteSdp);
                } else {
                    negotiated = true;
                    isIceRestart = false;
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            execute(() -> reportError("createSDP error: " + error));
        }

        @Override
        public void onSetFailure(String error) {
            execute(() -> reportError("setSDP error: " + error));
        }
    }

    /** Passes the connection's events on, unless it has been closed since. */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            whenOpen(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            whenOpen(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "IceConnectionState: " + state);
            whenOpen(() -> {
                if (state == PeerConnection.IceConnectionState.CHECKING) {
                    events.onIceChecking();
                } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    events.onIceFailed();
                }
            });
        }

        /** A track added after the call was set up needs a new offer. */
        @Override
        public void onRenegotiationNeeded() {
            whenOpen(() -> {
                if (negotiated) {
                    negotiated = false;
                    isIceRestart = true;
                    peerConnection.createOffer(new SdpHandler(null), constraints(true));
                }
            });
        }
    }
}
