/*
 * Puts the phone into communication mode for a call and routes its audio to the speakerphone or
 * the earpiece, reporting each choice to one listener. The chosen device is remembered while
 * stopped and applied by start; setDefaultAudioDevice only touches the hardware between start and
 * stop.
 */
package com.britevan.ehr.WebRtcUtils;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/** Routes the call's audio to the speakerphone or the earpiece while started. */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents events;
    /**
     * Speakerphone until another device is chosen.
     */
    private AudioDevice device = AudioDevice.SPEAKER_PHONE;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        events = audioManagerEvents;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setDefaultAudioDevice(device);
    }

    public void stop() {
        events = null;
        // Speaker off and normal mode restore the phone's audio after the call.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        this.device = device;
        if (events != null) {
            audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            // Both devices are always reported as available; nothing is detected.
            events.onAudioDeviceChanged(device, EnumSet.allOf(AudioDevice.class));
        }
    }
}
