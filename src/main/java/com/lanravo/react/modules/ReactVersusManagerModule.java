/*
 * Runs the native side of joining a versus match for JavaScript: it records the tournament and
 * match as current, registers the pending score and abort observer, and may request attestation
 * for cash play. It then either connects the synchronous client or shows a tutorial before
 * starting the game. The static runnable reads the match back from the shared context, so
 * setCurrentMatch must run before any game start. Dependencies arrive through a Dagger
 * subcomponent built in the constructor, so the injected fields are set before any bridge method
 * runs. A separate method asks for fine location permission and settles a promise with the
 * outcome.
 */
package com.lanravo.react.modules;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoRandomUtils;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

@ReactModule(name = ReactVersusManagerModule.REACT_CLASS)
public class ReactVersusManagerModule extends ReactContextBaseJavaModule
        implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ReactVersusManagerModule> {
    public static final String REACT_CLASS = "SKZReactVersusManager";
    private static final String TAG = "ReactVersusManagerModule";
    private static final String MESSAGE_KEY = "message";
    private static final String TITLE_KEY = "title";
    /**
     * This is static, so it is shared by every module instance. It reads the current tournament
     * and match at run time rather than capturing them, and it logs and starts nothing if either
     * is unset.
     */
    private static Runnable mGameStartRunnable = new Runnable() {
        @Override
        public void run() {
            Tournament currentTournament = LanravoContext.getCurrentTournament();
            Match currentMatch = LanravoContext.getCurrentMatch();

            if (null == currentTournament) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Tournament Not Found!");
            } else if (null == currentMatch) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Match Not Found!");
            } else {
                // Async tournaments start at once; sync tournaments start here only with a custom
                // server, because the lanravo-server sync path connects through YojimboSyncBridge
                // instead.
                boolean shouldStartGame = !currentTournament.isSynchronous() ||
                        (currentTournament.isSynchronous() && currentMatch.isCustomServerSync());
                if (shouldStartGame) {
                    GameUtils.startGame(HomeActivity.getHomeActivity());
                }
            }

        }
    };

    @Inject
    Context mContext;
    @Inject
    LocationUtils mLocationUtils;
    @Inject
    PermissionUtils mPermissionUtils;
    @Inject
    ReportScoreManager mReportScoreManager;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    Component mReactVersusModuleComponent;

    public ReactVersusManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Injection runs in the constructor, so mContext and the other injected fields are ready
        // before JavaScript can call a method.
        inject(LanravoApplicationDelegate.getComponent(), this);
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, ReactVersusManagerModule reactVersusManagerModule) {
        // build an instance of ReactVersusModuleComponent anytime the React Module is instantiated
        mReactVersusModuleComponent = appComponent.reactVersusModuleBuilder()
                .reactVersusModule(reactVersusManagerModule)
                .providerModule(new ProviderModule())
                .build();
        // inject into module
        mReactVersusModuleComponent.inject(reactVersusManagerModule);
    }


    @ReactMethod
    public void disableBackButton(Callback callback) {
    }

    @ReactMethod
    public void setEnableNavBarGesture(boolean value, Callback callback) {
    }

    @ReactMethod
    public void seedRandomForJoin(ReadableMap matchInfo) {
        // The parsed match is passed to the random utility's instance accessor, and nothing is
        // returned to JavaScript.
        LanravoRandomUtils.getInstance(Match.createFromReadableMap(matchInfo));
    }

    @ReactMethod
    public void passControlToPublisherForJoin(ReadableMap tournamentInfo, ReadableMap matchInfo) {
        // The chat connection is closed before the match is set up.
        LanravoModule.disconnectChat();
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(HomeActivity.getHomeActivity());
        // create java objects from ReadableMap objects - tournament and match contain methods used as helpers for checks
        Tournament tournament = Tournament.createFromReadableMap(tournamentInfo);
        Match match = Match.createFromReadableMap(matchInfo);

        // both tournament and match are required to set the current match
        if (null == tournament)
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null tournament object");
        if (null == match)
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null match object");
        // This must precede setPendingMatch and any game start, because both the score manager and
        // mGameStartRunnable read the current match from the shared context.
        LanravoContext.setCurrentMatch(tournament, match);
        mReportScoreManager.setPendingMatch(HomeActivity.getHomeActivity());
        AbortObserver abortObserver = AbortObserver.getInstance();
        // The observer tracks the user, match and tournament ids. It is then added to the process
        // lifecycle, so it receives app-wide foreground and background events.
        abortObserver.startObservingMatch(userPrefs.getUser().getId(), match.getId(), tournament.getId());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(abortObserver);

        // Attestation is requested only for cash tournaments on a real device outside the sandbox,
        // and only while the static flag shows it has not yet been checked.
        if (!AppUtils.isEmulator() && tournament.isCash() &&
                !LanravoPreferences.instance().isSandboxEnvironment() && !SecurityUtil.sHasCheckedAttestation) {
            SecurityUtil.getAttestation(mContext);
        }


        if (match.isLanravoServerSync()) {
            // If we are in Yojimbo, connect to the server
            YojimboSyncBridge.connectClient(match, tournament);
        } else {
            if (match.isCustomServerSync()) {
                // If we are in Custom server within Yojimbo Create flow
                LanravoModule.didConnectToMatch();
            }
            // this is called for: custom synch and async
            displayGameTutorial(tournament);
        }
    }

    @ReactMethod
    public void startLocationManager(ReadableMap promiseData, Promise promise) {
        // A title or message key present in promiseData overrides the default resource string. The
        // label for the settings button always comes from resources.
        Resources resources = mContext.getResources();
        String defaultTitle = resources.getString(R.string.needs_permission_title);
        String defaultMessage = resources.getString(R.string.location_permission_explanation);
        String title = promiseData.hasKey(TITLE_KEY) ? promiseData.getString(TITLE_KEY) : defaultTitle;
        String message = promiseData.hasKey(MESSAGE_KEY) ? promiseData.getString(MESSAGE_KEY) : defaultMessage;
        String openSettingsLabel = getReactApplicationContext().getResources().getString(R.string.go_to_location_permission_settings);
        mPermissionUtils.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                title,
                message,
                openSettingsLabel,
                (permission, didSucceed) -> {
                    if (!didSucceed) {
                        mLanravoPreferences.setHasDeniedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                        // The denial is recorded in preferences before the promise is rejected
                        // with a plain message.
                        promise.reject("Location Permission Denied");
                    } else {
                        // The promise resolves as soon as permission is granted, without waiting
                        // for the forced location update, whose result callback does nothing.
                        promise.resolve(true);
                        mLocationUtils.getForceUpdatedLocation(location -> {
                        });
                    }
                });
    }


    private void launchTutorialFragment(Fragment tutorialFragment) {
        // The fragment is added by tag only, with no container view. commitAllowingStateLoss
        // avoids an exception if the activity state has already been saved, at the cost of losing
        // the transaction if that state is restored.
        HomeActivity.getHomeActivity().getHomeFragmentManager()
                .beginTransaction().add(tutorialFragment, "TUTORIAL_FRAGMENT")
                .commitAllowingStateLoss();
    }


    private  void displayGameTutorial(Tournament currentTournament) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getCurrentActivity());

        // The general game tutorial takes priority and shows at most once. Its viewed flag is set
        // before launch.
        if (HomeActivity.getHomeActivity().isTutorialExists() && !lanravoPreferences.isGameTutorialViewed()) {
            GameTutorialFragment gameTutorialFragment = GameTutorialFragment.newInstance(true);
            lanravoPreferences.setGameTutorialViewed(true);
            launchTutorialFragment(gameTutorialFragment);
        } else if (currentTournament.getTutorialImageUrl() != null && !currentTournament.getTutorialImageUrl().equals("") &&
                !lanravoPreferences.isTournamentTutorialViewed(currentTournament.getId())) {
            launchTutorialFragment(GameTutorialFragment.newInstance(true, currentTournament.getTutorialImageUrl()));
            lanravoPreferences.setTournamentTutorialViewed(currentTournament.getId(), true);
        } else {
            // The game starts straight away only when no tutorial is due.
            executeGameStartRunnable();
        }
    }

    /**
     * Because this is public and static, it can trigger the game start without a module instance.
     * It runs the runnable on the calling thread.
     */
    public static void executeGameStartRunnable() {
        if (null == mGameStartRunnable) {
            ContraUtils.log(TAG, "e", "executeGameStartRunnable failed: Runnable Not Found!");
        } else {
            mGameStartRunnable.run();
        }
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    // =====================================
    // Dagger Definitions
    // =====================================
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface ReactVersusModuleScope {
    }

    /**
     * This is an empty module, and the inject method passes in an instance of it explicitly.
     */
    @dagger.Module
    public class ProviderModule {
    }

    @ReactVersusModuleScope
    @Subcomponent(modules = {ProviderModule.class})
    public interface Component {
        void inject(ReactVersusManagerModule versusManagerModule);

        @Subcomponent.Builder
        interface Builder {
            Component build();

            @BindsInstance
            Builder reactVersusModule(ReactVersusManagerModule reactVersusManagerModule);

            Builder providerModule(ProviderModule providerModule);
        }
    }
}
