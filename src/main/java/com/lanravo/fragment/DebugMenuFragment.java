/*
 * Shows a debug screen that lists build, environment, user, device, network, OTA and tracking
 * details in one text view. Its buttons toggle logging and analytics preferences, register for
 * push, and force theme and OTA downloads. onCreateView inflates the layout and fills the text at
 * once. It also starts an IP lookup whose callback fills the text again, and the push and
 * force-update buttons redraw it too. updateDebugText collects every value on each call and joins
 * three formatted string resources. formatWithSource tags a URL with the bundle or theme source
 * that the React controller reports.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.UiThreadUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.SecurityUtil;

import java.util.Locale;

@SuppressWarnings("unused")
public class DebugMenuFragment extends BaseLanravoFragment {

    /**
     * From Android O on, it asks the runtime whether this process is 64-bit. Before that it checks
     * whether the ABI name contains "64", for example "arm64-v8a". Any exception is logged and
     * gives false.
     */
    private static boolean check64Bit() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return android.os.Process.is64Bit();
            } else {
                return Build.CPU_ABI.contains("64");
            }
        } catch (Exception e) {
            ContraUtils.log(DebugMenuFragment.class.getSimpleName(), "d", "caught exception while checking for 64 bit");
        }
        return false;
    }

    /**
     * Computed once when the class loads and reused on every redraw.
     */
    static final boolean is64bit = check64Bit();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        // After the IP lookup answers, the text is refreshed again, after a ping when a
        // LanravoModule exists, and on the UI thread because the callback may arrive elsewhere.
        ContraUtils.fetchIP(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pingTSOnceWithCallback(result -> UiThreadUtil.runOnUiThread(() -> updateDebugText(view)));
                } else {
                    UiThreadUtil.runOnUiThread(() -> updateDebugText(view));
                }
                // Returning true tells the Handler that the message is fully handled.
                return true;
            }
        });
        // The first fill uses the IP and ping values already stored; the lookup callback replaces
        // them later.
        updateDebugText(view);
        // OK closes the menu through the activity's normal back handling.
        byIdWithClick(view, R.id.debug_menu_ok, v -> getActivity().onBackPressed());
        // Turns the push preference on before registering, then redraws the text.
        byIdWithClick(view, R.id.debug_menu_register, v -> {
            LanravoPreferences.instance(getActivity()).setPushEnabled(true);
            PushRegistrationService.register(getActivity().getApplicationContext());
            Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
            updateDebugText(getView());
        });
        // This toggle, like the two after it, flips the stored value and then reads it back, so
        // the toast always shows the state after the flip.
        byIdWithClick(view, R.id.debug_menu_toggle_logging, v -> {
            LanravoPreferences.instance().toggleLoggingStatus();
            Boolean loggingStatus = LanravoPreferences.instance().getLoggingStatus();
            String message = loggingStatus ? "Logging enabled" : "Logging disabled";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });
        byIdWithClick(view, R.id.debug_menu_toggle_chat_logging, v -> {
            LanravoPreferences.instance().toggleChatLoggingStatus();
            Boolean chatLoggingStatus = LanravoPreferences.instance().getChatLoggingStatus();
            String message = chatLoggingStatus ? "Chat Logging enabled" : "Chat Logging disabled";
            // Chat logging also emits "ChatLoggingStateChange" through HomeActivity after the
            // flip.
            HomeActivity.emitRCTDeviceEvent("ChatLoggingStateChange");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });
        byIdWithClick(view, R.id.debug_menu_toggle_yojimbo_logging, v -> {
            LanravoPreferences.instance().toggleYojimboLoggingStatus();
            Boolean yojimboLoggingStatus = LanravoPreferences.instance().getYojimboLoggingStatus();
            String message = yojimboLoggingStatus ? "Yojimbo Logging enabled" : "Yojimbo Logging disabled";
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });
        // Both updates are started with a null argument and their completion isn't watched here; a
        // modal is shown for a fixed 10000 ms instead, then closed, and the text is redrawn.
        byIdWithClick(view, R.id.debug_menu_force_update, v -> {
            LanravoApplicationDelegate.getReactController().updateThemeWithProgress(null);
            LanravoApplicationDelegate.getReactController().updateOtaPackageWithProgress(null);
            // The updates start even when no activity is attached; only the modal, the delayed
            // redraw and the toast need one.
            if (getActivity() != null) {
                ProgressModalDialog.show("Loading...", getActivity().getSupportFragmentManager());
                // The Handler binds to the current thread's looper, which here is the UI thread
                // the click runs on, so the delayed task runs there as well.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.cancel();
                        updateDebugText(getView());
                    }
                }, 10000);
                Toast.makeText(getActivity(), "Download Started (approx. 10s)", Toast.LENGTH_LONG).show();
            }
        });
        // After toggling, the stored status is read back and mapped: -1 enables all, 0 disables,
        // and 1 to 3 enable one category each. Any other value shows "Error".
        byIdWithClick(view, R.id.debug_menu_toggle_analytics, v -> {
            LanravoPreferences.instance().toggleSyncAnalyticsStatus();
            String message;
            switch (LanravoPreferences.instance().getSyncAnalyticsStatus()){
                case -1:
                    message = "All Sync Analytics Enabled";
                    break;
                case 0:
                    message = "Sync Analytics Disabled";
                    break;
                case 1:
                    message = "Sync Client API Analytics Enabled";
                    break;
                case 2:
                    message = "Sync Internal Analytics Enabled";
                    break;
                case 3:
                    message = "Sync JNI Bridge Analytics Enabled";
                    break;
                default:
                    message = "Error";
                    break;
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        });
        return view;
    }

    /**
     * Needs an attached activity, since preferences are fetched from its application context; once
     * the menu is closed (the IP lookup, ping or force-update callbacks can come later) it does
     * nothing.
     */
    private void updateDebugText(View view) {
        if (!isAdded()) {
            return;
        }
        LanravoUserPreferences preferences = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = LanravoApplicationDelegate.getDeviceUtils();

        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();

        String baseOtaUrl = lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String themeUrl = lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL);
        // The bundle line uses the JS bundle source and the theme line uses the theme source,
        // through the isTheme flag.
        String bundleUrl = formatWithSource(controller, baseOtaUrl, false);
        String themeUrlStr = formatWithSource(controller, themeUrl, true);
        String appId = this.getActivity().getApplicationContext().getPackageName();
        TextView text = byId(view, R.id.debug_menu_text);
        User user = preferences.getUser();
        // With no stored user, the name and id show as empty strings.
        String username = user == null ? "" : user.getUsername();
        String userId = user == null ? "" : user.getId();
        String unity = lanravoPreferences.isUnity() ? "true" : "false";

        String fingerprint = Fingerprint.fingerprint(view.getContext());
        String ip = preferences.getMostRecentIp();
        String ipTime = preferences.getMostRecentIpTimeStamp();
        // Both pings are cast to int, which drops any fraction, so 42.7 shows as "42".
        String ping = Integer.toString((int)NetworkConnectivityManager.getRecentPing());
        String avgPing = Integer.toString((int)NetworkConnectivityManager.getAveragePing());

        String bundleConfigUrl = lanravoPreferences.getOtaConfigBundleUrl();
        String sourceImageUrl = lanravoPreferences.getSourceImageUrl();

        // Exactly one of the two bundle lines gets " (ACTIVE)". If the config URL is null, string
        // concatenation turns it into "null (ACTIVE)".
        if (lanravoPreferences.isOtaLoadBundleEnabled()) {
            // OtaConfig.loadBundle is true (new bundle config)
            bundleConfigUrl += " (ACTIVE)";
        } else {
            // OtaConfig.loadBundle is false or not present (old bundle config)
            bundleUrl += " (ACTIVE)";
        }

        // The first field reports the root check, which is "fail" when the device is rooted. The
        // second reports basic integrity and the third the CTS profile match; both of those depend
        // on sHasCheckedAttestation. Each field reads "n/a" until its check has run.
        String deviceVerificationSummary = String.format("r: %s b: %s c: %s",
                SecurityUtil.sHasCheckedRootedDevice ? (SecurityUtil.sIsDeviceRooted ? "fail" : "pass") : "n/a",
                SecurityUtil.sHasCheckedAttestation ? (SecurityUtil.sBasicIntegrity ? "pass" : "fail") : "n/a",
                SecurityUtil.sHasCheckedAttestation ? (SecurityUtil.ctsProfileMatch ? "pass" : "fail") : "n/a");

        // Keeps only the last six characters, so "abcdef123456" becomes "...123456". The
        // fingerprint must be at least six characters long, or substring throws.
        String shortFingerprint = "..." + fingerprint.substring(fingerprint.length() - 6);

        // "(NONE)" stays in place when the Firebase class can't be loaded, because Class.forName
        // throws before FirebaseInstanceId is touched.
        String firebaseToken = "(NONE)";
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
            ContraUtils.log("Firebase token: ", "d", firebaseToken);
        } catch (Exception ex) {
            ContraUtils.log(getClass().getSimpleName(), "d", "No Firebase integrated");
        }

        // The three formatted resources are joined with no separator. Each argument list must
        // match, in order and count, the placeholders of its string resource.
        text.setText(String.format("%s%s%s",
                getString(R.string.skz_debug_menu_message_1,
                        "25.0.22.378",
                        controller.getOTAVersion(),
                        lanravoPreferences.getApplicationVersion(),
                        appId,
                        "Release",
                        lanravoPreferences.getEnvironmentName(),
                        lanravoPreferences.getGameId(),
                        unity,
                        username,
                        userId,
                        firebaseToken,
                        shortFingerprint,
                        deviceVerificationSummary,
                        ip,
                        ipTime,
                        ping,
                        avgPing,
                        Build.MANUFACTURER), // manufacturer
                getString(R.string.skz_debug_menu_message_2,
                        Build.MODEL, // model number
                        Build.VERSION.RELEASE, // release number
                        is64bit ? "Yes" : "No",
                        deviceUtils.getDeviceId(), // Lanravo ID
                        bundleUrl,
                        themeUrlStr,
                        bundleConfigUrl,
                        sourceImageUrl),
                getString(R.string.skz_debug_menu_message_3,
                        TrackManager.getIsKochavaInitialized(),
                        TrackManager.getKochavaID(),
                        TrackManager.getEventsAttempted(),
                        TrackManager.getSkippedEvents(),
                        TrackManager.getIdentityLinksMade(),
                        TrackManager.getSkippedLinks(),
                        TrackManager.getLastLinkedId())));
    }

    /**
     * A non-empty url gives "<url> (<source>)", while a null or empty one gives only the source's
     * text. The source must be non-null, since toString is called on it in both branches.
     */
    private String formatWithSource(LanravoReactNativeController controller, String url, boolean isTheme) {
        LanravoReactNativeControllerImpl.Source source = isTheme ? controller.getThemeSource() : controller.getJsBundleSource();
        if (url != null && !url.equals("")) {
            return String.format(Locale.getDefault(), "%s (%s)", url, source.toString());
        } else {
            return source.toString();
        }
    }
}
