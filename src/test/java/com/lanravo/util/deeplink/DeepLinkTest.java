package com.lanravo.util.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Deep link prefix. The scheme is "lanravo.gamelinks." plus a package name, and the
     * destination follows "link=".
     */
    private static final String LINK = "lanravo.gamelinks.com.lanravo://lanravo.com/?link=";

    @Rule
    public final Host host = new Host();

    private static ReactContext reactContext() {
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
    }

    /** The events sent to the JS side so far, each as "name data" (map keys sorted). */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Map.Entry<String, Object> event : reactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents()) {
            // Map payloads are copied into a TreeMap so their keys print sorted and the expected
            // strings stay stable. A missing payload prints as "null".
            Object data = event.getValue() instanceof ReadableMap ? new TreeMap<>(((ReadableMap) event.getValue()).toHashMap()) : event.getValue();
            events.add(event.getKey() + " " + data);
        }
        return events;
    }

    /** Home's JS mounts and asks for the pending link, as the React home does once it is up. */
    private static void mountHome() {
        LanravoModule module = reactContext().getNativeModule(LanravoModule.class);
        // The screen is marked mounted before the pending link is asked for, because the SDK holds
        // links until then.
        module.setHomeScreenMounted(true);
        module.processDeepLinkIntent();
    }

    /** Hands the link to the SDK as the dispatcher does with home running; returns the events it sent. */
    private List<String> open(Intent link) {
        // Only events sent after this point count, so an earlier link cannot satisfy the next
        // assertion.
        int before = events().size();
        LanravoControlCenter.get().processDeepLinkIntent(link);
        host.runFor(200);
        List<String> events = events();
        return events.subList(before, events.size());
    }

    private void assertOpens(String link, String event) {
        List<String> sent = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(link + " sent " + sent, sent.contains(event));
    }

    @Test
    public void linkOpenedWhileTheSdkIsClosedIsFollowedOnceHomeIsUp() {
        host.launchToHome();
        // The player closes the game; later a store link opens it.
        while (host.top() != null) {
            host.top().finish();
            host.runFor(100);
        }
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "showStore"))
                .setClass(host.app, DeepLinkDispatcherActivity.class));
        // The link alone must start the SDK and bring it to home.
        assertTrue("link did not start the SDK", host.runUntilTop(HomeActivity.class, 30000));
        host.runFor(200);
        // The link must wait for home's JS, so the tab switch is not expected yet.
        assertFalse("followed before home was ready", events().contains("switchToTab STORE"));
        mountHome();
        host.runFor(200);
        assertTrue(events().contains("switchToTab STORE"));
    }

    @Test
    public void linksMapToTheirDestinations() {
        HomeActivity home = host.launchToHome();
        mountHome();
        // The template id reaches JS as a number (12.0), and %20 is decoded to a space.
        assertOpens(LINK + "showTournament/?templateId=12&text=Big%20Cup", "HighlightTournamentFromDeepLink {id=12.0, text=Big Cup}");
        // Without the slash before its template id the link is routed the same way.
        assertOpens(LINK + "showTournament?templateId=12&text=Big%20Cup", "HighlightTournamentFromDeepLink {id=12.0, text=Big Cup}");
        assertOpens(LINK + "redeemPromoCode/?code=SPRING", "redeemPromoCode SPRING");
        assertOpens(LINK + "showChat/?roomName=lobby", "ShowChatMenu {chatRoomName=lobby}");
        assertOpens(LINK + "showTicketz/?prizeId=9", "DisplayTicketz {prizeId=9}");
        // Here the template id stays the string "5", unlike the number sent with
        // HighlightTournamentFromDeepLink.
        assertOpens(LINK + "joinTournament/?templateId=5", "BeginTournamentJoinFlow {templateId=5}");
        // Slip 9: without a template id this link re-entered the router without end.
        assertOpens(LINK + "joinTournament", "BeginTournamentJoinFlow null");
        assertOpens(LINK + "showLeaderboards", "switchToTab LEAGUES");
        // A link without parameters is keyed by its last path segment.
        assertOpens("lanravo://lanravo.com/showNews", "LaunchLanravoNews null");

        open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "showInviteFriend")));
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendsFragment));
        // An unknown link goes back to home.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "nowhere")));
        // This relies on the previous link: the unknown one must remove the friends screen opened
        // above.
        assertFalse(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FriendsFragment));

        open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "skipFTUE")));
        // The skipFTUE link sets the seen flag in the stored preferences.
        assertTrue(LanravoUserPreferences.instance(host.app).hasSeenFTUE());

        // Invite links for a friend tournament carry the inviter and the match along.
        DeepLinkUtil links = LanravoApplicationDelegate.getDeepLinkUtil();
        String userId = LanravoUserPreferences.instance(host.app).getUser().getId();
        // For "com.other.game" the scheme becomes "lanravo.gamelinks.com.other.game". The URI
        // holds neither match id nor code, so both travel outside it.
        Intent invite = links.getDirectIntent("com.other.game", "t7", "M7", DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_INVITE);
        assertEquals("lanravo.gamelinks.com.other.game://lanravo.com/?link=showFriendTournament", invite.getDataString());
        assertTrue(open(invite).contains("PresentDeeplinkFriendTournament {matchCode=M7, matchId=t7, userId=" + userId + "}"));
        // A null package still gives a link the SDK opens, here to the match results.
        Intent join = links.getDirectIntent(null, "t7", "M7", DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN);
        assertTrue(open(join).contains("DisplayMatchResultsFromDeepLink {matchId=t7, userId=" + userId + "}"));
    }
}
