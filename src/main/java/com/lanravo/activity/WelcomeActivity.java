/*
 * Entry screen that decides whether to show the welcome fragment or sign in with a stored single
 * sign-on account. onCreate either shows a startup-error dialog that exits the app, or loads
 * preferences and audio, may ask once for storage permission, and then calls checkUserState.
 * checkUserState chooses between the welcome fragment and promptSSO. promptSSO either signs in
 * automatically with the only account or shows an account picker, and both routes go through
 * loginWithAnonymousArchival with one of two result callbacks. onStart and onStop pair bus
 * registration with background music, and onDestroy flags the activity and releases ads, music and
 * the progress dialog.
 */
package com.lanravo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.WelcomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.music.LanravoAudioController;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.LanravoError;

public class WelcomeActivity extends PassThroughActivity implements ForgotLoginDialog.ResetPasswordListener,
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, WelcomeActivity> {
    /**
     * Intent extra key for a string list; when the list is non-empty, onCreate shows only the
     * error dialog and stops there.
     */
    public static String STARTUP_ERRORS = "lanravo_startup_errors";
    public static String EMULATOR_ERROR = "lanravo_emulator_error";

    public final static String WELCOME_ACTIVITY = "WELCOME_ACTIVITY";
    public final static String SIGN_IN_EXISTING = "lanravo.sign_in_existing";
    /**
     * Intent extra read in checkUserState; when true, the SSO picker is skipped and the welcome
     * fragment is shown.
     */
    public final static String IS_BACK_FROM_FTUE = "IS_BACK_FROM_FTUE";
    public final static String IS_DIALOG_SHOWED = "IS_DIALOG_SHOWED";

    /**
     * Built in inject from the application component and kept for the activity's lifetime.
     */
    private Component mWelcomeActivityComponent;
    /**
     * Stays null on the startup-error path. It is only read from flows that start in
     * checkUserState, which runs after it is set.
     */
    private LanravoUserPreferences mPref;
    private LanravoPreferences globalPref;
    public User mUser;

    /**
     * Volatile, so that callers of isOnDestroyCalled on other threads see the write made in
     * onDestroy.
     */
    private volatile boolean isOnDestroyCalled = false;

    private LanravoAudioController lanravoAudioController;
    private LoginUtil util;

    /**
     * Filled by mWelcomeActivityComponent.inject; used only after a successful automatic SSO
     * sign-in.
     */
    @Inject
    CrashlyticsUtils mCrashlyticsUtils;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, WelcomeActivity target) {
        // Binds this activity and an empty module into the subcomponent, then injects the @Inject
        // fields of this activity.
        mWelcomeActivityComponent = component.welcomeActivityBuilder()
                .welcomeActivity(target)
                .activityModule(new ActivityModule())
                .build();
        mWelcomeActivityComponent.inject(this);
    }


    @Override
    public void onCreate(Bundle icicle) {
        // Dagger injection runs before super.onCreate so fields injected from the superclass
        // (mPermissions, mLanravoUserPreferences) are set by the time the base class and this
        // method use them.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(icicle);
        util = LoginUtil.getInstance(this);

        ArrayList<String> startUpErrorsList;
        Intent intent = getIntent();
        // Null when the extra is absent, which the check below treats the same as an empty list.
        startUpErrorsList = intent.getStringArrayListExtra(STARTUP_ERRORS);
        // When startup errors are passed in, only the error dialog is shown; the early return
        // skips preferences and the audio controller, so those fields stay null for the life of
        // this activity, and onStart skips bus registration.
        if (startUpErrorsList != null && startUpErrorsList.size() > 0) {
            showErrorAlertDialogue(startUpErrorsList);
            return;
        }
        mPref = LanravoUserPreferences.instance(this);
        globalPref = LanravoPreferences.instance(this);
        mUser = mPref.getUser();
        lanravoAudioController = LanravoAudioController.getInstance(this);
        // The request is made only if the permission is missing and no earlier denial was stored.
        // A denial is saved in global preferences, so later launches skip the prompt.
        // checkUserState runs exactly once on either branch, after the result when a request is
        // made.
        if (!mPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !globalPref.hasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mPermissions.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, (permission, granted) -> {
                if (!granted) {
                    globalPref.setHasDeniedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                checkUserState();
            });
        } else {
            checkUserState();
        }
    }

    private void showErrorAlertDialogue(ArrayList<String> startUpErrorsList) {

        // The list's toString form is cleaned for display. For example, "[a, b]" loses its
        // brackets and each comma becomes a newline, giving "a" and " b" on separate lines; the
        // leading space is kept.
        new AlertDialog.Builder(this)
                .setTitle(R.string.skz_integration_menu_alert)
                .setMessage(getString(R.string.skz_integration_menu_failure_dialog) + '\n'
                        + startUpErrorsList.toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replace(",", "\n"))
                .setPositiveButton(R.string.skz_debug_menu_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The only button exits the app, so this dialog ends the session.
                        GameUtils.exitLanravo(WelcomeActivity.this);
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.warnIfSandbox(this);
    }

    /**
     * Called from onCreate, either directly or from the permission result.
     */
    public void checkUserState() {
        boolean isBackFromFtue = getIntent().getBooleanExtra(IS_BACK_FROM_FTUE, false);
        boolean hasSeenFTUESSO = mLanravoUserPreferences.hasSeenFTUESSO(); // Whether the user has already seen the FTUE SSO Account Picker

        AccountAuthController accountAuthController = AccountAuthController.getInstance(this, true);

        // The FTUE Account Picker for SSO is skipped if the user is back from FTUE, OR if there are no accounts, OR if they have seen the FTUE Acct. Picker before.
        boolean hasSeenFTUE = isBackFromFtue || accountAuthController.getAccountCount() < 1 || hasSeenFTUESSO;

        if (hasSeenFTUE) {
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        } else {
            promptSSO(accountAuthController);
            // Set right after promptSSO starts, before login or picking finishes. A failed or
            // abandoned sign-in therefore still skips the picker on later launches.
            mLanravoUserPreferences.setHasSeenFTUESSO(true); // Let Lanravo know we ve seen the FTUE Account Picker
        }
    }

    /**
     * Automatic sign-in needs exactly one account and a non-sandbox environment. Two or more
     * accounts, or sandbox even with one account, shows the picker instead.
     */
    private void promptSSO(AccountAuthController accountAuthController) {
        // if we find an account and the app is not in sandbox lets log in!
        if (accountAuthController.getAccountCount() == 1 && !globalPref.isSandboxEnvironment()) {
            // take the first account, and use that
            LanravoAccount lanravoAccount = accountAuthController.getLanravoAccounts().get(0);
            // The account name is passed as the auth-token argument and is also the key used to
            // look up the stored credential.
            loginWithAnonymousArchival(lanravoAccount.getName(), accountAuthController.getUserCredential(lanravoAccount.getName()), ssoAutomaticSignInCallback(this));
        } else {
            // We found more than the one or we are in sandbox meaning we want to display the picker
            LanravoAccountPicker.displayAccountPicker(this, new LanravoAccountPicker.AccountPickerHandler() {
                @Override
                public void completion(LanravoAccount lanravoAccount) {
                    handleSelectedAccount(lanravoAccount);
                }
            });
        }
    }

    /**
     * A null account means the picker closed without a choice. The seen-FTUE flag is then cleared
     * and the welcome fragment shown.
     */
    private void handleSelectedAccount(LanravoAccount lanravoAccount) {
        if (lanravoAccount != null) {
            AccountAuthController accountAuthController = AccountAuthController.getInstance(WelcomeActivity.this);
            String authToken = lanravoAccount.getName();
            loginWithAnonymousArchival(authToken, accountAuthController.getUserCredential(authToken), ssoAccountPickerCallback(WelcomeActivity.this));
        } else {
            mPref.setSeenFTUE(false);
            setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The audio controller is not set up when startup errors are shown
        if (lanravoAudioController == null) {
            return;
        }
        // Registered here, as onStop unregisters, so a player coming back gets the bus again.
        SingletonBus.INSTANCE.register(this);
        // Pairs with setPaused(true) in onStop.
        SingletonBus.INSTANCE.setPaused(false);
        lanravoAudioController.playLanravoBackgroundMusic(this);
        // Both music and sound-effect volume are reset to full on every start.
        lanravoAudioController.setLanravoMusicVolume(1.00f);
        lanravoAudioController.setSFXVolume(1.00f);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lanravoAudioController != null) {
            lanravoAudioController.stopLanravoBackgroundMusic(this);
        }
        // On the startup-error path onStart returns before registering, so this unregister can run
        // for an activity that was never registered. Any exception is printed and swallowed so
        // onStop still completes.
        try {
            SingletonBus.INSTANCE.unregister(this);
            SingletonBus.INSTANCE.setPaused(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that code checking isOnDestroyCalled during teardown
        // already sees true.
        isOnDestroyCalled = true;
        super.onDestroy();
        AdProviderMoPub.onDestroy();
        if (lanravoAudioController != null) {
            lanravoAudioController.destroyLanravoBackgroundMusic(this);
        }
        // Dismisses the progress dialog that the account-picker success path may have shown.
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    public boolean isOnDestroyCalled() {
        return isOnDestroyCalled;
    }

    /**
     * Login callbacks can arrive late. The destroyed check drops those transactions, and
     * commitAllowingStateLoss lets a commit go through after state is saved. Each replacement is
     * pushed on the back stack under "welcome".
     */
    private void setFragment(final Fragment newFragment, final String tag) {
        if (isDestroyed()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, newFragment, tag)
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        final String tag = "SKZ_SIGN_IN_FRAGMENT";
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            // With the sign-in fragment present, back either exits the app or restarts through
            // RelaunchActivity, depending on the global exit setting.
            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(WelcomeActivity.this);
            } else {
                startActivity(new Intent(WelcomeActivity.this, RelaunchActivity.class));
                finish();
            }
            return;
        }
        getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT");
        // From any other screen, back exits the app after a 300 ms delay.
        GameUtils.exitLanravoWithDelay(WelcomeActivity.this, 300);
    }

    @Override
    public void resetPasswordRequestSent() {
        // Callback from ForgotLoginDialog once a reset request was sent; it shows a confirmation
        // alert.
        GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false)
                .show(getSupportFragmentManager());
    }


    private void launchForgotPassword() {
        ForgotLoginDialog dialog = ForgotLoginDialog.newInstance();
        // Cancelling the forgot-password dialog returns the user to the sign-in fragment.
        dialog.setOnCancelRunnable(new Runnable() {
            @Override
            public void run() {
                setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
            }
        });
        dialog.show(getSupportFragmentManager(), "forgot_login_dialog");
    }


    /**
     * Wraps LoginUtil's sign-in and forwards success and failure unchanged to the given callback,
     * so both SSO routes share one login call.
     */
    private void loginWithAnonymousArchival(String authToken, String credentials, final LanravoCallback<Activity> postLoginCallback) {
        util.loginWithAnonymousArchival(authToken, credentials, this, true, true, new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity object) {
                postLoginCallback.success(object);
            }

            @Override
            public void failure(LanravoError error) {
                postLoginCallback.failure(error);
            }
        });
    }

    /**
     * Result handling for the one-account automatic sign-in. Success clears the pending account,
     * opens home and refreshes crash-report data. Failure logs the error and falls back to the
     * welcome fragment.
     */
    private LanravoCallback<Activity> ssoAutomaticSignInCallback(final FragmentActivity activity) {
        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity object) {
                // cleanup pending account
                AccountAuthController accountAuthController = AccountAuthController.getInstance(WelcomeActivity.this);
                accountAuthController.clearPendingAccount(WelcomeActivity.this);
                LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);
                mCrashlyticsUtils.updateCrashlyticsData();
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Welcome failed to login user");
                setFragment(WelcomeFragment.newInstance(), "SKZ_WELCOME_FRAGMENT");
            }
        };
    }

    /**
     * Result handling for a picker-chosen account. Success clears the pending account and hands a
     * runnable to checkDeferredFriendTournament, which shows the progress dialog and opens home
     * when run. Failure shows an alert offering the forgot-password dialog or the sign-in
     * fragment.
     */
    private LanravoCallback<Activity> ssoAccountPickerCallback(final FragmentActivity activity) {
        return new LanravoCallback<Activity>(this, false, false) {
            @Override
            public void success(Activity object) {
                AccountAuthController accountAuthController = AccountAuthController.getInstance(WelcomeActivity.this);
                accountAuthController.clearPendingAccount(WelcomeActivity.this);
                final Runnable tourneyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.show(getSupportFragmentManager());

                        LoginUtil.launchHomeAfterSignInNoFtue(WelcomeActivity.this, true, false, true);

                    }
                };

                util.checkDeferredFriendTournament(tourneyRunnable);
            }

            @Override
            public void failure(LanravoError error) {
                new AlertDialog.Builder(WelcomeActivity.this)
                        .setTitle(R.string.skz_sign_in_error_title)
                        .setMessage(R.string.skz_sign_in_error_prompt)
                        .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchForgotPassword();
                            }
                        })
                        .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setFragment(new SignInFragment(), "SKZ_SIGN_IN_FRAGMENT");
                            }
                        })
                        .create()
                        .show();
            }
        };
    }

    /**
     * Per-activity Dagger subcomponent created through the application component's
     * welcomeActivityBuilder in inject.
     */
    @WelcomeActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder welcomeActivity(WelcomeActivity welcomeActivity);

            Builder activityModule(ActivityModule module);

            Component build();
        }

        void inject(WelcomeActivity activity);
    }

    /**
     * Provides no bindings; an instance is still handed to the builder in inject.
     */
    @dagger.Module
    public class ActivityModule {
    }

    /**
     * Runtime-retained scope annotation that ties bindings to the WelcomeActivity subcomponent.
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface WelcomeActivityScope {
    }
}
