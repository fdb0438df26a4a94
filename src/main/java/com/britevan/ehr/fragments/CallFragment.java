/*
 * Builds the in-call control bar and a call timer that updates once a second, and reports button
 * taps to the host activity. Each toggle handler passes the negation of isChecked to its event.
 * The timer runs on a main-looper Handler. updateTimer fixes the start time on its first call and
 * posts the tick runnable. The runnable re-posts itself every second until removeTimer or
 * onDestroyView removes it.
 */
package com.britevan.ehr.fragments;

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

import org.webrtc.RendererCommon;

import java.util.Locale;

/** The call's controls and timer; the activity listens. A checked toggle has turned its device off. */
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

        void onReleaseVideo();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View controls;
    private TextView timer;
    private long startedAt;
    /**
     * Elapsed time comes from elapsedRealtime, which does not jump when the wall clock is changed.
     * For example, 125 s shows 02:05. Minutes have no cap, so 6000 s shows 100:00.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
            timer.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Re-posting keeps the loop alive, and only removeCallbacks stops it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement OnCallEvents, or this cast throws ClassCastException.
        OnCallEvents events = (OnCallEvents) requireActivity();
        controls = inflater.inflate(R.layout.fragment_call, container, false);
        timer = controls.findViewById(R.id.text_call_timer);
        controls.findViewById(R.id.btn_hang_up).setOnClickListener(v -> events.onCallHangUp());
        controls.findViewById(R.id.btn_switch_camera).setOnClickListener(v -> events.onCameraSwitch());
        toggle(R.id.btn_video).setOnCheckedChangeListener((v, off) -> events.onEnableVideo(!off));
        toggle(R.id.btn_mic).setOnCheckedChangeListener((v, off) -> events.onEnableAudio(!off));
        toggle(R.id.btn_speaker).setOnCheckedChangeListener((v, off) -> events.onSpeakerAudio(!off));
        return controls;
    }

    private CompoundButton toggle(int id) {
        return controls.findViewById(id);
    }

    /** Shows the timer counting from the call's start. */
    public void updateTimer() {
        // startedAt stays 0 until the first call, so later calls keep counting from that first
        // start instead of restarting at 00:00.
        if (startedAt == 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
        // timer is assigned in onCreateView, so this method is for use only after the view exists.
        timer.setVisibility(View.VISIBLE);
        // Removing before posting keeps a single tick loop when updateTimer is called again.
        // Without it, each call would add another loop writing the same text.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Stops the ticks but keeps startedAt and the last shown text, so a later updateTimer
     * continues from the original start.
     */
    public void removeTimer() {
        handler.removeCallbacks(tick);
    }

    public void updateBg() {
        controls.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.teal));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The posted tick writes to the timer view. Removing it here stops updates to a view that
        // the fragment has torn down.
        removeTimer();
    }
}
