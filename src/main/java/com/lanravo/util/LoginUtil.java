/*
 * Drives sign-in for one Activity and reports the outcome through the caller's Runnables. The
 * steps are a credential login, a user fetch, an account checkin and a settings download, with
 * local data reset between them. login hands off to userCallback, which fans out into independent
 * checkin and settings requests. loginWithAnonymousArchival adds a credential check and archives
 * the current user before it calls login. The instance holds the activity, a progress dialog, and
 * preference and API handles, all bound at construction. Static helpers build an error dialog and
 * start the home screen, and checkDeferredFriendTournament opens a friend-tournament deep link
 * that the server reports for a fresh install.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LoginUtil {
	/**
	 * Single cached instance, replaced whenever getInstance is given a different Activity.
	 */
	private static LoginUtil mInstance;

	private Activity activity;
	private ProgressDialog progress;
	private LanravoPreferences prefGlobal;
	private LanravoUserPreferences mPrefs;
	private ApiClient apiClient;
	private UserApi userApi;
    private LanravoApi lanravoApi;

    /**
     * The instance is kept while callers pass the same Activity; another Activity gets a new
     * instance bound to it, so a finished screen is not kept or used.
     */
    public static LoginUtil getInstance(Activity activity) {
        if (mInstance == null || mInstance.activity != activity) {
            mInstance = new LoginUtil(activity);
        }
        return mInstance;
    }

    private LoginUtil(Activity activity) {
        this.activity = activity;
        this.apiClient = LanravoApplicationDelegate.getApiClient();
        this.userApi = apiClient.user();
        this.lanravoApi = apiClient.api();
        // The dialog is bound to this instance's activity. This class configures it and dismisses
        // it, but never shows it.
        this.progress = new ProgressDialog(this.activity);
        this.mPrefs = LanravoUserPreferences.instance(this.activity);
        this.prefGlobal = LanravoPreferences.instance(this.activity);
    }

    public static AlertDialog getAlertDialog(Activity activity, String text) {
        return new AlertDialog.Builder(activity).setTitle("Error").setMessage(text).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // Just dismiss the alertDialog, no action
            }
        }).create();
    }

    /**
     * The progress dialog is only configured here. On success, the user is fetched, and if the
     * stored username differs from the new one, clearDBOnExists runs first so the other account's
     * rows are not carried over. On failure onFailed runs first, then a toast. An error message
     * equal to "400 Bad Request" is shown as wrong credentials and anything else as the service
     * being unavailable. onFinish runs only after userCallback's settings request succeeds.
     */
    public void login(final String userName, String password, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch, boolean saveCredentials) {
        progress.setMessage("Login in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        FragmentActivity homeActivity = null;
        // LanravoCallback takes a FragmentActivity, so any other activity type passes null.
        if (activity instanceof FragmentActivity) {
            homeActivity = (FragmentActivity) activity;
        }
        apiClient.login(userName, password, new LanravoCallback(homeActivity, false, false) {
            @Override
            public void success(Object result) {
                // When no username is stored, nothing is cleared.
                if (mPrefs.getUsername() != null && mPrefs.getUsername().equals(userName) == false) {
                    LanravoDBHelper.getInstance(LoginUtil.this.activity).clearDBOnExists();
                }
                userApi.getUser(userCallback(LoginUtil.this.activity, onFinish, onFailed, mustLaunch));
            }

            @Override
            public void failure(LanravoError error) {
                onFailed.run(); // Notify caller that this function is unable to login to server to get an account
                if (error.getMessage().equals("400 Bad Request"))
                    Toast.makeText(LoginUtil.this.activity, "Please enter the correct user name/password", Toast.LENGTH_LONG).show();
                else {
                    ContraUtils.log("LoginUtils", "e", error.getMessage());
                    Toast.makeText(LoginUtil.this.activity, "Error: service unavailable", Toast.LENGTH_SHORT).show();
                }
            }
        }, saveCredentials);
    }

    /**
     * On success the order is tracking, checkin, local reset, storing the new user, then settings.
     * Checkin and settings run independently, so the checkin failure path can call onFailed even
     * when the settings path calls onFinish. Every failure path dismisses the progress dialog
     * before calling onFailed.
     */
    public Callback<User> userCallback(final Context context, final Runnable onFinish, final Runnable onFailed, final boolean mustLaunch) {
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId(), true);
                LanravoPreferences.instance(context).setShouldForceSaveAccount(false);
                // A successful checkin only logs; it does not gate onFinish.
                userApi.userCheckin(user.getId(), new UserApi.DummyRequest(),
                        new LanravoCallback<Response>(null) {
                            @Override
                            public void success(Response response) {
                                ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                            }

                            @Override
                            public void failure(LanravoError error) {
                                progress.dismiss();
                                ContraUtils.log("LoginUtils", "e", error.getMessage());
                                Toast.makeText(LoginUtil.this.activity,
                                                "Error: service unavailable", Toast.LENGTH_SHORT).show();
                                onFailed.run(); // Notify caller that this function is unable to login to server to get an account
                            }
                        });
                // The reset runs before getSettings is issued, so the settings saved in its
                // callback are written after the clear.
                if (checkDatabase(context)) {
                    LanravoDBHelper.getInstance(context).clearDB();
                }
                LanravoPreferences.instance(context).clearPrefsExceptGrantInfoAndOtaConfig();
                LanravoModule.disableTutorialsForLogin(activity);
                // The user is stored after the preference reset, and first launch and the
                // first-time experience are marked as done.
                mPrefs.updateUser(user);
                mPrefs.setFirstLaunch(false);
                mPrefs.setHasSeenFTUE(true);
                lanravoApi.getSettings(new Callback<SettingCell[]>() {
                    @Override
                    public void success(SettingCell[] settings, Response response) {
                        // Settings are saved only when mustLaunch is true, but onFinish runs
                        // either way.
                        if (mustLaunch) {
                            prefGlobal.updateSettings(settings);
                        }
                        onFinish.run();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progress.dismiss();
                        ContraUtils.log("LoginUtils", "e", error.getMessage());
                        Toast.makeText(LoginUtil.this.activity, "Error: service unavailable",
                                        Toast.LENGTH_SHORT).show();
                        onFailed.run(); // Notify caller that this function is unable to login to server to get an account
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                progress.dismiss();
                ContraUtils.log("LoginUtils", "e", error.getMessage());
                Toast.makeText(LoginUtil.this.activity, "Error: service unavailable",
                        Toast.LENGTH_SHORT).show();
                onFailed.run(); // Notify caller that this function is unable to login to server to get an account
            }
        };
    }

    private boolean checkDatabase(Context context) {
        // Checks for a file named lanravo.db; a database under any other name is not detected here.
        File database = context.getDatabasePath("lanravo.db");
        return database.exists();
    }

    /**
     * Sets all three tutorial flags so the home screen skips onboarding. The current screen is
     * finished only when concludeActivity is set and it is a WelcomeActivity or HomeActivity; any
     * other activity stays on the stack. USER_DID_LOGIN is set on every call, and LAUNCH_SSO only
     * when requested. clearTop brings an existing HomeActivity forward by closing the activities
     * above it.
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean concludeActivity, boolean clearTop, boolean launchSSO) {
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("USER_DID_LOGIN", true);
        if (launchSSO) {
            intent.putExtra("LAUNCH_SSO", true);
        }
        if (activity instanceof WelcomeActivity || activity instanceof HomeActivity) {
            if (concludeActivity)
                activity.finish();
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

  /**
     * Asks the server whether this install is associated with a friend tournament.
     *
     * If the response has a match code and a match id, the deep link intent for it
     * is processed.
     *
     * @param runnable    Occurs after request complete
     */
  public void checkDeferredFriendTournament(final Runnable runnable) {
      // A null manager does not skip the check; the request is still made.
      PreferencesManager.LanravoManager lanravoPreferencesManager = LanravoApplicationDelegate.getLanravoPreferencesManager();

      // Only a fresh install checks for a deferred friend tournament
      if(lanravoPreferencesManager != null && !lanravoPreferencesManager.isFreshInstall()) {
          runnable.run();
          return;
      }
      ContraUtils.log(getClass().getSimpleName(), "d", "Checking for deferred friend tournament");
      // runnable runs once on every path: when the call succeeds, when it fails, and when no
      // tournament is reported.
      userApi.getUserDeferredFriendTournament(new Callback<UserApi.DeferredTournamentResponse>() {
          @Override
          public void success(UserApi.DeferredTournamentResponse deferredTournamentResponse, Response response) {
              // Both match_code and match_id are needed to build the intent. If either is missing,
              // nothing is opened.
              if (deferredTournamentResponse.match_code != null && deferredTournamentResponse.match_id != null) {
                  Intent friendTournamentIntent = LanravoApplicationDelegate.getDeepLinkUtil().getDirectIntent(null,
                          deferredTournamentResponse.match_id,
                          deferredTournamentResponse.match_code,
                          DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN);

                  LanravoApplicationDelegate.getDeepLinkUtil().processDeepLinkIntent(friendTournamentIntent);
              }
              runnable.run();
          }

          @Override
          public void failure(RetrofitError error) {
              runnable.run();
          }
      });
  }

  /**
     * Verifies the credentials, archives the current anonymous user if there is one, then logs in.
     *
     * @param username                     Username from Login screen.
     * @param password                     Password from Login screen.
     * @param activity                     Activity performing the login action.
     * @param logoutCurrentUserOnFailure   Passed on to login.
     * @param mustLaunch                   Passed on to login.
     * @param postLoginCallback            Callback
     **/
    public void loginWithAnonymousArchival(final String username,
                                final String password,
                                final FragmentActivity activity,
                                final boolean logoutCurrentUserOnFailure,
                                final boolean mustLaunch,
                                final LanravoCallback<Activity> postLoginCallback ) {

        // Takes its own API handles from the application delegate instead of using the instance
        // fields.
        final ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        final UserApi userApi = apiClient.user();
        final User anonymousUser = mPrefs.getUser();
        
        // With no stored user there is nothing to archive, so the credential check is skipped and
        // login runs directly.
        if (anonymousUser == null) {
            ContraUtils.log("LoginUtils", "d", "No anonymous user to archive.");
            login(username, password,
                    () -> postLoginCallback.success(activity),
                    () -> postLoginCallback.failure(null),
                    mustLaunch,
                    logoutCurrentUserOnFailure);
            return;
        }

        // Credentials are checked first, so the stored user is archived only after the server
        // accepts them.
        apiClient.verifyCredentials(username, password, new LanravoCallback(activity, false, false) {
            @Override
            public void success(Object result) {
                ContraUtils.log("LoginUtils",
                        "d",
                        "Login credentials validated, archiving anonymous user");
                final String anonId = anonymousUser.getId();
                UserApi.UserPatch patch = new UserApi.UserPatch();
                patch.archive_user = true;
                // Sets archive_user on the stored user's record. login follows whether or not the
                // patch succeeds, so a failed archive does not block sign-in.
                userApi.updateUser(
                        anonId,
                        patch,
                        new Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                ContraUtils.log("LoginUtils",
                                        "d",
                                        "Successfully marked user as anonymous: " + anonId);
                                login(username, password,
                                        () -> postLoginCallback.success(activity),
                                        () -> postLoginCallback.failure(null),
                                        mustLaunch,
                                        logoutCurrentUserOnFailure);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                ContraUtils.log("LoginUtils",
                                        "d",
                                        "Error while marking user as anonymous: " + error.getMessage());
                                // Same login call as the success path; the archive error is only
                                // logged.
                                login(username, password,
                                        () -> postLoginCallback.success(activity),
                                        () -> postLoginCallback.failure(null),
                                        mustLaunch,
                                        logoutCurrentUserOnFailure);
                            }
                        });

            }
            @Override
            public void failure(LanravoError error) {
                ContraUtils.log("LoginUtils",
                        "d",
                        "Failed to validate credentials, don't attempt login.");
                // Rejected credentials end the flow here with the server's error, whereas a later
                // login failure reports null.
                postLoginCallback.failure(error);
            }
        });
    }
}
