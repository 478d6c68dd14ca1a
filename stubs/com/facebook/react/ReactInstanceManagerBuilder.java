/* Stand-in for React Native's ReactInstanceManagerBuilder: no build of React Native runs on a JVM.
 * Collects what the stand-in ReactInstanceManager keeps. */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> mPackages = new ArrayList<>();
    private Application mApplication;
    private boolean mUseDeveloperSupport;

    ReactInstanceManagerBuilder() {}

    public ReactInstanceManagerBuilder setApplication(Application application) {
        mApplication = application;
        return this;
    }

    /** Names the entry file on a development server; there is none here, so it is not kept. */
    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        mUseDeveloperSupport = useDeveloperSupport;
        return this;
    }

    /** The stand-in follows the host only through onHostResume, so the initial state is not kept. */
    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState state) {
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        mPackages.add(reactPackage);
        return this;
    }

    /** No JS bundle runs here, so its path is not kept. */
    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        return this;
    }

    /**
     * This builds even when no application was set, unlike React Native, whose build() throws when
     * the application is missing.
     */
    public ReactInstanceManager build() {
        return new ReactInstanceManager(mApplication, new ArrayList<>(mPackages), mUseDeveloperSupport);
    }
}
