package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relaunches the SDK from its loading screen, for when leaving it is not allowed.
 */
public class RelaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoadingActivity.class));
        // Finished at once, so only the loading screen stays on the back stack.
        finish();
    }
}
