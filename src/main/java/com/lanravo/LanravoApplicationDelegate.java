/*
 * Builds and holds the app's single Dagger graph, so that objects outside injection can reach
 * shared services through static getters. The first call to initDagger creates the one delegate
 * from an activity's Application, builds AppComponent from LanravoApplicationModule, and injects
 * the delegate's @Inject fields. Activities then register and unregister, and the module reads
 * those slots whenever it provides the current, home or welcome activity. The module is an inner
 * class, so its providers read and write the delegate's fields directly. forceRefreshComponent
 * rebuilds the graph in place, and initDagger must run before any getter that does not check for
 * null.
 */
package com.lanravo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiClientImpl;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoInterceptor;
import com.lanravo.api.UserApi;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoAssetManagerImpl;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.ImageUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.Rx.RxJavaHelper;
import com.lanravo.util.Rx.RxSchedulerProviderImpl;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Component;
import dagger.Module;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

@SuppressWarnings({"WeakerAccess"})
public class LanravoApplicationDelegate {

    // Set only by the first initDagger call. Only getAssetManager, getLanravoPreferencesManager,
    // getApiClient and getOkHttpClient return null when it is still unset. The other getters and
    // the register and unregister methods dereference it, so initDagger has to run first.
    static LanravoApplicationDelegate mLanravoApplicationDelegate;

    // Taken from the first activity passed to initDagger. The module's Application and Context
    // bindings both read it.
    Application mApplication;
    // These three slots are read by unscoped providers each time something is injected. An
    // injection therefore gets whatever activity is registered at that moment, possibly null.
    Activity mCurrentActivity;
    HomeActivity mHomeActivity;
    WelcomeActivity mWelcomeActivity;

    // Each field is filled by mAppComponent.inject from a @Singleton provider, so it is the same
    // instance that other users of the current component receive.
    @Inject ApiClient mApiClient;
    @Inject CognitoTrackManager mCognitoTrackManager;
    @Inject CrashlyticsUtils mCrashlyticsUtils;
    @Inject DeepLinkUtil mDeepLinkUtil;
    @Inject DeviceUtils mDeviceUtils;
    @Inject ImageUtils mImageUtils;
    @Inject LocationUtils mLocationUtils;
    @Inject OkHttpClient mOkHttpClient;
    @Inject PermissionUtils mPermissionUtils;
    @Inject ReportScoreManager mReportScoreManager;
    @Inject PreferencesManager.DefaultManager mDefaultPreferencesManager;
    @Inject PreferencesManager.LanravoManager mLanravoPreferencesManager;
    @Inject PreferencesManager.UserManager mUserPreferencesManager;
    @Inject LanravoAssetManager mLanravoAssetManager;
    @Inject LanravoReactNativeController mLanravoReactNativeController;

    // Replaced by forceRefreshComponent. Objects built from an older component keep that
    // component's instances.
    AppComponent mAppComponent;

    // Lanravo mgmt ------------------------------------------------------------------------------------------------------------------

    LanravoApplicationDelegate(Activity activity) {
        // Only the Application is kept here. The activity itself is stored by
        // handleActivityRegistration, which initDagger calls next.
        mApplication = activity.getApplication();
    }

    // The first call builds the graph. Every call, the first included, then records the activity
    // as current.
    public static void initDagger(Activity activity) {
        // This will only happen once
        if (mLanravoApplicationDelegate == null) {
            mLanravoApplicationDelegate = new LanravoApplicationDelegate(activity);

            // Do dagger setup
            mLanravoApplicationDelegate.lanravoComponentInject();
            // This sits inside the null check, so the observers are added once per process. Repeat
            // calls would add duplicate observers.
            PushRoutingService.registerLifeCycleMonitor(mLanravoApplicationDelegate.mApplication);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationBackgroundMonitor());
        }

        // This can be called multiple times to register activities
        mLanravoApplicationDelegate.handleActivityRegistration(activity, true);
    }

    // Same registration as initDagger, without the setup, so initDagger must already have run.
    public static void registerDaggerActivity(Activity activity) {
        mLanravoApplicationDelegate.handleActivityRegistration(activity, true);
    }

    // Clears a slot only if it still holds this activity. Example: Home A registers, then Home B
    // registers, then A unregisters; mHomeActivity and mCurrentActivity both stay B.
    public static void unregisterDaggerActivity(Activity activity) {
        mLanravoApplicationDelegate.handleActivityRegistration(activity, false);
    }

    // Home and Welcome get dedicated slots in addition to mCurrentActivity. Unregistering clears
    // the slot only when the same instance is stored, so a newer one of the same type is kept.
    private void handleActivityRegistration(Activity activity, boolean isRegistering) {

        if (activity instanceof HomeActivity) {
            if (isRegistering || mHomeActivity == activity)
                mHomeActivity = isRegistering ? (HomeActivity)activity : null;
        }

        else if (activity instanceof WelcomeActivity) {
            if (isRegistering || mWelcomeActivity == activity)
                mWelcomeActivity = isRegistering ? (WelcomeActivity)activity : null;
        }

        // Unlike the typed slots, this applies to every activity, including Home and Welcome
        // instances.
        if (isRegistering)
            mCurrentActivity = activity;
        else if (mCurrentActivity == activity)
            mCurrentActivity = null;
    }

    // Dagger generates the builder class and names it after the nested AppComponent.
    // application(this) binds the delegate so the graph can depend on it.
    private void lanravoComponentInject() {
        // Build the app component and inject this delegate
        mAppComponent = DaggerLanravoApplicationDelegate_AppComponent.builder()
                .application(this)
                .lanravoApplicationModule(new LanravoApplicationModule())
                .build();

        // Injection calls the providers for every @Inject field, so ApiClient init, preference
        // setup and OkHttpClient creation happen here.
        mAppComponent.inject(this);
    }

    // The new LanravoApplicationModule starts with empty control-center and tracking caches, so
    // those are created again. mCrashlyticsUtils and mOkHttpClient are delegate fields that are
    // already set, so they are reused.
    public static void forceRefreshComponent() {

        // A fresh LanravoApplicationModule and component are built, and every @Inject field is
        // reassigned from them. References to services fetched earlier still point at the old
        // instances.
        mLanravoApplicationDelegate.mAppComponent = null;   // Get ready for GC
        mLanravoApplicationDelegate.lanravoComponentInject();
    }

    // Accessors ---------------------------------------------------------------------------------

    public static AppComponent getComponent() { return mLanravoApplicationDelegate.mAppComponent; }

    // Always the application context, so it is safe to hold beyond any activity's lifetime.
    public static Context getContext() {
        return mLanravoApplicationDelegate.mApplication.getApplicationContext();
    }

    public static LanravoReactNativeController getReactController() { return mLanravoApplicationDelegate.mLanravoReactNativeController; }

    // Returns null before initDagger rather than failing.
    public static LanravoAssetManager getAssetManager() {
        if (mLanravoApplicationDelegate == null) return null;

        return mLanravoApplicationDelegate.mLanravoAssetManager;
    }

    public static PreferencesManager.DefaultManager getDefaultPreferencesManager() {
        return mLanravoApplicationDelegate.mDefaultPreferencesManager;
    }

    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        if (mLanravoApplicationDelegate == null) return null;

        return mLanravoApplicationDelegate.mLanravoPreferencesManager;
    }

    public static PreferencesManager.UserManager getUserPreferencesManager() { return mLanravoApplicationDelegate.mUserPreferencesManager; }

    public static ImageUtils getImageUtils() { return mLanravoApplicationDelegate.mImageUtils; }

    public static PermissionUtils getPermissionUtils() { return mLanravoApplicationDelegate.mPermissionUtils; }

    public static ReportScoreManager getReportScoreManager() { return mLanravoApplicationDelegate.mReportScoreManager; }

    public static CognitoTrackManager getCognitoTrackManager() { return mLanravoApplicationDelegate.mCognitoTrackManager; }

    public static CrashlyticsUtils getCrashlyticsUtils() { return mLanravoApplicationDelegate.mCrashlyticsUtils; }

    // Returns null before initDagger. Otherwise it returns the component's ApiClient singleton
    // after refreshing its auth.
    public static ApiClient getApiClient() {
        if (mLanravoApplicationDelegate == null) return null;

        mLanravoApplicationDelegate.mApiClient.refreshAuth();   // Refresh auth each time the client is requested
        return mLanravoApplicationDelegate.mApiClient;
    }

    // Returns null before initDagger. Otherwise it returns the client that provideOkHttpClient
    // built once and reuses across component rebuilds.
    public static OkHttpClient getOkHttpClient() {
        if (mLanravoApplicationDelegate == null) return null;
        return mLanravoApplicationDelegate.mOkHttpClient;
    }

    public static DeviceUtils getDeviceUtils() { return mLanravoApplicationDelegate.mDeviceUtils; }

    public static DeepLinkUtil getDeepLinkUtil() { return mLanravoApplicationDelegate.mDeepLinkUtil; }

    public static LocationUtils getLocationUtils() { return mLanravoApplicationDelegate.mLocationUtils; }

    // Dagger components --------------------------------------------------------------------------------------------------------------------

    public interface LanravoComponentInitializer <P, T> {
        /**
         * P is the component supplying dependencies and T is the object to fill. The module calls
         * inject(appComponent, instance) on the objects it creates in this form.
         */
        void inject(P parentComponent, T objectToBeInitialized);
    }

    // The @Singleton scope ties every @Singleton provider in the module to one instance of this
    // component. A rebuilt component gets new instances.
    @Component (modules = {LanravoApplicationModule.class})
    @Singleton
    public interface AppComponent {
        @Component.Builder
        interface Builder {
            /**
             * The module and the delegate must both be set before build.
             */
            Builder lanravoApplicationModule(LanravoApplicationModule module);
            AppComponent build();

            @BindsInstance
            Builder application(LanravoApplicationDelegate delegate);
        }

        // General
        void inject(LanravoApplicationDelegate delegate);

        // Component builders

        // General
        PreferencesManager.LanravoManager.Component.Builder lanravoPreferencesManagerBuilder();
        // Subcomponent builders returned here make each subcomponent a child of AppComponent, so
        // it can use the module's bindings.
        PreferencesManager.UserManager.Component.Builder userPreferencesManagerBuilder();
        PreferencesManager.DefaultManager.Component.Builder defaultPreferencesManagerBuilder();
        LanravoControlCenter.Component.Builder controlCenterBuilder();
        LanravoReactNativeController.Component.Builder lanravoReactNativeBuilder();
        LanravoAssetManager.Component.Builder assetManagerBuilder();
        LanravoAssetManager.ThemeManager.Component.Builder themeBuilder();
        ApiClient.Component.Builder apiClientBuilder();

        // Activities and React Native modules
        LoadingActivity.Component.Builder loadingActivityBuilder();
        // The activities and React Native modules build their own subcomponents through these
        // builders.
        HomeActivity.Component.Builder homeActivityBuilder();
        WelcomeActivity.Component.Builder welcomeActivityBuilder();
        DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder();
        LanravoModule.Component.Builder lanravoModuleBuilder();
        ReactVersusManagerModule.Component.Builder reactVersusModuleBuilder();
    }

    // Dagger module --------------------------------------------------------------------------------------------------------------------

    @Module(subcomponents = { WelcomeActivity.Component.class, HomeActivity.Component.class,
            PreferencesManager.DefaultManager.Component.class, PreferencesManager.LanravoManager.Component.class, PreferencesManager.UserManager.Component.class,
            LanravoAssetManager.Component.class, LanravoAssetManager.ThemeManager.Component.class,
            LanravoReactNativeController.Component.class })
    class LanravoApplicationModule {

        // These caches live in the module instance, so each component rebuild starts them empty.
        private LanravoControlCenter mLanravoControlCenter;
        private CognitoTrackManager mCognitoTrackManager;

        // 10 * 1024 * 1024 = 10,485,760 bytes, the upper bound for the HTTP disk cache.
        private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024;  // 10MB

        LanravoApplicationModule() {
        }

        @Provides
        @Singleton
        LanravoControlCenter provideControlCenter( Context context ) {
            // create is called once per module, then get returns the created instance; later calls
            // return the cached field.
            if (mLanravoControlCenter == null) {
                LanravoControlCenter.create(context);
                mLanravoControlCenter = LanravoControlCenter.get();
            }

            return mLanravoControlCenter;
        }

        // Unscoped and nullable, so the value is read again at each injection and can be null when
        // no activity is registered.
        @Provides
        @Nullable
        @Named("Current")
        Activity provideCurrentActivity( ) {
            return mCurrentActivity;
        }

        @Provides
        @Nullable
        HomeActivity provideHomeActivity( ) {
            return mHomeActivity;
        }

        @Provides
        @Nullable
        WelcomeActivity provideWelcomeActivity( ) {
            return mWelcomeActivity;
        }

        @Provides
        @Singleton
        LanravoReactNativeController provideReactController( AppComponent appComponent ) {
            LanravoReactNativeController lanravoReactNativeController = new LanravoReactNativeControllerImpl();
            // The new object is filled from the same component that is providing it, so it shares
            // that component's singletons.
            lanravoReactNativeController.inject(appComponent, lanravoReactNativeController);

            return lanravoReactNativeController;
        }

        @Provides
        @Singleton
        LanravoAssetManager provideAssetManager( AppComponent appComponent ) {
            LanravoAssetManager assetManager = new LanravoAssetManagerImpl();
            // Built and injected the same way as the controller. The ThemeManager and the three
            // preference managers below follow the same pattern.
            assetManager.inject(appComponent, assetManager);

            return assetManager;
        }

        @Provides
        @Singleton
        LanravoAssetManager.ThemeManager provideThemeManager( AppComponent appComponent ) {
            LanravoAssetManager.ThemeManager themeManager = new LanravoAssetManagerImpl.ThemeManagerImpl();
            themeManager.inject(appComponent, themeManager);

            return themeManager;
        }

        @Provides
        @Singleton
        PreferencesManager.DefaultManager provideDefaultPreferencesManager( AppComponent appComponent ) {
            PreferencesManager.DefaultManager preferencesManager = new PreferencesManagerImpl.DefaultManagerImpl();
            preferencesManager.inject(appComponent, preferencesManager);

            return preferencesManager;
        }

        @Provides
        @Singleton
        PreferencesManager.LanravoManager provideLanravoPreferencesManager( AppComponent appComponent ) {
            PreferencesManager.LanravoManager lanravoPreferencesManager = new PreferencesManagerImpl.LanravoManagerImpl();
            lanravoPreferencesManager.inject(appComponent, lanravoPreferencesManager);

            return lanravoPreferencesManager;
        }

        @Provides
        @Singleton
        PreferencesManager.UserManager provideUserPreferencesManager( AppComponent appComponent ) {
            PreferencesManager.UserManager userPreferencesManager = new PreferencesManagerImpl.UserManagerImpl();
            userPreferencesManager.inject(appComponent, userPreferencesManager);

            return userPreferencesManager;
        }

        @Provides
        @Singleton
        ApiClient provideApiClient( AppComponent appComponent ) {
            ApiClient apiClient = new ApiClientImpl();
            // inject must come before init, so that init can use the injected dependencies.
            apiClient.inject(appComponent, apiClient);
            apiClient.init();

            return apiClient;
        }

        @Provides
        @Singleton
        LanravoApi provideLanravoApi( ApiClient apiClient ) {
            // Taken from the ApiClient singleton, so LanravoApi and UserApi share that client's
            // setup.
            return apiClient.api();
        }

        @Provides
        @Singleton
        UserApi provideUserApi( ApiClient apiClient ) { return apiClient.user(); }

        // Scoped, so every consumer in this component gets the same scheduler provider.
        @Provides @Singleton
        RxJavaHelper.RxSchedulerProvider provideRxSchedulerProvider() { return new RxSchedulerProviderImpl(); }

        // Unscoped, and returns the delegate's Application directly.
        @Provides
        Application provideApplication () {
            return mApplication;
        }

        @Provides
        @Singleton
        Context provideContext() {
            // Scoped to the component and uses the application context, never an activity's.
            return mApplication.getApplicationContext();
        }

        @Provides
        @Singleton
        Gson provideGson() {
            // LOWER_CASE_WITH_UNDERSCORES maps a field such as userName to the JSON key user_name,
            // in both directions.
            return new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }

        @Provides
        @Singleton
        CognitoTrackManager provideCognitoManager(final Context context, final LocationUtils locationUtils, final PreferencesManager.LanravoManager lanravoManager, final PreferencesManager.UserManager userManager, final DeviceUtils deviceUtils) {
            // Both Cognito providers share this cache, so whichever one runs first creates the
            // instance and the other returns the same object.
            if (mCognitoTrackManager == null) {
                mCognitoTrackManager = new CognitoTrackManagerImpl(context, locationUtils, lanravoManager, userManager, deviceUtils);
            }

            return mCognitoTrackManager;
        }

        @Provides
        @Singleton
        HomeActivity.CognitoLifecycleOwner provideCognitoLifecycle(final Context context, final LocationUtils locationUtils, final PreferencesManager.LanravoManager lanravoManager, final PreferencesManager.UserManager userManager, final DeviceUtils deviceUtils) {
            // The same object is returned under the HomeActivity.CognitoLifecycleOwner type.
            if (mCognitoTrackManager == null) {
                mCognitoTrackManager = new CognitoTrackManagerImpl(context, locationUtils, lanravoManager, userManager, deviceUtils);
            }

            return mCognitoTrackManager;
        }

        /*** OKHTTP Client for ETag support */
        @Singleton
        @Provides
        OkHttpClient provideOkHttpClient(final Context context, final LanravoInterceptor.ETagInterceptor eTagInterceptor) {
            // The on-disk cache under the app cache dir lets the ETag interceptor revalidate
            // cached responses. A rebuilt component reuses the delegate's client, so no second
            // cache is opened on the same directory.
            if (mOkHttpClient != null)
                return mOkHttpClient;

            // Reached only when the delegate has no client yet, which is the first component
            // build.
            return new OkHttpClient.Builder()
                    .cache(new Cache(context.getCacheDir(), MAX_CACHE_SIZE))
                    .addInterceptor(eTagInterceptor)
                    .build();
        }

        @Singleton
        @Provides
        CrashlyticsUtils provideCrashlyticsUtils( ) {
            // This writes the delegate's field, so a rebuilt component finds it set and reuses the
            // same CrashlyticsUtils.
            if (mCrashlyticsUtils == null)
                mCrashlyticsUtils = CrashlyticsUtils.instance();

            return mCrashlyticsUtils;
        }

    }
}
