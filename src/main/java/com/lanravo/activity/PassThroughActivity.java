package com.lanravo.activity;

import android.os.Bundle;

import com.lanravo.R;

/**
 * A screen that only hosts fragments: its layout is the content container they are placed in.
 */
public class PassThroughActivity extends LanravoInternalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must hold R.id.contents_container, where navigateTo places fragments.
        setContentView(R.layout.activity_pass_through);
    }
}
