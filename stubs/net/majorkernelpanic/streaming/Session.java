package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoStream;

/**
 * Stand-in for libstreaming's session (its screen-capture fork is not served by Maven Central):
 * holds the video track the RTSP client would stream.
 */
public class Session {

    private final VideoStream mVideoTrack;

    Session(VideoStream videoTrack) {
        mVideoTrack = videoTrack;
    }

    public VideoStream getVideoTrack() {
        return mVideoTrack;
    }
}
