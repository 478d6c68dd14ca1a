package com.lanravo.util.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.lanravo.util.ContraUtils;

import java.io.IOException;

/**
 * Encapsulates all logic for creating and controlling {@link MediaPlayer MediaPlayer}(s).
 */
public class AudioEngine {
    private static final String LOG_TAG = "LanravoAudio";
    private static final String LOG_JAVA_FILE = "AudioEngine.java: ";

    /**
     * sfxMusicPlayer holds the latest SFX clip until it completes, so its volume can still change.
     */
    private MediaPlayer backgroundMusicPlayer, sfxMusicPlayer;
    /**
     * Set when music is paused or destroyed; nothing in this class reads it back, so playback
     * after destroy restarts from the beginning.
     */
    private int resetTime = 0;

    /**
     * Starts playing the SFX for the given resource ID.
     *
     * @param resourceId The raw resource ID of the sound to play.
     */
    protected void playSFXSound(final Context context, final int resourceId) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "playSFXSound: Playing SFX sound.");

        float sfxVolume = LanravoAudioController.getInstance(context).getSFXVolume();

        // The player releases itself once playback completes
        sfxMusicPlayer = MediaPlayer.create(context, resourceId);
        // MediaPlayer.create returns null when the resource cannot be prepared, so this line
        // throws for a missing or unplayable resource.
        sfxMusicPlayer.setVolume(sfxVolume, sfxVolume);
        sfxMusicPlayer.start();
        // The listener is set after start(), so a clip short enough to finish before this line may
        // never be released.
        sfxMusicPlayer.setOnCompletionListener(player -> {
            player.release();
            // A later clip may have replaced this one in the field; only this clip's own entry is
            // cleared, so a released player is never touched.
            if (sfxMusicPlayer == player) sfxMusicPlayer = null;
        });

    }

    /**
     * Starts playing the background music for the given assets file. If no {@link MediaPlayer} exists yet, it is created
     * from the assets file, falling back to the given resource ID if that fails.
     *
     * @param context          The current context.
     * @param newMusicFileName The name of an assets file.
     * @param resID            The raw resource ID used if the assets file cannot be loaded.
     */
    protected void playLanravoBackgroundMusic(final Context context,
                                             final String newMusicFileName,
                                             final int resID) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "playLanravoBackgroundMusic: newMusicFileName and resID fields are: "
                + newMusicFileName + " and " + resID + ".");
        // Both a file name and API 24 or later are required; the assets path uses
        // setDataSource(AssetFileDescriptor), which exists only from API 24. When either is
        // missing, resID is never tried.
        if (newMusicFileName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // An existing player is reused as is, so a different newMusicFileName has no effect
            // until destroyLanravoBackgroundMusic clears it.
            if (backgroundMusicPlayer != null) {
                // startPlaying also runs again unconditionally below, so an existing player gets
                // start() twice; on a started player the second call has no visible effect.
                startPlaying(context);
            } else if (!initLanravoBackgroundMusicFromAssets(context, newMusicFileName)) {
                ContraUtils.log(LOG_TAG, "d",
                        LOG_JAVA_FILE + "playLanravoBackgroundMusic: Failed to create a music player with the provided assets file.");
                // Releases the unprepared player left by the failed asset load, then replaces it.
                // create returns null for a bad resID, and startPlaying would then throw.
                backgroundMusicPlayer.release();
                backgroundMusicPlayer = MediaPlayer.create(context, resID);
            }
            startPlaying(context);
        } else {
            ContraUtils.log(LOG_TAG, "d",
                    LOG_JAVA_FILE + "playLanravoBackgroundMusic: Either no assets file was given or the version is incompatible. No music will play.");
        }
    }

    /**
     * Stops playing the background music and saves the current play time.
     */
    protected void stopLanravoBackgroundMusic() {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "stopLanravoBackgroundMusic: Stopping background music.");

        if (backgroundMusicPlayer != null) {
            // The position is read before pause() so it matches where the music stopped.
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            backgroundMusicPlayer.pause();
        }
    }

    /**
     * Destroys and releases the current {@link MediaPlayer}. A new one will be created on the next call to {@link #playLanravoBackgroundMusic(Context, String, int)}.
     */
    protected void destroyLanravoBackgroundMusic() {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "destroyLanravoBackgroundMusic: Destroying background music player.");
        if (backgroundMusicPlayer != null) {
            // The position must be read before release(); calling a released player throws.
            resetTime = backgroundMusicPlayer.getCurrentPosition();
            backgroundMusicPlayer.stop();
            backgroundMusicPlayer.release();
            // Clearing the field makes the next playLanravoBackgroundMusic build a fresh player
            // from the assets file.
            backgroundMusicPlayer = null;
        }
    }

    /**
     * Updates volume for the SFX if the {@link #sfxMusicPlayer} is not null and already playing.
     *
     * @param newSFXVolume Volume level must be between 0.0 and 1.0 to avoid errors.
     */
    protected void updateSFXVolume(final float newSFXVolume) {
        ContraUtils.log(LOG_TAG, "d", LOG_JAVA_FILE + "updateSFXVolume: Updating the SFX volume to " + newSFXVolume + ".");

        if (sfxMusicPlayer != null) {
            if (sfxMusicPlayer.isPlaying()) {
                sfxMusicPlayer.setVolume(newSFXVolume, newSFXVolume);
            } else {
                ContraUtils.log(LOG_TAG, "d",
                        LOG_JAVA_FILE + "updateSFXVolume: The SFX player is not playing. Volume will not update.");
            }
        } else {
            ContraUtils.log(LOG_TAG, "d",
                    LOG_JAVA_FILE + "updateSFXVolume: The SFX player is null. Volume will not update.");
        }
    }

    /**
     * Updates volume for the Lanravo background music player if the {@link #backgroundMusicPlayer} is not null and already playing.
     *
     * @param newBackgroundMusicVolume Volume level must be between 0.0 and 1.0 to avoid errors.
     */
    protected void updateLanravoMusicVolume(final float newBackgroundMusicVolume) {
        ContraUtils.log(LOG_TAG, "d",
                LOG_JAVA_FILE + "updateLanravoMusicVolume: Updating the music volume to " + newBackgroundMusicVolume + ".");

        if (backgroundMusicPlayer != null) {
            if (backgroundMusicPlayer.isPlaying()) {
                backgroundMusicPlayer.setVolume(newBackgroundMusicVolume, newBackgroundMusicVolume);
            } else {
                ContraUtils.log(
                        LOG_TAG,
                        "d",
                        LOG_JAVA_FILE + "updateLanravoMusicVolume: The background music player isn't playing. Volume will not update.");
            }
        } else {
            ContraUtils.log(
                    LOG_TAG,
                    "d",
                    LOG_JAVA_FILE + "updateLanravoMusicVolume: The background music player is null. Volume will not update.");
        }
    }

    /**
     * Creates the {@link #backgroundMusicPlayer} from a file provided in the app's assets, if no player exists yet.
     *
     * @param context          The current context.
     * @param newMusicFileName The name of an assets file.
     * @return {@code true} if assets file was used properly to create a {@link MediaPlayer}, or a player already existed.
     */
    private boolean initLanravoBackgroundMusicFromAssets(final Context context,
                                                        final String newMusicFileName) {
        if (backgroundMusicPlayer == null) {
            // The player is stored before loading, so on failure the field holds an unprepared
            // player that the caller releases and replaces.
            backgroundMusicPlayer = new MediaPlayer();
            AssetManager am = context.getAssets();

            // try-with-resources closes the descriptor once setDataSource and prepare have run.
            try (AssetFileDescriptor afd = am.openFd(newMusicFileName)) {
                ContraUtils.log(LOG_TAG, "d",
                        LOG_JAVA_FILE + "initLanravoBackgroundMusicFromAssets: Initializing Lanravo background music.");
                backgroundMusicPlayer.setDataSource(afd);
                backgroundMusicPlayer.prepare();
            } catch (IOException e) {
                ContraUtils.log(
                        LOG_TAG,
                        "d",
                        LOG_JAVA_FILE + "initLanravoBackgroundMusicFromAssets: Error reading file from assets.");
                // Only IOException is caught; other exceptions from setDataSource or prepare
                // propagate to the caller.
                return false;
            }

        }
        return true;
    }

    /**
     * Start playing the background music player.
     */
    private void startPlaying(final Context context) {
        ContraUtils.log(LOG_TAG, "d",
                LOG_JAVA_FILE + "startPlaying: Starting background music.");
        // Volume is read from the controller on each start, so changes made while paused take
        // effect on resume.
        float backgroundMusicVolume = LanravoAudioController.getInstance(context).getLanravoMusicVolume();
        // Looping is set on every start, so background music repeats until paused or destroyed.
        backgroundMusicPlayer.setLooping(true);
        backgroundMusicPlayer.setVolume(backgroundMusicVolume, backgroundMusicVolume);
        backgroundMusicPlayer.start();
    }
}
