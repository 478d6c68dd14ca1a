package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

/**
 * Stand-in for libstreaming's session builder (its screen-capture fork is not served by Maven
 * Central). Screen capture needs a device, so the settings are only kept and the session built
 * from them encodes nothing.
 */
public class SessionBuilder {

    public static final int AUDIO_NONE = 0;
    public static final int VIDEO_H264 = 1;

    private static final SessionBuilder sInstance = new SessionBuilder();

    private Context mContext;
    private int mAudioEncoder;
    private int mVideoEncoder;
    private int mOrientation;
    private ProjectionVideoSource mVideoSource;

    public static SessionBuilder getInstance() {
        return sInstance;
    }

    public SessionBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        mAudioEncoder = encoder;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        mVideoEncoder = encoder;
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        mOrientation = orientation;
        return this;
    }

    public SessionBuilder setVideoSource(ProjectionVideoSource source) {
        mVideoSource = source;
        return this;
    }

    /**
     * Ignores every kept setting; libstreaming instead builds the video track for the chosen
     * encoder.
     */
    public Session build() {
        return new Session(new VideoStream());
    }
}
