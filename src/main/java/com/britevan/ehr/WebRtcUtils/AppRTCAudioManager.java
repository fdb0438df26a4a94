package com.britevan.ehr.WebRtcUtils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes the call's audio with android.media.AudioManager: communication mode and audio focus
 * while started, the speakerphone or the earpiece as chosen, and the phone's earlier audio state
 * back on stop.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> Log.d(TAG, "Audio focus change " + focusChange);
    private AudioManagerEvents events;
    private boolean running;
    // A video call is heard on the speakerphone unless the user picks the earpiece.
    private AudioDevice selectedDevice = AudioDevice.SPEAKER_PHONE;
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    /** Starting again while started only replaces the listener. */
    public void start(AudioManagerEvents audioManagerEvents) {
        events = audioManagerEvents;
        if (running) {
            return;
        }
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        selectDevice();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        events = null;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        selectedDevice = device;
        if (running) {
            selectDevice();
        }
    }

    private void selectDevice() {
        audioManager.setSpeakerphoneOn(selectedDevice == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selectedDevice, EnumSet.allOf(AudioDevice.class));
        }
    }
}
