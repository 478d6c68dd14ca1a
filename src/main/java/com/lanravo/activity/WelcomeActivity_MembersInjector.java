package com.lanravo.activity;

import com.lanravo.LanravoControlCenter;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.PermissionUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the injected fields of WelcomeActivity: three belong to LanravoInternalActivity and are set
 * through its injector, and mCrashlyticsUtils is set here.
 */
public final class WelcomeActivity_MembersInjector implements MembersInjector<WelcomeActivity> {
    private final Provider<PermissionUtils> mPermissionsProvider;

    private final Provider<LanravoControlCenter> mControlCenterProvider;

    private final Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider;

    private final Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider;

    public WelcomeActivity_MembersInjector(
            Provider<PermissionUtils> mPermissionsProvider,
            Provider<LanravoControlCenter> mControlCenterProvider,
            Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider,
            Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider) {
        this.mPermissionsProvider = mPermissionsProvider;
        this.mControlCenterProvider = mControlCenterProvider;
        this.mLanravoPreferencesManagerProvider = mLanravoPreferencesManagerProvider;
        this.mCrashlyticsUtilsProvider = mCrashlyticsUtilsProvider;
    }

    public static MembersInjector<WelcomeActivity> create(Provider<PermissionUtils> mPermissionsProvider, Provider<LanravoControlCenter> mControlCenterProvider, Provider<PreferencesManager.LanravoManager> mLanravoPreferencesManagerProvider, Provider<CrashlyticsUtils> mCrashlyticsUtilsProvider) {
        return new WelcomeActivity_MembersInjector(mPermissionsProvider, mControlCenterProvider, mLanravoPreferencesManagerProvider, mCrashlyticsUtilsProvider);
    }

    @Override
    public void injectMembers(WelcomeActivity instance) {
        LanravoInternalActivity_MembersInjector.injectMPermissions(instance, mPermissionsProvider.get());
        LanravoInternalActivity_MembersInjector.injectMControlCenter(instance, mControlCenterProvider.get());
        LanravoInternalActivity_MembersInjector.injectMLanravoPreferencesManager(instance, mLanravoPreferencesManagerProvider.get());
        injectMCrashlyticsUtils(instance, mCrashlyticsUtilsProvider.get());
    }

    public static void injectMCrashlyticsUtils(WelcomeActivity instance,
                                               CrashlyticsUtils mCrashlyticsUtils) {
        // The field is package-visible so this injector, in the same package, can assign it
        // directly.
        instance.mCrashlyticsUtils = mCrashlyticsUtils;
    }
}
