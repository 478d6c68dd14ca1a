package com.lanravo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;

import dagger.BindsInstance;
import dagger.Subcomponent;

/**
 * Target of deep links and notification taps. With the home screen running, the link or push
 * message is handed to the control center at once; otherwise the SDK starts from its loading
 * screen with this intent, which hands it on when home opens.
 */
public class DeepLinkDispatcherActivity extends LanravoInternalActivity
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DeepLinkDispatcherActivity> {

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, DeepLinkDispatcherActivity target) {
        component.deepLinkActivityBuilder().deepLinkActivity(target).build().inject(target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger is set up and this screen injected before super.onCreate, as the base class
        // requires, so mControlCenter is set below.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (HomeActivity.getHomeActivity() != null) {
            // Flag set before the link is processed.
            LanravoModule.setUserDidDeepLink(true);
            mControlCenter.processDeepLinkIntent(intent);
            // REORDER_TO_FRONT brings the running home screen forward instead of stacking a second
            // one.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            // A copy of the intent keeps its data and extras for home; only the target class
            // changes.
            startActivity(new Intent(intent).setClass(this, LoadingActivity.class));
        }
        // Has no screen of its own, so it finishes in both branches.
        finish();
    }

    @Subcomponent
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder deepLinkActivity(DeepLinkDispatcherActivity activity);

            Component build();
        }

        void inject(DeepLinkDispatcherActivity activity);
    }
}
