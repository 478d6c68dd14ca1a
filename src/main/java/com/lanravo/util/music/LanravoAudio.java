/*
 * Exposes music and SFX volume and background-music selection through static methods that forward
 * to LanravoAudioController. Each volume call builds a throwaway instance with createLanravoAudio
 * and runs an instance method that passes mContext to LanravoAudioController.getInstance. The
 * getters answer 0.5f when that path fails, and the setters drop the value. The two
 * setLanravoBackgroundMusic overloads skip the instance and call the controller's static methods
 * directly.
 */
package com.lanravo.util.music;

import android.content.Context;

import com.lanravo.util.ContraUtils;

import javax.inject.Inject;

/**
 * Static facade over LanravoAudioController. Nothing injects mContext, so it stays null: the
 * controller then answers once the SDK's screens have created it, and before that these calls
 * fall back to defaults.
 */
public class LanravoAudio {
    private static final String LOG_TAG = "LanravoAudio";
    private static final String LOG_JAVA_FILE = "LanravoAudio.java ";

    /**
     * The only per-instance state; it is handed unchanged to LanravoAudioController.getInstance in
     * all four volume methods.
     */
    @Inject
    Context mContext;

    public static float getLanravoMusicVolume() {
        // A new instance is created per call; its mContext is null, which reaches the
        // controller's existing instance.
        float volume = createLanravoAudio().getLanravoMusicVolumeWithContext();
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "getLanravoMusicVolume with volume " + volume);
        return volume;
    }

    /**
     * Starts from 0.5f so a failed lookup still yields a usable volume. Because the return sits in
     * finally, the method returns returnValue even when the controller call throws something other
     * than NullPointerException, so 0.5f comes back in that case too.
     */
    private float getLanravoMusicVolumeWithContext() {
        float returnValue = 0.5f;
        try {
            returnValue = LanravoAudioController.getInstance(mContext).getLanravoMusicVolume();
        } catch (NullPointerException e) {
            ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "attempt to call getLanravoMusicVolumeWithContext outside of Lanravo lifecycle");
        } finally {
            return returnValue;
        }
    }

    public static void setLanravoMusicVolume(float volume) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "setLanravoMusicVolume with volume " + volume);
        createLanravoAudio().setLanravoMusicVolumeWithContext(volume);
    }

    /**
     * Only NullPointerException is caught here; with no finally return, any other exception from
     * the controller reaches the static caller.
     */
    private void setLanravoMusicVolumeWithContext(float volume) {
        try {
            LanravoAudioController.getInstance(mContext).setLanravoMusicVolume(volume);
        } catch (NullPointerException e) {
            ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "attempt to call setLanravoMusicVolumeWithContext outside of Lanravo lifecycle");
        }
    }

    public static float getSFXVolume() {
        float volume = createLanravoAudio().getSFXVolumeWithContext();
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "getSFXVolume with volume " + volume);
        return volume;
    }

    /**
     * Same shape as getLanravoMusicVolumeWithContext, with the same 0.5f result on any failure.
     */
    private float getSFXVolumeWithContext() {
        float returnValue = 0.5f;
        try {
            returnValue = LanravoAudioController.getInstance(mContext).getSFXVolume();
        } catch (NullPointerException e) {
            ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "attempt to call getSFXVolumeWithContext outside of Lanravo lifecycle");
        } finally {
            return returnValue;
        }
    }

    public static void setSFXVolume(float volume) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "setSFXVolume with volume " + volume);
        createLanravoAudio().setSFXVolumeWithContext(volume);
    }

    private void setSFXVolumeWithContext(float volume) {
        try {
            LanravoAudioController.getInstance(mContext).setSFXVolume(volume);
        } catch (NullPointerException e) {
            ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "attempt to call setSFXVolumeWithContext outside of Lanravo lifecycle");
        }
    }

    /**
     * No instance or context is involved, so this forward has no NullPointerException guard.
     */
    public static void setLanravoBackgroundMusic(String name) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "setLanravoBackgroundMusic with name: " + name);
        LanravoAudioController.setLanravoBackgroundMusic(name);
    }

    public static void setLanravoBackgroundMusic(int resource) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "setLanravoBackgroundMusic with resource ID: " + resource);
        LanravoAudioController.setLanravoBackgroundMusic(resource);
    }

    /**
     * A fresh object per call, so no state carries over between static calls.
     */
    private static LanravoAudio createLanravoAudio() {
        return new LanravoAudio();
    }
}
