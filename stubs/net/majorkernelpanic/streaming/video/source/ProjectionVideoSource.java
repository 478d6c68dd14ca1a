package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the screen-capture source of libstreaming's fork (not served by Maven Central).
 * Capturing the screen needs a device and the user's capture grant (result code and data), so
 * nothing is captured and nothing is kept.
 */
public class ProjectionVideoSource {

    public ProjectionVideoSource(Context context, int resultCode, Intent data) {
    }
}
