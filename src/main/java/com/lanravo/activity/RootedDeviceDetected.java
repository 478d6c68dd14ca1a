package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanravo.R;

/**
 * Tells the player that tournaments are not available on a rooted device. Closing it, by its
 * button or Back, leaves the SDK: the loading screen exits on any result.
 */
public class RootedDeviceDetected extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the app-disabled layout, so the same message and button ids are present.
        setContentView(R.layout.activity_app_disabled);
        ((TextView) findViewById(R.id.app_disabled_message)).setText(R.string.rooted_device_message);
        // No result is set; the loading screen treats any result as exit.
        findViewById(R.id.app_disabled_button).setOnClickListener(v -> finish());
    }
}
