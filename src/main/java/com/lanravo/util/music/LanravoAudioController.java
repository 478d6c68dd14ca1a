package com.lanravo.util.music;

import android.app.Activity;
import android.content.Context;

import java.util.Objects;

/**
 * Process-wide owner of the SDK's background music and win sound: which clips play and at what
 * volumes, through one {@link AudioEngine}. The host chooses the music through LanravoAudio.
 */
public class LanravoAudioController {
    private static final float DEFAULT_VOLUME = 1.0f;

    /**
     * The chosen sounds are static so the host can set them before any screen creates the
     * controller.
     */
    private static LanravoAudioController sInstance;
    private static String sBackgroundMusicAsset;
    private static int sBackgroundMusicResId;
    private static int sSFXResId;

    private final AudioEngine mAudioEngine = new AudioEngine();
    private float mMusicVolume = DEFAULT_VOLUME;
    private float mSFXVolume = DEFAULT_VOLUME;
    // The screen whose start began the music now playing: only its stop and destroy end it.
    private Activity mMusicOwner;

    private LanravoAudioController() {
    }

    /**
     * The SDK's screens create the controller; afterwards any context, even null, returns it. A
     * null context before that throws NullPointerException, which LanravoAudio reads as a call
     * from outside the SDK's lifecycle.
     */
    public static synchronized LanravoAudioController getInstance(Context context) {
        if (sInstance == null) {
            Objects.requireNonNull(context, "LanravoAudioController needs a context to be created");
            sInstance = new LanravoAudioController();
        }
        return sInstance;
    }

    /**
     * Read at each playSFXSound; 0 turns the sound off.
     */
    public static void setSFXSound(int rawResId) {
        sSFXResId = rawResId;
    }

    /**
     * @param assetName the music file in the app's assets; without one no music plays
     */
    public static void setLanravoBackgroundMusic(String assetName) {
        // Read when the music next starts; music already playing keeps its clip.
        sBackgroundMusicAsset = assetName;
    }

    /**
     * @param rawResId the raw resource played when the assets file cannot be loaded
     */
    public static void setLanravoBackgroundMusic(int rawResId) {
        sBackgroundMusicResId = rawResId;
    }

    public void playLanravoBackgroundMusic(Activity activity) {
        // The latest screen to start the music takes ownership, so stop and destroy calls from
        // earlier screens are then ignored.
        mMusicOwner = activity;
        mAudioEngine.playLanravoBackgroundMusic(activity, sBackgroundMusicAsset, sBackgroundMusicResId);
    }

    public void stopLanravoBackgroundMusic(Activity activity) {
        // Compared by identity, so a new instance of the same screen cannot stop music started by
        // the old one.
        if (activity == mMusicOwner) {
            mAudioEngine.stopLanravoBackgroundMusic();
        }
    }

    public void destroyLanravoBackgroundMusic(Activity activity) {
        if (activity == mMusicOwner) {
            mMusicOwner = null;
            mAudioEngine.destroyLanravoBackgroundMusic();
        }
    }

    public void playSFXSound(Context context) {
        // 0 is never a valid resource id, so it means no sound has been chosen.
        if (sSFXResId != 0) {
            mAudioEngine.playSFXSound(context, sSFXResId);
        }
    }

    /**
     * Takes effect the next time the music starts; {@link #updateLanravoMusicVolume} also changes
     * the music playing now.
     */
    public void setLanravoMusicVolume(float volume) {
        mMusicVolume = volume;
    }

    /**
     * Only stores the value; updateSFXVolume also passes it to the engine.
     */
    public void setSFXVolume(float volume) {
        mSFXVolume = volume;
    }

    public float getLanravoMusicVolume() {
        return mMusicVolume;
    }

    public float getSFXVolume() {
        return mSFXVolume;
    }

    public void updateLanravoMusicVolume(float volume) {
        mMusicVolume = volume;
        mAudioEngine.updateLanravoMusicVolume(volume);
    }

    public void updateSFXVolume(float volume) {
        mSFXVolume = volume;
        mAudioEngine.updateSFXVolume(volume);
    }
}
