package com.britevan.ehr.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britevan.ehr.R;
import com.britevan.ehr.activities.MeetingActivity;

import org.webrtc.RendererCommon;

import java.util.Locale;

/**
 * The call's controls over the video: hang up, camera, video, microphone, speaker, scaling,
 * capture quality and intervention, and the call timer. The activity it is attached to listens.
 */
public class CallFragment extends Fragment {

    public interface OnCallEvents {
        void onCallHangUp();

        void onCameraSwitch();

        void onEnableVideo(boolean enable);

        void onEnableAudio(boolean enable);

        void onSpeakerAudio(boolean enable);

        void onInterVentionCall();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);

        /** The screen is going away while its call is still up: release it without a hang-up. */
        void onReleaseVideo();
    }

    private OnCallEvents callEvents;
    private View controls;
    private TextView timerText;
    private long callStartedAt;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - callStartedAt) / 1000;
            timerText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callEvents = (OnCallEvents) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controls = inflater.inflate(R.layout.fragment_call, container, false);
        timerText = controls.findViewById(R.id.text_call_timer);
        controls.findViewById(R.id.btn_hang_up).setOnClickListener(v -> callEvents.onCallHangUp());
        controls.findViewById(R.id.btn_switch_camera).setOnClickListener(v -> callEvents.onCameraSwitch());
        controls.findViewById(R.id.btn_intervention).setOnClickListener(v -> callEvents.onInterVentionCall());
        toggle(R.id.btn_video, (button, on) -> callEvents.onEnableVideo(on));
        toggle(R.id.btn_mic, (button, on) -> callEvents.onEnableAudio(on));
        toggle(R.id.btn_speaker, (button, on) -> callEvents.onSpeakerAudio(on));
        toggle(R.id.btn_scaling, (button, fill) -> callEvents.onVideoScalingSwitch(
                fill ? RendererCommon.ScalingType.SCALE_ASPECT_FILL : RendererCommon.ScalingType.SCALE_ASPECT_FIT));
        toggle(R.id.btn_quality, (button, hd) -> {
            if (hd) {
                callEvents.onCaptureFormatChange(1280, 720, 30);
            } else {
                callEvents.onCaptureFormatChange(640, 360, 15);
            }
        });
        return controls;
    }

    /** A toggle's text says its state (from the layout); its colour is green when on, red when off. */
    private void toggle(int id, CompoundButton.OnCheckedChangeListener action) {
        CompoundButton button = controls.findViewById(id);
        paint(button, button.isChecked());
        button.setOnCheckedChangeListener((view, on) -> {
            paint(view, on);
            action.onCheckedChanged(view, on);
        });
    }

    private void paint(CompoundButton button, boolean on) {
        button.setTextColor(ContextCompat.getColor(button.getContext(), on ? R.color.green : R.color.red));
    }

    /** Shows the timer and starts it from the call's start; the same call keeps counting on. */
    public void updateTimer() {
        if (timerText == null) {
            return;
        }
        if (callStartedAt == 0) {
            callStartedAt = SystemClock.elapsedRealtime();
        }
        timerText.setVisibility(View.VISIBLE);
        timerHandler.removeCallbacks(tick);
        timerHandler.post(tick);
    }

    /** Stops the timer; it keeps showing the call's length. */
    public void removeTimer() {
        timerHandler.removeCallbacks(tick);
    }

    /** The controls take the connected colour. */
    public void updateBg() {
        if (controls != null) {
            controls.setBackgroundColor(ContextCompat.getColor(controls.getContext(), R.color.teal));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeTimer();
    }

    /**
     * A call screen that finishes without having disconnected (its client still set, e.g. after
     * the permissions were refused) releases the call here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null && getActivity().isFinishing() && MeetingActivity.peerConnectionClient != null) {
            callEvents.onReleaseVideo();
        }
    }
}
