package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.GsonBuilder;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * The core object that provides the public api for controlling the SDK functionality.
 */
public final class LanravoControlCenter implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {
    private static final String TAG = "LANRAVO_CONTROL_CENTER";
    private static final String OUT_OF_DATE_PROMPT = "out.of.date.prompt";
    private static final int LOADING_DELAY_MS = 500;
    private static final int MAX_FETCH_SETTINGS_RETRIES = 2;
    private static final int RETRY_SETTINGS_DELAY_MS = 1000;

    /**
     * Single process-wide instance; get returns null until create has been called.
     */
    private static LanravoControlCenter mControlCenter;
    private static Map<String, String> settings;
    private boolean settingsCallCompleted = false;
    private boolean outOfDateEnabled = true;
    //counter to track the number of times settings call has been retried
    private int fetchSettingsRetryCount = 0;
    private boolean mHasFinishedPollingSyncScores = false;

    private final ReportScoreManager.ReportScoreListener mReportScoreListener = new ReportScoreManager.ReportScoreListener() {
        @Override
        public void onReportResult(HashMap result) {
            if (result != null) {
                mReactController.emit("DisplayMatchResults", new GsonBuilder()
                    .serializeNulls()
                    .create()
                    .toJson(result));
            } else {
                ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "SubmitScore for Match Failed: %s", result));
            }
        }
    };

    InitializationListener callbackListener;
    private List<RequiredSetupListener> mRequirementsListeners = new ArrayList<>();


    private SharedPreferences mDefaultPreferences;

    private LanravoControlCenter(Context context) {
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Inject LanravoApi mLanravoApi;
    @Inject LanravoReactNativeController mReactController;
    @Inject PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject IntegrationVerification mIntegration;
    @Inject DeepLinkUtil mDeepLinkUtil;
    @Inject ReportScoreManager mReportScoreManager;
    @Inject DeviceUtils mDeviceUtils;
    @Inject @Named("Current") Provider<Activity> mActivity;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoControlCenter controlCenter) {
        mControlCenterComponent = appComponent.controlCenterBuilder()
            .controlCenter(controlCenter)
            .controlModule(new ControlModule())
            .build();

        mControlCenterComponent.inject(this);
    }

    /**
     * Creates the instance of the control center
     * @param context Application context used to initialize the game's shared preferences
     */
    public static void create(Context context) {
        // Only the first context is kept; later calls do nothing.
        if (mControlCenter == null) {
            mControlCenter =  new LanravoControlCenter(context);
        }
    }

    /**
     * Returns a singleton instance of the control center.
     * @return LanravoControlCenter or null if no prior existence can be found
     */
    public static LanravoControlCenter get() {
        return mControlCenter;
    }

    // ControlCenterScope is defined and works just like @Singleton from Dagger,
    // but it is unique to components (i.e. Component and Subcomponent)
    @ControlCenterScope
    @Subcomponent(modules = {ControlModule.class})
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            Component build();
            @BindsInstance Builder controlCenter(LanravoControlCenter instance);
            Builder controlModule(ControlModule module);
        }

        void inject(LanravoControlCenter controlCenter);
    }
    private Component mControlCenterComponent;

    /**
     * Adds a requirements listener that will be called when the Lanravo SDK has finished
     * retrieving the settings from the server.
     * @param listener to be added.
     */
    public void addRequirementsListener(RequiredSetupListener listener) {
        mRequirementsListeners.add(listener);
    }

    /**
     * Initializes the Control Center and will callback the listener when requirements are met.
     * @param activity Activity where initialization will be started
     * @Param listener A listener that will be notified when requirements are met.
     */
    public void initialize(Activity activity, InitializationListener listener) {
        // check to ensure our preconditions are met
        callbackListener = listener;

        LanravoApplicationDelegate.initDagger(activity);
        // Injection runs on the static instance, so create must have been called first; until this
        // line the @Inject fields are null.
        mControlCenter.inject(LanravoApplicationDelegate.getComponent(), mControlCenter);

        // When verification fails, settings are never fetched and neither listener callback is
        // made here.
        if (!mIntegration.verify(listener)) {
            return;
        }

        requiredSetup();
    }

    /**
     * All pre-conditions for initializing necessary data stuff will be handled here.
     * For now, it is just settings.
     */
    private void requiredSetup() {
        fetchSettings();
    }

    public void retryFetchSettings() {
        fetchSettings();
    }

    private void fetchSettings() {
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                onSettingsSuccess(settingCells);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e",
                        String.format(Locale.getDefault(), "Error getting Game Settings: msg: %s, response: %s, url: %s, successType: %s, cause: %s",
                                error.getMessage(), error.getResponse(), error.getUrl(), error.getSuccessType(), error.getCause()));
                // A 403 is read as the binary being refused; its body may carry the
                // out.of.date.prompt setting, which must be parsed before onSettingsFailure picks
                // the disabled mode from outOfDateEnabled.
                if (error.getResponse() != null && error.getResponse().getStatus() == 403) {
                    setIsOutOfDateEnabled(error.getResponse().getBody());
                    onSettingsFailure(true,false);
                } else {
                    onSettingsFailure(false,(error.getKind() == RetrofitError.Kind.NETWORK));
                }
            }
        });
    }

    // on a 403 response the body tells us whether to show the update app prompt or not.
    private void setIsOutOfDateEnabled(TypedInput body) {
        try (InputStream in = body.in(); Scanner scanner = new Scanner(in)) {

            // Only the first line of the body is parsed; an empty body leaves json empty,
            // JSONArray throws, and outOfDateEnabled keeps its previous value.
            String json = "";
            if (scanner.hasNextLine()) {
                json = scanner.nextLine();
            }

            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i);
                String key = object.getString("key");
                String value = object.getString("value");

                // The first matching key wins. Boolean.valueOf yields false for any value other
                // than a case-insensitive "true".
                if (key.equals(OUT_OF_DATE_PROMPT)) {
                    outOfDateEnabled = Boolean.valueOf(value);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateRequirementsListeners() {
        for (RequiredSetupListener listener : mRequirementsListeners) {
            listener.onRequirementsComplete();
        }
        mRequirementsListeners.clear();
    }

    private void onSettingsSuccess(SettingCell[] settingCells) {
        mLanravoPreferences.updateSettings(settingCells);

        settings = mLanravoPreferences.getSettings();

        // hasLaunchRequirements reads this flag; it is set only after the settings have been
        // stored and the static map refreshed.
        settingsCallCompleted = true;

        // Listeners are called, once the settings are stored, and then cleared, so each registered
        // listener fires once per successful fetch; later additions wait for the next success.
        updateRequirementsListeners();

        prepareSDK();

        // callbackListener is whatever the last initialize call passed in; it must be non-null by
        // the time settings arrive.
        callbackListener.onSuccess();
    }

    private void onSettingsFailure(boolean unauth, boolean retry) {
        // Only network-kind failures are retried, at most MAX_FETCH_SETTINGS_RETRIES (2) times, so
        // three attempts in all, each retry RETRY_SETTINGS_DELAY_MS (1000 ms) after the failure. A
        // 403 is never retried.
        if (retry && !unauth && (fetchSettingsRetryCount < MAX_FETCH_SETTINGS_RETRIES)) {
            fetchSettingsRetryCount++;
            ContraUtils.log(TAG, "w", "Settings call failed, retrying. Retry count: " + fetchSettingsRetryCount);

            (new Handler()).postDelayed(this::retryFetchSettings, RETRY_SETTINGS_DELAY_MS);
        } else {
            // not retrying anymore; reset the retry count
            fetchSettingsRetryCount = 0;

            // return out of date
            LanravoConstants.AppDisabledMode mode;

            // Mode order matters: a 403 with the prompt enabled gives BINARY_DISABLED_MODE; a
            // prompt turned off gives FORCE_UPDATE_DISABLED whatever the failure; anything else
            // gives NO_NETWORK_MODE.
            if (outOfDateEnabled && unauth)
                mode = LanravoConstants.AppDisabledMode.BINARY_DISABLED_MODE;
            else if (!outOfDateEnabled)
                mode = LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED;
            else
                mode = LanravoConstants.AppDisabledMode.NO_NETWORK_MODE;

            callbackListener.onError("Settings fetch failed", mode);
        }
    }

    private FragmentManager getSupportFragmentManager() {
        FragmentManager fm = null;
        Activity activity = mActivity.get();
        // Returns null when there is no current activity or it is not a FragmentActivity;
        // getFragment then also returns null.
        if (activity != null && activity instanceof FragmentActivity) {
            fm = ((FragmentActivity) activity).getSupportFragmentManager();
        }
        return fm;
    }

    private Fragment getFragment(FragmentManager fm, String tag) {
        return fm != null ? fm.findFragmentByTag(tag) : null;
    }

    private void prepareSDK() {
        mReactController.releaseStaleAssets();
    }

    /**
     * This method processes an intent that started the mobile app and determines what should
     * be shown based on the deep link used.
     *
     * @param intent
     */
    public void processDeepLinkIntent(Intent intent) {
        mDeepLinkUtil.processDeepLinkIntent(intent);
    }

    /**
     * Displays an initialization failure dialog to the user. (i.e. AppId or SecretKey were bad.)
     * @param activity Activity that is currently active.
     * @param message Message to display to the user.
     */
    public void showInitializationFailureDialog(final Activity activity, String message) {
        // Activities that cannot host the support dialog get a toast and are finished immediately.
        if (!(activity instanceof AppCompatActivity)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(message, false, true);
        // The listener is set through a static setter, which show() hands to this dialog; both
        // buttons finish the activity.
        GeneralAlertDialog.setListener(new InitializationFailureDialog(activity));
        dialog.show(((AppCompatActivity)activity).getSupportFragmentManager());
    }

    /**
     * Intended to register a particular activity as a Dagger activity.
     * @param activity Activity to register as a Dagger activity.
     */
    void registerActivity(Activity activity) {
        LanravoApplicationDelegate.registerDaggerActivity(activity);
    }

    /**
     * Cancels the Lanravo notification from bringing the player back if they are
     * in game.
     * @param activity Activity to use when canceling the callback.
     */
    public void cancelUnfinishedGameNotification(Activity activity) {
        // The request code and an intent with the same receiver class must match the ones used when
        // the alarm was scheduled, otherwise cancel finds no alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, LocalNotificationService.REQUEST_CODE, new Intent(activity, LocalNotificationReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Returns the user to the Lanravo SDK (for example: after they have returned from a game).
     * @param activity Activity (context) used to transition to the Lanravo SDK
     */
    void returnToLanravo(Activity activity) {
        Intent homeActivity = new Intent(activity, HomeActivity.class);
        // The context class loader is set so the Match extra can be unparcelled with the app's
        // classes.
        homeActivity.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());
        homeActivity.putExtra("plow_type", LanravoConstants.SUBMIT_SCORE);
        homeActivity.putExtra("plow_match", LanravoContext.getCurrentMatch());

        // Starting the activity is posted to the UI thread so this may be called from the game's
        // thread.
        activity.runOnUiThread(() -> {
            activity.startActivityForResult(homeActivity, 2455);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        });
    }

    /**
     * Cleanup that must happen after a game is completed.
     * @param activity Activity (context) where the cleanup should happen.
     */
    void executeGameCleanup(Activity activity) {
        ReplayUtil.stopReplay();
        LanravoContext.clearCurrentMatch();

        cancelUnfinishedGameNotification(activity);

        mDeviceUtils.sendPreviousOrientation();
    }

    /**
     * Reports the score for a match.
     * @param activity Activity (context) of where the score is being reported.
     * @param score Score of the user. This will determine winner/loser.
     * @param listener Listener to be notified when the submission of the score has completed.
     */
    void reportScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        // do not allow report score to be called if we haven't had a match.
        Match match = LanravoContext.getCurrentMatch();

        if (match != null) {
            if (match.isLanravoServerSync()) {
                reportSyncScore(activity, score, listener);
            } else if (match.isCustomServerSync())  {
                reportCustomServerSyncScore(activity, score, listener);
            } else {
                reportAsyncScore(activity, score, listener);
            }
        }
    }

    private void reportSyncScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        // While a sync tournament is still in progress, the report is deferred: the bridge calls
        // reportScore again on match completion, which re-reads the current match and tournament.
        if (isSyncTournamentPending()) {
            handleMatchCompleted(activity, score, listener);
        } else {
            handleSyncShutdown();
            submitScore(activity, score);
            // Reset before polling starts so handleSyncPLOWTransition keeps waiting until this
            // poll sees all scores reported.
            mHasFinishedPollingSyncScores = false;
            pollSyncScores(new Handler(Looper.getMainLooper()), activity, listener);
        }
    }

    private void reportCustomServerSyncScore(Activity activity, BigDecimal score, ReportScoreManager.ReportScoreListener listener) {
        // Same as ASYNC.
        reportAsyncScore(activity, score, listener);
    }

    private boolean isSyncTournamentPending() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        Match match = LanravoContext.getCurrentMatch();

        // The current match is dereferenced here without a null check; callers reach this only
        // through reportScore, which has already checked it.
        return tournament != null && match.isLanravoServerSync() && !tournament.isSyncCompleted();
    }

    private void handleMatchCompleted(Activity activity, BigDecimal score,
                                      ReportScoreManager.ReportScoreListener listener) {
        YojimboSyncBridge.handleMatchCompleted(() -> {
            reportScore(activity, score, listener);
        });
    }

    private boolean shouldMakeYojimboCall() {
        Match match = LanravoContext.getCurrentMatch();

        // Only shutdown the client if we know we have a Lanravo SYNC match.
        return match != null && match.isLanravoServerSync();
    }

    private void handleSyncShutdown() {
        if (shouldMakeYojimboCall()) {
            ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    private void pollSyncScores(Handler handler, Activity activity, ReportScoreManager.ReportScoreListener listener) {
        if (mReportScoreManager.areScoresReported()) {
            listener.onScoresReported();
            mHasFinishedPollingSyncScores = true;
        } else {
            mReportScoreManager.fetchSyncScores(activity);
            // Polling repeats every LOADING_DELAY_MS (500 ms) with no upper bound until
            // areScoresReported returns true.
            handler.postDelayed(() -> pollSyncScores(handler, activity, listener), LOADING_DELAY_MS);
        }
    }

    private void reportAsyncScore(Activity activity, BigDecimal score,
                                  ReportScoreManager.ReportScoreListener listener) {
        // Async scores are submitted with a 500 ms delay, yet the listener is told at once that
        // scores are reported.
        submitScore(activity, score, LOADING_DELAY_MS);
        listener.onScoresReported();
    }

    private void submitScore(Activity activity, BigDecimal score) {
        submitScore(activity, score, 0);
    }

    private void submitScore(Activity activity, BigDecimal score, int delay) {
        final AbortObserver observer = AbortObserver.getInstance();
        Match match = LanravoContext.getCurrentMatch();
        LanravoUserPreferences manager = LanravoUserPreferences.instance(activity);
        User currentUser = manager.getUser();

        // Without a current match or stored user nothing is submitted and the listener is never
        // called.
        if (match == null || currentUser == null) return;

        ReportScoreManager.ReportScoreListener listener = getReportScoreListener(match.isLanravoServerSync());

        // A null score is sent as an abort, using the abort type recorded by AbortObserver.
        if (score != null) {
            mReportScoreManager.submit(currentUser, match, score, listener,
                delay);
        } else {
            mReportScoreManager.abort(currentUser, match, listener, delay,
                observer.getAbnormalAbortType());
        }
    }

    /**
     * Async matches share mReportScoreListener; sync matches get a wrapper that holds the results
     * back until score polling completes.
     */
    private ReportScoreManager.ReportScoreListener getReportScoreListener(Boolean isSync) {
        if (!isSync) {
            return mReportScoreListener;
        }

        return new ReportScoreManager.ReportScoreListener() {
            @Override
            public void onReportResult(HashMap result) {
                handleSyncPLOWTransition(result);
            }
        };
    }

    // Waits until sync score polling has finished before showing the match results.
    private void handleSyncPLOWTransition(HashMap result) {

        // A null result skips the wait and goes straight to mReportScoreListener, which only logs
        // it.
        if (result != null && !mHasFinishedPollingSyncScores) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> handleSyncPLOWTransition(result), LOADING_DELAY_MS);
        } else {
            mReportScoreListener.onReportResult(result);
        }
    }

    /**
     * Indicates whether or not the game has all the necessary components for initialization.
     * @return Boolean representing the status of component retrieval.
     */
    public boolean hasLaunchRequirements() {
        return settingsCallCompleted;
    }

    @dagger.Module
    class ControlModule {

    }

    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface ControlCenterScope{}

    static class InitializationFailureDialog implements GeneralAlertDialog.NoticeDialogListener {
        private final Activity activity;

        InitializationFailureDialog(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            activity.finish();
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            activity.finish();
        }
    }

    public interface RequiredSetupListener {
        public void onRequirementsComplete();
    }

    public interface InitializationListener {
        public void onSuccess();
        public void onError(String message, LanravoConstants.AppDisabledMode mode);
    }
}
