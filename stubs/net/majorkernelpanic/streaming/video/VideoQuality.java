package net.majorkernelpanic.streaming.video;

/**
 * Stand-in for libstreaming's video quality (its screen-capture fork is not served by Maven
 * Central): size in pixels, frames per second and bits per second.
 */
public class VideoQuality {
    public int resX;
    public int resY;
    public int framerate;
    public int bitrate;
}
