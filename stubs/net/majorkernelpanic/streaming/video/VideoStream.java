package net.majorkernelpanic.streaming.video;

/**
 * Stand-in for libstreaming's video track (its screen-capture fork is not served by Maven
 * Central): keeps the quality it is given, as there is no encoder to configure.
 */
public class VideoStream {

    private VideoQuality mQuality;

    public void setVideoQuality(VideoQuality quality) {
        mQuality = quality;
    }
}
