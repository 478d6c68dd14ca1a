package com.lanravo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LanravoConstants;

/**
 * Shows why the SDK cannot start (no network, disabled, update needed, integration error). Its
 * button closes it; the loading screen then exits the SDK if that is allowed, or retries.
 */
public class AppDisabledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_disabled);

        TextView message = findViewById(R.id.app_disabled_message);
        // The extra must name an AppDisabledMode constant. valueOf throws NullPointerException if
        // it is missing and IllegalArgumentException if it is unknown.
        switch (LanravoConstants.AppDisabledMode.valueOf(getIntent().getStringExtra("AppDisabledMode"))) {
            case NO_NETWORK_MODE:
                message.setText(R.string.app_disabled_no_network);
                break;
            case BINARY_DISABLED_MODE:
                message.setText(R.string.app_disabled_binary);
                break;
            case FORCE_UPDATE_DISABLED:
                message.setText(R.string.app_disabled_force_update);
                break;
            case INTEGRATION_ERROR:
                // The only mode whose text comes from the intent, not from a resource.
                message.setText(getIntent().getStringExtra("IntegrationErrorMessage"));
                break;
        }

        Button button = findViewById(R.id.app_disabled_button);
        // Only the label depends on isExitAllowed; a click always just finishes.
        button.setText(LanravoPreferences.instance(this).isExitAllowed() ? R.string.app_disabled_exit : R.string.app_disabled_retry);
        button.setOnClickListener(v -> finish());
    }
}
