package com.lanravo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanravo.Lanravo;
import com.lanravo.util.ReportScoreManager;

import java.math.BigDecimal;

/**
 * An example game, doing the host's part and no more: it launches the SDK, and when the SDK hands
 * it a match (it comes back to the front with a match in progress) it "plays" it, reports the
 * score, returns to the SDK, which shows the results, and cleans up after the match.
 */
public class ExampleGameActivity extends Activity {

    public static final BigDecimal SCORE = new BigDecimal("1234");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lanravo.launch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a match in progress is played and reported; any other new intent is ignored.
        if (Lanravo.isMatchInProgress()) {
            Lanravo.registerActivity(this);
            Lanravo.reportScore(this, SCORE, new ReportScoreManager.ReportScoreListener() {
                @Override
                public void onScoresReported() {
                    // Return to the SDK first, so it can show the results; cleanup runs after
                    // that, once the match is over.
                    Lanravo.returnToLanravo(ExampleGameActivity.this);
                    Lanravo.executeGameCleanup(ExampleGameActivity.this);
                }
            });
        }
    }
}
