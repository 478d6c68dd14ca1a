/*
 * Streams the device screen as an H.264 RTSP replay for the current user's player in a match.
 * isReplayRecordingEnabled decides from the OS version, any running client, the stored replay
 * settings and the device recording preference combined with the match flag. startReplay then
 * posts setup to one lazily created background handler thread, which builds a projection video
 * source, a session and an RTSP client and starts the stream. The static session, client and
 * source are shared state. stopReplay is forwarded to that same thread, so a stop runs after any
 * queued start and clears all three.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class ReplayUtil {

    private static final String TAG = "ReplayUtil";
    /**
     * Session, client and video source are created together on the replay thread and nulled
     * together by stopReplay; a non-null client is what marks a replay as running.
     */
    private static Session mSession;
    private static RtspClient mClient;
    private static ProjectionVideoSource mVideoSource;
    /**
     * Handler on the replay HandlerThread, created on the first start and kept afterwards, so
     * every setup and stop runs one at a time on that thread.
     */
    private static Handler mHandler;

    /**
     * Same as the four-argument form with the UI flag off, so an already running client blocks a
     * new start.
     */
    public static boolean isReplayRecordingEnabled(Activity activity, Match match, Tournament tournament) {
        return isReplayRecordingEnabled(activity, match, tournament, false);
    }

    /**
     * With loadReplaySettingsForUI true the running-client check is skipped, so the answer
     * reflects settings even while a stream is live; below Lollipop the result is always false.
     */
    public static boolean isReplayRecordingEnabled(Activity activity, Match match, Tournament tournament, boolean loadReplaySettingsForUI) {
        if ((mClient != null && !loadReplaySettingsForUI) || Build.VERSION.SDK_INT < Build
                .VERSION_CODES.LOLLIPOP) {
            ContraUtils.log(TAG, "i", mClient != null ? "Replay was already started" : "OS version does not support streaming");
            return false;
        }
        if (match == null) {
            return false;
        }
        // Any exception while reading preferences is caught and yields false, including the
        // NullPointerException from a null recording setting in the equals calls below.
        try {
            LanravoPreferences preferences = LanravoPreferences.instance(activity.getApplicationContext());
            ReplaySettings replaySettings = preferences.getReplaySettings();
            String deviceReplayRecordingSetting = preferences.getReplayRecordingSetting();
            // "alwaysOn" allows recording for every match, "alwaysOff" blocks it for every match,
            // and any other value defers to the match's own record flag.
            boolean recordingAllowedOnDevice = (deviceReplayRecordingSetting.equals("alwaysOn") || (match.getRecordReplay() && !deviceReplayRecordingSetting.equals("alwaysOff")));
            return (replaySettings != null && tournament != null && match != null && recordingAllowedOnDevice);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void startReplay(final Activity activity, final Match match, final Tournament tournament) {
        if (!isReplayRecordingEnabled(activity, match, tournament)) {
            return;
        }
        try {
            final LanravoPreferences preferences = LanravoPreferences.instance(activity.getApplicationContext());
            final LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());
            final ReplaySettings replaySettings = preferences.getReplaySettings();
            // The thread is started once and never replaced, so the runnable below always runs on
            // its looper rather than on the caller's thread.
            if (mHandler == null) {
                HandlerThread handlerThread = new HandlerThread("com.lanravo.sdk.replays");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }
            Runnable runnable = () -> {
                // A start queued behind another that already set up its stream is dropped.
                if (mClient != null) {
                    return;
                }
                // Resolves the stream's player from the stored user; without one, nothing is built
                // and mClient stays null, so a later start can try again.
                Player player = match.getPlayerByUser(lanravoUserPreferences.getUser());
                if (player == null) {
                    ContraUtils.log(TAG, "e", "Could not find player in tournament");
                    return;
                }
                ContraUtils.log(TAG, "d", "Replay player id: " + player.getId());

                Context applicationContext = activity.getApplicationContext();
                // The source is built from the result code and result data held in LanravoContext.
                mVideoSource = new ProjectionVideoSource(applicationContext, LanravoContext.getReplayResultCode(), LanravoContext.getReplayResultData());
                VideoQuality videoQuality = new VideoQuality();
                DisplayMetrics metrics = new DisplayMetrics();
                // Real metrics include areas covered by system bars, so the size reflects the
                // whole physical display.
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                final int videoWidth = 384;
                // Long side scaled to the fixed short side, rounded to a multiple of 16
                int videoHeight = (int) Math.round((int) (Math.max(metrics.heightPixels, metrics.widthPixels) * (videoWidth / (double) Math.min(metrics.heightPixels, metrics.widthPixels))) / 16.0) * 16;
                // 384 is already a multiple of 16, so this stays 384.
                int roundedVideoWidth = (int) Math.round(videoWidth / 16.0) * 16;
                int requestedOrientation = activity.getRequestedOrientation();
                // Any requested orientation other than the four landscape constants, including
                // unspecified or sensor, counts as portrait.
                boolean isPortrait = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                        && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                // Portrait puts the short side on X, so the example above gives 384x848; landscape
                // swaps it to 848x384.
                videoQuality.resX = isPortrait ? Math.min(roundedVideoWidth, videoHeight) : Math.max(roundedVideoWidth, videoHeight);
                videoQuality.resY = isPortrait ? Math.max(roundedVideoWidth, videoHeight) : Math.min(roundedVideoWidth, videoHeight);
                videoQuality.framerate = replaySettings.getFrameRate();
                videoQuality.bitrate = replaySettings.getBitRate();

                // The builder comes from getInstance, and each start sets its context, encoders,
                // orientation and source again before building a new session.
                mSession = SessionBuilder.getInstance()
                        .setContext(activity.getApplicationContext())
                        .setAudioEncoder(SessionBuilder.AUDIO_NONE)
                        .setVideoEncoder(SessionBuilder.VIDEO_H264)
                        .setPreviewOrientation(1)
                        .setVideoSource(mVideoSource)
                        .build();

                // Quality goes on the video track after the session is built, combining the scaled
                // size with the frame rate and bit rate from the stored settings.
                mSession.getVideoTrack().setVideoQuality(videoQuality);
                mClient = new RtspClient();
                mClient.setSession(mSession);
                mClient.setCredentials(replaySettings.getLogin(), replaySettings.getPassword());
                // A port that is not numeric throws here; the handler below stops the replay.
                mClient.setServerAddress(replaySettings.getHost(), Integer.parseInt(replaySettings.getPort()));
                // The path joins the application name and player id, for example "/live/42" for
                // application "live" and player 42.
                mClient.setStreamPath("/" + replaySettings.getApplicationName() + "/" + player.getId());
                // Only the exact string "udp" selects UDP; any other value, null included, falls
                // back to TCP.
                mClient.setTransportMode("udp".equals(replaySettings.getNetworkProtocol()) ? RtspClient.TRANSPORT_UDP : RtspClient.TRANSPORT_TCP);
                mClient.startStream();
            };
            // Wraps the setup so that a failure on the replay thread is logged and followed by
            // stopReplay, which runs immediately there because it is already on the handler's
            // looper.
            mHandler.post(() -> {
                try {
                    runnable.run();
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", e, "Could not start replay");
                    stopReplay();
                }
            });
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not start replay");
            // Failures while scheduling; those of the posted setup are caught on its thread.
            stopReplay();
        }

    }

    public static void stopReplay() {
        // Runs on the replay thread, after any setup still queued there, so that stream stops too.
        if (mHandler != null && mHandler.getLooper() != Looper.myLooper()) {
            mHandler.post(ReplayUtil::stopReplay);
            return;
        }
        // The finally block clears all three fields even when stopStream throws, so the next
        // isReplayRecordingEnabled call sees no running client.
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not stop replay");
        } finally {
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
    }

}
