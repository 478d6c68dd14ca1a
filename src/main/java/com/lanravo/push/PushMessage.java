/*
 * Models a Lanravo push notification as a Parcelable value that can travel between components
 * inside a Bundle. parsePush builds one from the FCM data map: app icon, badge, title and message,
 * then, when a deep link is present, it derives the action from the link's host and maps that to a
 * navigation target. wrapInBundle and unwrapFrom pair up to store and recover the object under the
 * key PUSH_MESSAGE, while writeToParcel and CREATOR fix the field order. toString and
 * toStringForOTA give a log line and a JSON-shaped text.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.lanravo.util.ContraUtils;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

public class PushMessage implements Parcelable {

    /**
     * Bundle key used by both wrapInBundle and unwrapFrom; changing it on one side breaks recovery
     * of messages wrapped with the other.
     */
    public static final String PUSH_MESSAGE = "PushMessage";
    /**
     * Special action value; see parsePush for when it overrides the deep-link host.
     */
    public static final String PLAYER_LEVEL = "PLAYER_LEVEL";

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @NonNull
        @Override
        public PushMessage createFromParcel(@NonNull Parcel source) {
            // Fields are read back in the exact order writeToParcel writes them: action, id, icon,
            // badgeCount, smallIcon, title, message, navigation, deepLinkUrl. A new field must be
            // added at the same position in both methods.
            final String action = source.readString();
            final PushMessage pushMessage = new PushMessage(action);
            pushMessage.id = source.readString();
            pushMessage.icon = source.readInt();
            pushMessage.badgeCount = source.readInt();
            pushMessage.smallIcon = source.readInt();
            pushMessage.title = source.readString();
            pushMessage.message = source.readString();
            pushMessage.navigation = source.readString();
            pushMessage.deepLinkUrl = source.readString();

            return pushMessage;
        }

        @NonNull
        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }

    };
    private static final String DEEP_LINK_URL = "deepLinkUrl";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    public static final String ACTION = "action";
    public static final String BADGE = "badge";

    public int badgeCount;
    public int icon;
    public int smallIcon;
    /**
     * Defaults to "" rather than null, so a push without a deep link still has a non-null link.
     */
    public String deepLinkUrl = "";
    /**
     * Set to "" by parsePush, then replaced by the deep-link host, so it can end up null when the
     * link has no host.
     */
    public String action;
    /**
     * One of the Navigation constants, or null when no deep link was given or the action matched
     * no Type.
     */
    public String navigation;
    public String title;
    public String message;
    public String id;

    /**
     * Values written into the navigation field; each is picked by exactly one Type in the switch
     * of parsePush.
     */
    public static class Navigation {
        public static final String CHAT = "chat";
        public static final String LEADERBOARD = "leaderboard";
        public static final String INVITE = "invite";
        public static final String TROPHY = "trophies";
        public static final String TOURNAMENT = "tournament";
        public static final String PROMO = "promo";
        public static final String STORE = "store";
        public static final String NEWS = "news";
        public static final String TICKETZ = "ticketz";
        public static final String JOIN_TOURNAMENT = "joinTournament";
    }

    /**
     * Deep-link host names recognised as actions. Most are package-private; SHOW_CHAT is public
     * and is also the action forced for a chat push whose link has no host.
     */
    public static class Type {
        static final String SHOW_STORE = "showStore";
        static final String SHOW_LEADERBOARDS = "showLeaderboards";
        public static final String SHOW_CHAT = "showChat";
        static final String SHOW_TROPHIES = "showTrophies";
        static final String SHOW_MATCH = "matchSelect";
        static final String SHOW_INVITE_FRIENDS = "showInviteFriend";
        static final String GET_PROMO = "redeemPromoCode";
        static final String NEWS = "showNews";
        static final String SHOW_TICKETZ = "showTicketz";
        static final String JOIN_TOURNAMENT = "joinTournament";
    }

    public PushMessage(String action) {
        this.action = action;
    }

    public static PushMessage unwrapFrom(@NonNull Bundle bundle) {
        try {
            // The class loader is set so that getParcelable can find PushMessage's CREATOR when
            // the Bundle arrived through an Intent.
            bundle.setClassLoader(PushMessage.class.getClassLoader());
            return bundle.getParcelable(PUSH_MESSAGE);
        } catch (Exception e) {
            ContraUtils.log(PUSH_MESSAGE, "e", e, "Error getting push message from bundle");
        }

        return null;
    }

    static PushMessage parsePush(@NonNull Context context, @NonNull Map<String, String> data) {
        // Starts with action "" so a push without a deep link keeps a non-null action.
        PushMessage pushMessage = new PushMessage("");
        try {
            // The app icon fills both icon fields; if the package lookup fails they stay 0 and
            // handlePushIcon in PushListenerService fills them later.
            final ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getApplicationContext().getPackageName(), 0);

            pushMessage.icon = applicationInfo.icon;
            pushMessage.smallIcon = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // -1 marks that no badge key was sent; a present value is parsed as a decimal integer.
        pushMessage.badgeCount = data.containsKey(BADGE) ? Integer.parseInt(data.get(BADGE)) : -1;
        pushMessage.title = data.get(TITLE);
        pushMessage.message = data.get(MESSAGE);
        pushMessage.id = "";

        if (data.keySet().contains(DEEP_LINK_URL)) {
            pushMessage.deepLinkUrl = data.get(DEEP_LINK_URL);
            pushMessage.action = Uri.parse(pushMessage.deepLinkUrl).getHost();

            // A link with no host is rescued only for the chat case; the action field is compared
            // ignoring case, so "Chat" also works.
            if (pushMessage.action == null && data.get(ACTION) != null && data.get(ACTION).equalsIgnoreCase("chat")) {
                pushMessage.action = Type.SHOW_CHAT;
            }

            if (pushMessage.action != null) {

                // An action field of exactly "PLAYER_LEVEL" wins over any host, and since no case
                // below matches it, navigation stays null.
                if (data.get(ACTION) != null && data.get(ACTION).equals(PLAYER_LEVEL)) {
                    pushMessage.action = PLAYER_LEVEL;
                }

                // A host that matches no case stays as the action and leaves navigation null.
                switch (pushMessage.action) {
                    case Type.SHOW_STORE:
                        pushMessage.navigation = Navigation.STORE;
                        break;
                    case Type.SHOW_LEADERBOARDS:
                        pushMessage.navigation = Navigation.LEADERBOARD;
                        break;
                    case Type.SHOW_CHAT:
                        pushMessage.navigation = Navigation.CHAT;
                        break;
                    case Type.SHOW_TROPHIES:
                        pushMessage.navigation = Navigation.TROPHY;
                        break;
                    case Type.SHOW_INVITE_FRIENDS:
                        pushMessage.navigation = Navigation.INVITE;
                        break;
                    case Type.SHOW_MATCH:
                        pushMessage.navigation = Navigation.TOURNAMENT;
                        break;
                    case Type.GET_PROMO:
                        pushMessage.navigation = Navigation.PROMO;
                        break;
                    case Type.NEWS:
                        pushMessage.navigation = Navigation.NEWS;
                        break;
                    case Type.JOIN_TOURNAMENT:
                        pushMessage.navigation = Navigation.JOIN_TOURNAMENT;
                        break;
                    case Type.SHOW_TICKETZ:
                        pushMessage.navigation = Navigation.TICKETZ;
                        break;
                }
            }
        }

        return pushMessage;
    }

    @NonNull
    public Bundle wrapInBundle() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(PUSH_MESSAGE, this);
        return bundle;
    }

    /**
     * Builds the JSON text by hand, so the field order is fixed and badgeCount is written as a
     * bare number; icon and smallIcon are left out.
     */
    public String toStringForOTA() {
        // Each text is quoted and escaped as a JSON string (null gives "").
        return "{"
                + "\"id\":" + JSONObject.quote(id)
                + ", \"badgeCount\":" + badgeCount
                + ", \"title\":" + JSONObject.quote(title)
                + ", \"message\":" + JSONObject.quote(message)
                + ", \"navigation\":" + JSONObject.quote(navigation)
                + ", \"deepLinkUrl\":" + JSONObject.quote(deepLinkUrl)
                + ", \"action\":" + JSONObject.quote(action)
                + "}";
    }

    @NonNull
    @Override
    public String toString() {

        // Only message and deepLinkUrl get a "None" placeholder; a null action, id, navigation or
        // title prints as "null" through %s.
        final String messageToDisplay = this.message == null ? "None" : this.message;
        final String deepLinkToDisplay = this.deepLinkUrl == null ? "None" : this.deepLinkUrl;

        // Formats with the device locale, so the %d values may show localized digits.
        return String.format(Locale.getDefault(),
                "PushMessage: action: %s[id: %s]: nav: %s\nContent: %s: %s | deepLinkUrl: %s | Badge: %d\n smallIcon: %d, icon: %d",
                this.action, this.id, this.navigation, this.title, messageToDisplay, deepLinkToDisplay, this.badgeCount, smallIcon, icon);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Must stay in step with CREATOR.createFromParcel, which reads these values in the same
        // order; a Parcel carries no field names, so a mismatch would shift values into the wrong
        // fields.
        dest.writeString(this.action);
        dest.writeString(this.id);
        dest.writeInt(this.icon);
        dest.writeInt(this.badgeCount);
        dest.writeInt(this.smallIcon);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.navigation);
        dest.writeString(this.deepLinkUrl);
    }
}
