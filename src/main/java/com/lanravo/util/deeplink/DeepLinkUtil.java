/*
 * Routes incoming deep links, taken from a view intent's data or from a push message's URL, to
 * screens or React Native events of the home activity. processDeepLinkIntent(Intent) picks the
 * link text and applies the skip-FTUE flag at once. Until setHomeScreenMounted(true) is called, it
 * parks the intent in pendingDeepLinkIntent, which the no-argument overload and
 * processPendingDeepLinkIntent replay later. Once the home screen is ready, a chain of URL
 * patterns selects a handler, and plain links fall through to mapWebLink, which switches on the
 * last parameter or path segment. A second path builds intents that send a friend tournament link
 * to another game, or to a store when that game is not installed.
 */
package com.lanravo.util.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.push.PushMessage;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DeepLinkUtil {

    /**
     * Values matched against the text after the last '=' or '/' of a link, as returned by
     * parseParam.
     */
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";
    private static final String SKZ_DEEP_LINK_CHAT = "showChat";
    private static final String SKZ_DEEP_LINK_CHAT_FRIENDS = "showChatFriends";
    private static final String SKZ_DEEP_LINK_HOME = "showHome";
    private static final String SKZ_DEEP_LINK_STORE = "showStore";
    private static final String SKZ_DEEP_LINK_MATCH_SELECT = "matchSelect";
    private static final String SKZ_DEEP_LINK_LEADERBOARDS = "showLeaderboards";
    private static final String SKZ_DEEP_LINK_PERSONAL_INFO = "showPersonalInfo";
    private static final String SKZ_DEEP_LINK_FRIEND_TOURNAMENT = "showFriendTournament";
    private static final String SKZ_DEEP_LINK_INVITE = "showInviteFriend";
    private static final String SKZ_DEEP_LINK_TROPHIES = "showTrophies";
    private static final String SKZ_DEEP_LINK_NEWS = "showNews";
    private static final String SKZ_DEEP_LINK_TICKETZ = "showTicketz";
    private static final String SKZ_DEEP_LINK_JOIN_TOURNAMENT = "joinTournament";
    private static final String HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK = "HighlightTournamentFromDeepLink";


    /**
     * Detection patterns are tested with find() anywhere in the data, in the order
     * processDeepLinkIntent checks them rather than the order declared here.
     */
    private static final Pattern PROMO_CODE_PATTERN =
            Pattern.compile("\\?link=.*\\?code=");
    private static final Pattern CHAT_ROOM_PATTERN =
            Pattern.compile("\\?link=.*\\?roomName=");
    private static final Pattern TOURNAMENT_TEMPLATE_PATTERN =
            Pattern.compile("\\?link=.+?\\?templateId=.+?\\&text=.*");
    private static final Pattern TICKETZ_STORE_TEMPLATE_PATTERN =
            Pattern.compile("\\bshowTicketz/\\?prizeId\\b");
    /**
     * The \b after '=' needs a word character next, so 'joinTournament/?templateId=' with nothing
     * after it fails here; it then falls to mapWebLink with an empty name and goes home.
     */
    private static final Pattern JOIN_TOURNAMENT_PATTERN =
            Pattern.compile("\\bjoinTournament/\\?templateId=\\b");


    /**
     * MATCH_ID and INVITED_USER_ID are intent extra keys and also web query names; the _REACT pair
     * names the same values in the options sent to React.
     */
    public static final String PRIZE_ID = "prizeId";
    public static final String MATCH_ID = "tournament_id";
    public static final String INVITED_USER_ID = "user_id";
    public static final String TEMPLATE_ID = "templateId";

    public static final String INVITED_USER_ID_REACT = "userId";
    public static final String MATCH_ID_REACT = "matchId";

    private static final String MATCH_CODE = "matchCode";
    private static final String TYPE = "type";

    public static final String JOIN = "join";
    public static final String INVITE = "invite";

    private static final String PARAM_SEPARATOR = "=";
    private static final String PATH_SEPARATOR = "/";

    @Inject
    Context mContext;

    @Inject
    Provider<HomeActivity> mHomeActivity;

    /**
     * Intent waiting for the home screen; set by processDeepLinkIntent and nulled by clearIntent,
     * which mapWebLink and most handlers call.
     */
    public Intent pendingDeepLinkIntent;
    /**
     * Bare link name set outside this class; processPendingDeepLinkHost feeds it straight to
     * mapWebLink with no intent and then nulls it.
     */
    public String pendingDeepLinkHost;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    PreferencesManager.UserManager mUserPreferences;


    /**
     * Gate for routing; only setHomeScreenMounted changes it.
     */
    private boolean isHomeScreenReady = false;
    private Intent deepLinkIntent;


    @Inject
    DeepLinkUtil() {
    }

    public void processDeepLinkIntent(Intent deepLinkIntent) {
        this.deepLinkIntent = deepLinkIntent;
        String data = this.deepLinkIntent.getDataString();

        // Notification intent
        if (deepLinkIntent.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false)
                || deepLinkIntent.hasExtra("pushMessageBundle")) {
            // When the intent carries a push bundle that unwraps to a message, its deepLinkUrl
            // replaces the intent's data string.
            PushMessage pushMessage = PushMessage.unwrapFrom(deepLinkIntent.getBundleExtra("pushMessageBundle"));
            if (pushMessage != null) {
                data = pushMessage.deepLinkUrl;
            }
        }

        // Null data clears both stored intents and stops, so this intent is never replayed.
        if (data == null) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Trying to process deeplink intent with null data");
            clearIntent();
            return;
        }

        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link intent data: " + data);

        // Processing deeplink ftue check no matter which state user is in
        String deepLinkParam = parseParam(data);
        // Runs before the readiness gate, so the FTUE flag is stored even while the intent waits;
        // mapWebLink then clears the fields, but the gate below stores the intent again.
        if (SKZ_DEEP_LINK_SKIP_FTUE.equals(deepLinkParam)) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link skip ftue check");
            mapWebLink(parseParam(data), deepLinkIntent);
        }

        // The home screen is not ready, so the intent is kept for processDeepLinkIntent() to
        // replay and nothing is routed yet.
        if (!isHomeScreenReady) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link home screen isn't ready");
            pendingDeepLinkIntent = deepLinkIntent;
            return;
        }

        // Dismisses open React modals before any handler navigates.
        HomeActivity.emitRCTDeviceEvent("closeOpenModals");

        if (TOURNAMENT_TEMPLATE_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link tournament template pattern");
            highlightTournamentWithDeepLink(data);
        } else if (PROMO_CODE_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link promo code pattern");
            showPromoCode(data);
        } else if (CHAT_ROOM_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link chat room pattern");
            showChatMenuWithRoom(data);
        } else if (TICKETZ_STORE_TEMPLATE_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link ticketz room with prize pattern");
            parseTicketzPrizeId(data);
        } else if (JOIN_TOURNAMENT_PATTERN.matcher(data).find()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link begin join for tournament");
            parseJoinTournament(data);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Deep link other pattern");

            mapWebLink(parseParam(data), deepLinkIntent);
        }
    }

    private void showPromoCode(String promoCode) {
        // parsePromoCodeData runs once per array slot; slot 0 is the event name and slot 1 is the
        // code.
        HomeActivity.emitRCTDeviceEvent(parsePromoCodeData(promoCode)[0], parsePromoCodeData(promoCode)[1]);
        clearIntent();
    }

    private void clearIntent() {
        pendingDeepLinkIntent = null;
        deepLinkIntent = null;
    }

    private void showChatMenuWithRoom(String data) {
        // The room name is everything after the last '=': '?link=showChat?roomName=lobby' gives
        // 'lobby'.
        String roomName = data.substring(data.lastIndexOf(PARAM_SEPARATOR) + 1);

        WritableMap params = new WritableNativeMap();
        params.putString("chatRoomName", roomName);

        HomeActivity.emitRCTDeviceEvent("ShowChatMenu", params);
        clearIntent();
    }

    private String[] parsePromoCodeData(String url) {
        String[] res = new String[2];
        // The loop keeps the last match; the literal '/?code=' needs a slash before '?code=', so
        // data without it leaves the event name empty even though PROMO_CODE_PATTERN matched.
        Pattern p = Pattern.compile(Pattern.quote("?link=") + "(.*?)" + Pattern.quote("/?code="));
        Matcher m = p.matcher(url);
        String dataMatch = "";
        while (m.find()) {
            dataMatch = m.group(1);
        }

        // The code is what follows the last '=', so '...?code=ABC1' gives 'ABC1'.
        String promoCodeMatch = url.substring(url.lastIndexOf(PARAM_SEPARATOR) + 1);

        res[0] = dataMatch;
        res[1] = promoCodeMatch;
        return res;
    }

    private void highlightTournamentWithDeepLink(String url) {
        // The provider may yield null, in which case the fragments are left as they are.
        HomeActivity activity = mHomeActivity.get();
        if (activity != null) {
            activity.clearFragments();
        }

        // Example: '?templateId=12&text=Hello%20all' captures '12'; the text below is what follows
        // the last '=', so a text containing '=' keeps only its final piece.
        Pattern p = Pattern.compile(Pattern.quote("?templateId=") + "(.*?)" + Pattern.quote("&text="));
        Matcher m = p.matcher(url);
        String templateIdMatch = "";
        while (m.find()) {
            templateIdMatch = m.group(1);
        }

        String textMatch = url.substring(url.lastIndexOf(PARAM_SEPARATOR) + 1);
        try {
            // Decoding turns 'Hello%20all' into 'Hello all'; UTF-8 is a charset every JVM
            // supports, so the catch only logs.
            textMatch = URLDecoder.decode(textMatch, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        WritableMap map = new WritableNativeMap();
        // Integer.parseInt throws NumberFormatException if the captured id is empty or not a
        // number.
        map.putInt("id", Integer.parseInt(templateIdMatch));
        map.putString("text", textMatch);

        HomeActivity.emitRCTDeviceEvent(HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK, map);
        clearIntent();
    }

    private void parseTicketzPrizeId(String url) {
        // Example: '.../showTicketz/?prizeId=42' passes '42' as the prizeId option of the Ticketz
        // destination.
        String prizeId = url.substring(url.lastIndexOf(PARAM_SEPARATOR) + 1);
        WritableNativeMap options = new WritableNativeMap();
        options.putString(PRIZE_ID, prizeId);

        launchIntent("Ticketz",null, options);
    }

    private void parseJoinTournament(String url) {
        // As with prizes, 'joinTournament/?templateId=77' yields the template id '77'.
        String templateId = url.substring(url.lastIndexOf(PARAM_SEPARATOR) + 1);
        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link begin join for tournament: " + templateId);

        WritableNativeMap options = new WritableNativeMap();
        options.putString(TEMPLATE_ID, templateId);
        launchIntent("BeginTournamentJoinFlow", null, options);
    }

    public void processDeepLinkIntent() {
        // A replay happens only when the home screen is ready and an intent is waiting; otherwise
        // both conditions are only logged.
        if (isHomeScreenReady && pendingDeepLinkIntent != null) {
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, home screen is ready and we have an intent");

            processDeepLinkIntent(pendingDeepLinkIntent);
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, home screen ready: " + isHomeScreenReady);
            ContraUtils.log(getClass().getSimpleName(), "d", "Process pending deep link, pending intent is null: " + (pendingDeepLinkIntent == null));
        }
    }

    private static String parseParam(String src) {
        if (src.contains(PARAM_SEPARATOR)) {
            return src.substring(src.lastIndexOf(PARAM_SEPARATOR) + 1);
        }

        return src.substring(src.lastIndexOf(PATH_SEPARATOR) + 1);
    }

    private void mapWebLink(String parsedParam, Intent intent) {
        ContraUtils.log(getClass().getSimpleName(), "d", "Deep link map web link with param: " + parsedParam);

        // Switching on a null string throws NullPointerException; callers pass parseParam output
        // or a pendingDeepLinkHost already checked for null.
        switch (parsedParam) {
            case SKZ_DEEP_LINK_LEADERBOARDS:
                launchIntent("Leagues");
                break;
            case SKZ_DEEP_LINK_CHAT:
                HomeActivity.emitRCTDeviceEvent("ShowChatMenu", new WritableNativeMap());
                break;
            case SKZ_DEEP_LINK_CHAT_FRIENDS:
                HomeActivity.emitRCTDeviceEvent("ShowChatFriends", new WritableNativeMap());
                break;
            case SKZ_DEEP_LINK_HOME:
                launchIntent("Home");
                break;
            case SKZ_DEEP_LINK_STORE:
                launchIntent("Store");
                break;
            case SKZ_DEEP_LINK_MATCH_SELECT:
                launchIntent("Play");
                break;
            case SKZ_DEEP_LINK_PERSONAL_INFO:
                launchIntent("PersonalInfo");
                break;
            case SKZ_DEEP_LINK_INVITE:
                launchIntent("Friends");
                break;
            case SKZ_DEEP_LINK_TICKETZ:
                launchIntent("Ticketz");
                break;
            case SKZ_DEEP_LINK_SKIP_FTUE:
                mUserPreferences.setSeenFTUE(true);
                break;
            case SKZ_DEEP_LINK_TROPHIES:
                LanravoModule.sendShowTrophies(null);
                break;
            case SKZ_DEEP_LINK_FRIEND_TOURNAMENT:
                // processPendingDeepLinkHost passes no intent, so this case returns early there
                // and also skips the clearIntent at the end.
                if (intent == null) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament intent is null");
                    return;
                }

                ContraUtils.log(getClass().getSimpleName(), "d", "Deep link friend tournament");

                // A missing type reads as -1, which getTypeAsString maps to '', giving destination
                // 'FT'; 0 gives 'FTinvite' and 1 gives 'FTjoin'.
                int type = intent.getIntExtra(TYPE, -1);
                // Absent extras become empty strings, so every option key is sent.
                String invitedUserId = intent.hasExtra(INVITED_USER_ID) ? intent.getStringExtra(INVITED_USER_ID) : "";
                String matchId = intent.hasExtra(MATCH_ID) ? intent.getStringExtra(MATCH_ID) : "";
                String matchCode = intent.hasExtra(MATCH_CODE) ? intent.getStringExtra(MATCH_CODE) : "";

                WritableNativeMap options = new WritableNativeMap();
                options.putString(INVITED_USER_ID_REACT, invitedUserId);
                options.putString(MATCH_ID_REACT, matchId);
                options.putString(MATCH_CODE, matchCode);
                launchIntent("FT" + getTypeAsString(type), null, options);
                break;
            case SKZ_DEEP_LINK_NEWS:
                HomeActivity.emitRCTDeviceEvent("LaunchLanravoNews");
                break;
            case SKZ_DEEP_LINK_JOIN_TOURNAMENT:
                // Without a template id the join flow starts with no tournament picked.
                launchIntent("BeginTournamentJoinFlow");
                break;
            default:
                // Unknown names, including an empty one, fall back to the home screen when an
                // activity is available.
                HomeActivity activity = mHomeActivity.get();
                if (activity != null) {
                    activity.gotoHome();
                }
                break;
        }
        clearIntent();
    }

    private void launchIntent(String fragmentName) {
        launchIntent(fragmentName, null, null);
    }

    /**
     * With no live HomeActivity, the call reposts itself every 200 ms until one appears, clearing
     * the stored intents on each attempt; new Handler() binds to the calling thread's Looper, so
     * the caller's thread needs one.
     */
    private void launchIntent(final String fragmentName, final ReadableMap navigationParams, final ReadableMap options) {
        if (HomeActivity.getHomeActivity() != null && !HomeActivity.getHomeActivity().isFinishing()) {
            // Pops the React stack to home before native navigation to the named destination.
            HomeActivity.emitRCTDeviceEvent("popToHome");
            HomeActivity.getHomeActivity().gotoDestination(fragmentName, navigationParams, options);
        } else {
            Handler handler = new Handler();
            handler.postDelayed(() -> launchIntent(fragmentName, navigationParams, options), 200L);
        }
        clearIntent();
    }

    public void setHomeScreenMounted(boolean homeScreenMounted) {
        isHomeScreenReady = homeScreenMounted;
    }

    /**
     * With showProgress, a spinner covers a wait of 1 s if the home screen is ready or 3 s if not,
     * and processDeepLinkIntent() still checks readiness afterwards; this path calls methods on
     * HomeActivity.getHomeActivity() directly, so it expects a live activity.
     */
    public void processPendingDeepLinkIntent(boolean showProgress) {
        if (showProgress) {
            if (pendingDeepLinkIntent != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        processDeepLinkIntent();
                    }
                }, isHomeScreenReady ? 1000L : 3000L);
            }
        } else {
            processDeepLinkIntent();
        }
    }

    public boolean hasPendingDeepLinkHost() {
        return pendingDeepLinkHost != null;
    }

    /**
     * Uses the same timing as processPendingDeepLinkIntent; the field is checked again after the
     * delay because another call may have consumed it meanwhile.
     */
    public void processPendingDeepLinkHost(boolean showProgress) {
        if (showProgress) {
            if (pendingDeepLinkHost != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        if (pendingDeepLinkHost != null) {
                            mapWebLink(pendingDeepLinkHost, null);
                            pendingDeepLinkHost = null;
                        }
                    }
                }, isHomeScreenReady ? 1000L : 3000L);
            }
        } else {
            if (pendingDeepLinkHost != null) {
                mapWebLink(pendingDeepLinkHost, null);
                pendingDeepLinkHost = null;
            }
        }
    }

    public void handleWrongGameDeepLink(
            int otherGameStoreId, String otherGamePackage, String tournamentId, String matchCode, int deepLinkType) {
        // First tries the other game's own link scheme; resolveActivity returning null means no
        // installed app handles it.
        Intent intent = getDirectIntent(otherGamePackage, tournamentId, matchCode, deepLinkType);
        if (!isAppInstalled(intent)) { // Game not on device, take user to marketplace
            // On devices from the manufacturer checked here, the vendor's store app URI is opened;
            // elsewhere, a web invite URL carrying the same match data is used.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                intent = getSamsungIntent(otherGamePackage);
            } else {
                intent = getWebIntent(otherGameStoreId, tournamentId, matchCode, deepLinkType);
            }
        }

        // Starting an activity from a Context that is not an Activity requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public Intent getDirectIntent(String otherGamePackage, String tournamentId, String matchCode, int deepLinkType) {
        // Create deep link intent url; Example: lanravo.gamelinks.com.mygame.android://lanravo.com/?link=showFriendTournament
        String data = String.format(
                Locale.getDefault(),
                "lanravo.gamelinks.%s://lanravo.com/?link=%s",
                otherGamePackage,
                SKZ_DEEP_LINK_FRIEND_TOURNAMENT
        );
        // In the receiving app, parseParam pulls 'showFriendTournament' from this URL, and
        // mapWebLink reads these extras back.
        return new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(data))
                .putExtra(TYPE, deepLinkType)
                .putExtra(INVITED_USER_ID, mUserPreferences.getUser().getId())
                .putExtra(MATCH_ID, tournamentId)
                .putExtra(MATCH_CODE, matchCode);
    }

    private boolean isAppInstalled(Intent intent) {
        return intent.resolveActivity(mContext.getPackageManager()) != null;
    }

    /**
     * Here the type goes into the query as the word 'invite' or 'join', while the direct intent
     * stores it as the number.
     */
    private Intent getWebIntent(int otherGameStoreId, String tournamentId, String matchCode, int deepLinkType) {
        // Create web intent url
        // Example: https://dl.lanravo.com/invite/123456?user_id=lanravo-1234&tournament_id=987654321&matchCode=123ABC&type=join
        String data = String.format(
                Locale.getDefault(),
                "https://dl.skillz.com/invite/%d?%s=%s&%s=%s&%s=%s&%s=%s",
                otherGameStoreId,
                INVITED_USER_ID,
                mUserPreferences.getUser().getId(),
                MATCH_ID,
                tournamentId,
                MATCH_CODE,
                matchCode,
                TYPE,
                getTypeAsString(deepLinkType)
        );
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    private Intent getSamsungIntent(String otherGamePackage) {
        String data = "samsungapps://ProductDetail/" + otherGamePackage;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
    }

    /**
     * Maps the wrong-game type codes to the words used in URLs and in FT destination names; any
     * other value gives an empty string.
     */
    private String getTypeAsString(int deepLinkType) {
        switch (deepLinkType) {
            case WRONG_GAME_DEEP_LINK_FT_INVITE: return INVITE;
            case WRONG_GAME_DEEP_LINK_FT_JOIN: return JOIN;
            default: return "";
        }
    }

    /**
     * Type codes passed to handleWrongGameDeepLink and stored under the 'type' extra.
     */
    public static final int WRONG_GAME_DEEP_LINK_FT_INVITE = 0;
    public static final int WRONG_GAME_DEEP_LINK_FT_JOIN = 1;
}
