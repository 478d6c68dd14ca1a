/*
 * Stand-in for the SDK's server, the game's backend, which is not part of this project and is not
 * rebuilt. A small HTTP server on the loopback interface only: it answers the calls declared in
 * com.lanravo.api (LanravoApi, UserApi and the sign-in calls of ApiClient) and serves the OTA files
 * (JS bundle, theme, image-prefetch list) and images shipped next to it in files/, with ETags.
 * Users, grants, balances, avatars, matches, reported scores and support tickets are kept in
 * memory, so later calls see what earlier calls sent. Run it with start(port) from a test, or from
 * the command line with the port as argument (0 = any free port).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state sits in plain maps guarded by this instance's lock: handle and the public setters and
 * queries are synchronized, so one request is served at a time.
 */
public class StandInServer {

    private static final Gson GSON = new Gson();
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String FINISHED = "FINISHED";
    private static final String ABORTED = "ABORTED";
    /**
     * The device and orientation keys that every ad location lists a unit for.
     */
    private static final String[] AD_TYPES = {"AndroidPhone_portrait", "AndroidPhone_landscape",
            "AndroidTablet_portrait", "AndroidTablet_landscape"};

    // The shipped files, relative to the project root.
    private static final File FILES = new File("stubs/standin/server/files");

    private final HttpServer mServer;

    /**
     * Insertion order is kept, so settings are answered in the order the constructor puts them.
     */
    private final Map<String, String> mSettings = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> mAdUnits = new LinkedHashMap<>();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    /**
     * Access token to user id. Every grant adds one and none is ever removed, so all tokens a user
     * got stay valid.
     */
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Match> mMatches = new LinkedHashMap<>();
    /**
     * Request key to the answer of the first report made with it. Keys are shared by all users and
     * matches.
     */
    private final Map<String, JsonObject> mReports = new HashMap<>();
    private final JsonArray mTickets = new JsonArray();
    private boolean mDisabled;
    private boolean mOutOfDate;
    /**
     * One counter for users, matches, players and tickets, so no two get the same id.
     */
    private int mLastId = 1000;

    private static class User {
        String id, username, password, email, avatarType;
        boolean archived;
        double cashBalance, bonusBalance;
        long zBalance;
        byte[] avatar;
        int avatarVersion, checkins;
        String pushToken;
    }

    private static class Match {
        String id, matchmakerMatchId, syncType, state = "PENDING";
        boolean recordReplay;
        final List<Player> players = new ArrayList<>();
    }

    private static class Player {
        String id, userId, username, state, abortState;
        BigDecimal score;
    }

    /** An answer other than 2xx, sent as [{"message": ...}]. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StandInServer(int port) throws IOException {
        // Bound to loopback only; port 0 lets the system pick a free one.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        // create has already bound the socket, so url() has the real port here, which the URLs
        // below depend on.
        String url = url();
        mSettings.put("theme.base.url", url + "/ota");
        mSettings.put("theme.custom.url", url + "/ota");
        mSettings.put("tutorial_image_url", url + "/images/tutorial.png");
        mSettings.put("cognito.region", "us-east-1");
        mSettings.put("cognito.pool_id", "us-east-1:standin-pool");
        Map<String, String> ftueUnits = new LinkedHashMap<>();
        for (String type : AD_TYPES) {
            ftueUnits.put(type, "standin-ftue_video-" + type);
        }
        mAdUnits.put("ftue_video", ftueUnits);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.mServer.start();
        return server;
    }

    public String url() {
        InetSocketAddress address = mServer.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The game is refused: settings answer 403 with out.of.date.prompt = false. */
    public synchronized void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    /** The game is out of date: settings answer 403 with out.of.date.prompt = true. */
    public synchronized void setOutOfDate(boolean outOfDate) {
        mOutOfDate = outOfDate;
    }

    /** Opens an asynchronous match between the given users, with no replay recorded. */
    public String createMatch(String... userIds) {
        // A null sync type marks the match asynchronous.
        return createMatch(null, false, userIds);
    }

    /**
     * Opens a match between the given users (as the JS side would) and returns it as JSON: its
     * sync type (LANRAVO_SERVER, CUSTOM_SERVER, or null for an asynchronous match), and whether
     * it asks for a replay to be recorded.
     */
    public synchronized String createMatch(String syncType, boolean recordReplay, String... userIds) {
        // Players follow the order of userIds; a user named twice plays twice.
        Match match = new Match();
        match.id = nextId();
        match.matchmakerMatchId = "mm-" + match.id;
        match.syncType = syncType;
        match.recordReplay = recordReplay;
        for (String userId : userIds) {
            User user = mUsers.get(userId);
            // An unknown user throws before the match is stored, but the ids already taken are not
            // given back.
            if (user == null) {
                throw new IllegalArgumentException("No user " + userId);
            }
            Player player = new Player();
            player.id = nextId();
            player.userId = user.id;
            player.username = user.username;
            match.players.add(player);
        }
        mMatches.put(match.id, match);
        return GSON.toJson(json(match));
    }

    /** The support tickets sent so far, each with its id, as a JSON array. */
    public synchronized String tickets() {
        // Each ticket is kept as sent, plus the id added on receipt.
        return GSON.toJson(mTickets);
    }

    public static void main(String[] args) throws IOException {
        // With no argument the port is 0, any free port; a non-number argument throws.
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in listening at " + server.url());
    }

    // Routing ---------------------------------------------------------------------------------

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Only Refusal and runtime exceptions become answers; an IOException goes up to the
        // HttpServer once the exchange is closed.
        try {
            // getPath leaves out the query, so the ?v= of avatar URLs does not affect routing.
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String[] params;
            if (route.equals("GET /v1/settings")) {
                settings(exchange);
            } else if (route.equals("GET /v1/ota/config")) {
                JsonObject config = new JsonObject();
                config.addProperty("load_theme", true);
                config.addProperty("load_bundle", true);
                config.addProperty("load_images", true);
                config.addProperty("required", true);
                config.addProperty("bundle_url", url() + "/ota");
                send(exchange, 200, config);
            } else if (route.equals("GET /v1/ads/units")) {
                // Null asks for every location.
                send(exchange, 200, adUnits(null));
            } else if ((params = match("GET /v1/ads/units/([^/]+)", route)) != null) {
                send(exchange, 200, adUnits(params[0]));
            } else if (route.equals("GET /v1/replay/settings")) {
                send(exchange, 200, replaySettings());
            } else if (route.equals("GET /v1/support/subjects")) {
                JsonObject info = new JsonObject();
                info.addProperty("help_categories_url", url() + "/help/categories");
                send(exchange, 200, info);
            } else if (route.equals("POST /v1/support/tickets")) {
                JsonObject ticket = body(exchange);
                // Tickets need no sign-in; the id is a string, like every id here.
                ticket.addProperty("id", nextId());
                mTickets.add(ticket);
                send(exchange, 201, ticket);
            } else if (route.equals("POST /v1/users")) {
                createUser(exchange);
            } else if (route.equals("POST /v1/auth/token")) {
                login(exchange);
            } else if (route.equals("GET /v1/me")) {
                // Any signed-in user; there is no user id in the path to check against.
                send(exchange, 200, json(self(exchange, null)));
            } else if (route.equals("GET /v1/me/deferred_friend_tournament")) {
                // Only the token is checked; the answer is always an empty object.
                self(exchange, null);
                send(exchange, 200, new JsonObject());
            } else if ((params = match("POST /v1/users/([^/]+)/checkin", route)) != null) {
                self(exchange, params[0]).checkins++;
                send(exchange, 204, null);
            } else if ((params = match("PUT /v1/users/([^/]+)/push_token", route)) != null) {
                // A body without a token, or with null, clears the stored push token.
                self(exchange, params[0]).pushToken = string(body(exchange), "token");
                send(exchange, 204, null);
            } else if ((params = match("PATCH /v1/users/([^/]+)", route)) != null) {
                updateUser(exchange, self(exchange, params[0]));
            } else if ((params = match("PUT /v1/users/([^/]+)/email", route)) != null) {
                updateEmail(exchange, self(exchange, params[0]));
            } else if ((params = match("PUT /v1/users/([^/]+)/avatar", route)) != null) {
                User user = self(exchange, params[0]);
                // Raw image bytes, not JSON; the request's Content-Type is kept and served back as
                // is, and may be null.
                user.avatar = exchange.getRequestBody().readAllBytes();
                user.avatarType = exchange.getRequestHeaders().getFirst("Content-Type");
                user.avatarVersion++;
                send(exchange, 200, json(user));
            } else if ((params = match("GET /v1/users/([^/]+)/profile", route)) != null) {
                self(exchange, null);
                // Any signed-in user may read any user's profile.
                User user = find(mUsers.get(params[0]), "No such user");
                JsonObject profile = new JsonObject();
                profile.addProperty("id", user.id);
                profile.addProperty("username", user.username);
                profile.addProperty("avatar_url", avatarUrl(user));
                send(exchange, 200, profile);
            } else if ((params = match("GET /v1/users/([^/]+)/matches/([^/]+)", route)) != null) {
                self(exchange, params[0]);
                // The path's user must be the signed-in one and a player of the match.
                send(exchange, 200, json(playersMatch(params[1], params[0])));
            } else if ((params = match("PATCH /v1/users/([^/]+)/matches/([^/]+)/players/([^/]+)", route)) != null) {
                reportScore(exchange, self(exchange, params[0]), params[1], params[2]);
            } else if (route.equals("POST /v1/password_resets")) {
                // A 204 means the login exists; nothing is sent. An unknown login gives 404.
                find(findByLogin(string(body(exchange), "login")), "No account with that user name or e-mail");
                send(exchange, 204, null);
            } else if ((params = match("GET /ota/([^/]+)", route)) != null) {
                // Any file directly in files/; everything not ending in .json, the bundle
                // included, goes out as JavaScript.
                String contentType = params[0].endsWith(".json") ? "application/json" : "application/javascript";
                sendFile(exchange, params[0], contentType);
            } else if ((params = match("GET /ota/(assets/(?:theme|source)_images/[^/]+\\.png)", route)) != null) {
                sendFile(exchange, params[0], "image/png");
            } else if ((params = match("GET /images/([^/]+\\.png)", route)) != null) {
                sendFile(exchange, params[0], "image/png");
            } else if ((params = match("GET /avatars/([^/]+)", route)) != null) {
                // Avatars need no sign-in. A user without an upload gets the same 404 as an
                // unknown user.
                User user = find(mUsers.get(params[0]), "No such avatar");
                if (user.avatar == null) {
                    throw new Refusal(404, "No such avatar");
                }
                sendBytes(exchange, 200, user.avatarType, user.avatar);
            } else if (route.equals("GET /help/categories")) {
                JsonArray categories = new JsonArray();
                // help.json is read on every request, so edits show without a restart; each
                // category needs id, title and articles.
                for (JsonElement category : help()) {
                    JsonObject item = new JsonObject();
                    item.add("id", category.getAsJsonObject().get("id"));
                    item.add("title", category.getAsJsonObject().get("title"));
                    categories.add(item);
                }
                send(exchange, 200, categories);
            } else if ((params = match("GET /help/categories/([^/]+)", route)) != null) {
                JsonElement articles = null;
                // No break: if ids repeat, the last category wins.
                for (JsonElement category : help()) {
                    if (params[0].equals(string(category.getAsJsonObject(), "id"))) {
                        articles = category.getAsJsonObject().get("articles");
                    }
                }
                send(exchange, 200, find(articles, "No such category"));
            } else {
                throw new Refusal(404, "No such endpoint: " + route);
            }
        } catch (Refusal refusal) {
            JsonObject error = new JsonObject();
            error.addProperty("message", refusal.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            send(exchange, refusal.status, errors);
        } catch (RuntimeException e) {
            // Malformed or non-object request bodies end up here too, answered 500 with the
            // exception's text.
            e.printStackTrace();
            sendBytes(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String[] match(String pattern, String route) {
        // matches() needs the whole route to fit, so every pattern is anchored at both ends. The
        // pattern is compiled anew on each call.
        Matcher matcher = Pattern.compile(pattern).matcher(route);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }

    // Game-wide answers -----------------------------------------------------------------------

    private void settings(HttpExchange exchange) throws IOException {
        // The SDK reads only the first line of a 403 body, and compact JSON is one line.
        if (mDisabled || mOutOfDate) {
            JsonArray refusal = new JsonArray();
            // When both flags are set, out-of-date wins and the prompt is true.
            refusal.add(setting("out.of.date.prompt", String.valueOf(mOutOfDate)));
            send(exchange, 403, refusal);
            return;
        }
        JsonArray settings = new JsonArray();
        for (Map.Entry<String, String> entry : mSettings.entrySet()) {
            settings.add(setting(entry.getKey(), entry.getValue()));
        }
        send(exchange, 200, settings);
    }

    private static JsonObject setting(String key, String value) {
        JsonObject setting = new JsonObject();
        setting.addProperty("key", key);
        setting.addProperty("value", value);
        return setting;
    }

    private JsonArray adUnits(String onlyLocation) {
        JsonArray locations = new JsonArray();
        for (Map.Entry<String, Map<String, String>> location : mAdUnits.entrySet()) {
            // A null location keeps all; an unknown one gives an empty array, not 404.
            if (onlyLocation != null && !onlyLocation.equals(location.getKey())) {
                continue;
            }
            JsonArray units = new JsonArray();
            for (Map.Entry<String, String> unit : location.getValue().entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("unit", unit.getValue());
                item.addProperty("type", unit.getKey());
                units.add(item);
            }
            JsonObject item = new JsonObject();
            item.addProperty("location", location.getKey());
            item.add("ad_units", units);
            locations.add(item);
        }
        return locations;
    }

    // The replay beta is on, and replays go to an RTSP server on this machine (none runs here).
    private JsonObject replaySettings() {
        JsonObject replay = new JsonObject();
        replay.addProperty("beta_enabled", true);
        replay.addProperty("frame_rate", 30);
        replay.addProperty("bit_rate", 500000);
        replay.addProperty("login", "replay");
        replay.addProperty("password", "replay");
        // The host is this server's loopback address; the port goes out as a string.
        replay.addProperty("host", mServer.getAddress().getAddress().getHostAddress());
        replay.addProperty("port", "8554");
        replay.addProperty("application_name", "replays");
        replay.addProperty("network_protocol", "tcp");
        return replay;
    }

    private JsonArray help() throws IOException {
        // A missing help.json throws IOException, which gets no JSON answer.
        return JsonParser.parseString(new String(readFile("help.json"), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    // Users -----------------------------------------------------------------------------------

    private void createUser(HttpExchange exchange) throws IOException, Refusal {
        // Without a user name a guest is made, named after its id, e.g. player1001, with no
        // password; it can never sign in through login, only use the token granted here.
        JsonObject body = body(exchange);
        String username = string(body, "username");
        String password = string(body, "password");
        User user = new User();
        user.id = nextId();
        if (username == null) {
            user.username = "player" + user.id;
        } else {
            if (password == null || password.isEmpty()) {
                throw new Refusal(400, "A password is needed");
            }
            // Names are unique ignoring case, and may not equal anyone's e-mail either.
            checkUsernameFree(username);
            user.username = username;
            user.password = password;
        }
        mUsers.put(user.id, user);
        send(exchange, 201, grant(user));
    }

    // A wrong user name or password is a 400 without a message list: the SDK's sign-in tells it
    // by Retrofit's own "400 Bad Request" message.
    private void login(HttpExchange exchange) throws IOException {
        // The login may be the user name or the e-mail, in any case.
        JsonObject body = body(exchange);
        User user = findByLogin(string(body, "username"));
        String password = string(body, "password");
        // Archived users and guests (no password) are refused like a wrong password.
        if (user == null || user.archived || user.password == null || !user.password.equals(password)) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            error.addProperty("error_description", "Wrong user name or password");
            send(exchange, 400, error);
            return;
        }
        send(exchange, 200, grant(user));
    }

    private JsonObject grant(User user) {
        // Each grant makes a new token; the user's earlier tokens stay valid.
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user.id);
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", token);
        grant.add("user", json(user));
        return grant;
    }

    private void updateUser(HttpExchange exchange, User user) throws IOException, Refusal {
        JsonObject patch = body(exchange);
        String username = string(patch, "username");
        String password = string(patch, "password");
        // Everything is checked before anything is changed, so a refused patch changes nothing.
        if (password != null && user.password != null && !user.password.equals(string(patch, "old_password"))) {
            throw new Refusal(403, "The current password is wrong");
        }
        // Renaming to the same name in another case skips the check.
        if (username != null && !username.equalsIgnoreCase(user.username)) {
            checkUsernameFree(username);
        }
        if (username != null) {
            user.username = username;
        }
        if (password != null) {
            user.password = password;
        }
        // archive_user false leaves an archived user archived; nothing unarchives.
        if (patch.has("archive_user") && patch.get("archive_user").getAsBoolean()) {
            user.archived = true;
        }
        send(exchange, 200, json(user));
    }

    private void updateEmail(HttpExchange exchange, User user) throws IOException, Refusal {
        String email = string(body(exchange), "email");
        if (email == null || !email.contains("@")) {
            throw new Refusal(400, "That is not an e-mail address");
        }
        // The address is compared ignoring case against user names as well as e-mails; setting
        // one's own address again is allowed.
        User owner = findByLogin(email);
        if (owner != null && owner != user) {
            throw new Refusal(409, "That e-mail address is taken");
        }
        user.email = email;
        send(exchange, 200, json(user));
    }

    private void checkUsernameFree(String username) throws Refusal {
        // A name of only spaces counts as empty.
        if (username.trim().isEmpty()) {
            throw new Refusal(400, "A user name is needed");
        }
        if (findByLogin(username) != null) {
            throw new Refusal(409, "That user name is taken");
        }
    }

    private User findByLogin(String login) {
        // The first match in insertion order wins; a null login finds nobody.
        for (User user : mUsers.values()) {
            if (login != null && (login.equalsIgnoreCase(user.username) || login.equalsIgnoreCase(user.email))) {
                return user;
            }
        }
        return null;
    }

    /** The signed-in user, who must be the one in the path when userId is given. */
    private User self(HttpExchange exchange, String userId) throws Refusal {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is matched case-sensitively, and its 7 characters are cut off to get the
        // token.
        String tokenUser = authorization != null && authorization.startsWith("Bearer ") ? mTokens.get(authorization.substring(7)) : null;
        User user = tokenUser == null ? null : mUsers.get(tokenUser);
        if (user == null) {
            throw new Refusal(401, "Not signed in");
        }
        if (userId != null && !userId.equals(user.id)) {
            throw new Refusal(403, "Not your account");
        }
        return user;
    }

    private JsonObject json(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("can_update_username", true);
        json.addProperty("cash_balance", user.cashBalance);
        json.addProperty("bonus_balance", user.bonusBalance);
        json.addProperty("z_balance", user.zBalance);
        json.addProperty("avatar_url", avatarUrl(user));
        json.addProperty("email", user.email);
        // A changed address stays unverified: no confirmation mail is sent.
        json.addProperty("email_verified", false);
        return json;
    }

    // The version makes image caches load a new upload.
    private String avatarUrl(User user) {
        // E.g. after two uploads user 1001's URL ends /avatars/1001?v=2; without an upload all
        // users share images/avatar.png.
        return user.avatar == null ? url() + "/images/avatar.png" : url() + "/avatars/" + user.id + "?v=" + user.avatarVersion;
    }

    // Matches ---------------------------------------------------------------------------------

    private Match playersMatch(String matchId, String userId) throws Refusal {
        // A match the user does not play in gets the same 404 as a missing one.
        Match match = find(mMatches.get(matchId), "No such match");
        for (Player player : match.players) {
            if (player.userId.equals(userId)) {
                return match;
            }
        }
        throw new Refusal(404, "No such match");
    }

    private void reportScore(HttpExchange exchange, User user, String matchId, String playerId)
            throws IOException, Refusal {
        // A retried report (same request key) gets the first answer and changes nothing.
        String requestKey = exchange.getRequestHeaders().getFirst("Request-Key");
        // The key is looked up before any check and spans all users and matches, so a reused key
        // returns that earlier answer whatever the path: the match as it was then.
        if (requestKey != null && mReports.containsKey(requestKey)) {
            send(exchange, 200, mReports.get(requestKey));
            return;
        }
        Match match = playersMatch(matchId, user.id);
        Player player = null;
        // No break; player ids are unique, so at most one fits.
        for (Player candidate : match.players) {
            if (candidate.id.equals(playerId) && candidate.userId.equals(user.id)) {
                player = candidate;
            }
        }
        find(player, "No such player");
        JsonObject patch = body(exchange);
        String state = string(patch, "state");
        if (!FINISHED.equals(state) && !ABORTED.equals(state)) {
            throw new Refusal(400, "The state must be FINISHED or ABORTED");
        }
        if (FINISHED.equals(state) && !patch.has("score")) {
            throw new Refusal(400, "A finished match needs a score");
        }
        // A second report for the same player is refused even with the same state; only a repeated
        // Request-Key is answered again.
        if (player.state != null) {
            throw new Refusal(409, "This player's result is already reported");
        }
        player.state = state;
        player.abortState = string(patch, "abort_state");
        // BigDecimal keeps the score's digits exactly, e.g. 12.50 stays 12.50; an aborted player
        // has no score.
        player.score = FINISHED.equals(state) ? patch.get("score").getAsBigDecimal() : null;
        boolean allReported = true;
        for (Player each : match.players) {
            // Any reported state counts, so a match where everyone aborted is COMPLETED too.
            allReported &= each.state != null;
        }
        if (allReported) {
            match.state = "COMPLETED";
        }
        JsonObject answer = json(match);
        // Only successful reports are kept; a refused one can be retried with the same key and is
        // checked again.
        if (requestKey != null) {
            mReports.put(requestKey, answer);
        }
        send(exchange, 200, answer);
    }

    private static JsonObject json(Match match) {
        JsonObject json = new JsonObject();
        json.addProperty("id", match.id);
        json.addProperty("matchmaker_match_id", match.matchmakerMatchId);
        json.addProperty("state", match.state);
        json.addProperty("num_players", match.players.size());
        json.addProperty("sync_type", match.syncType);
        json.addProperty("record_replay", match.recordReplay);
        JsonArray players = new JsonArray();
        for (Player player : match.players) {
            JsonObject item = new JsonObject();
            item.addProperty("id", player.id);
            item.addProperty("user_id", player.userId);
            item.addProperty("username", player.username);
            item.addProperty("score", player.score);
            item.addProperty("state", player.state);
            item.addProperty("abort_state", player.abortState);
            players.add(item);
        }
        json.add("players", players);
        return json;
    }

    // Plumbing --------------------------------------------------------------------------------

    private String nextId() {
        // Pre-increment: the first id is "1001".
        return String.valueOf(++mLastId);
    }

    private static <T> T find(T found, String message) throws Refusal {
        if (found == null) {
            throw new Refusal(404, message);
        }
        return found;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        // An empty body parses to JSON null, and a non-object body to another element; either
        // makes getAsJsonObject throw.
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // JSON null counts as absent; numbers and booleans come back as text.
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }

    private static byte[] readFile(String name) throws IOException {
        // FILES is relative, so the server must run from the project root.
        return Files.readAllBytes(new File(FILES, name).toPath());
    }

    /** Serves a shipped file with its ETag; a request that already has it gets 304. */
    private void sendFile(HttpExchange exchange, String name, String contentType) throws IOException, Refusal {
        // The route patterns keep names free of /, except the fixed assets/ folders, so only files
        // in these places are served.
        if (!new File(FILES, name).isFile()) {
            throw new Refusal(404, "No such file");
        }
        byte[] bytes = readFile(name);
        if (name.endsWith(".json")) {
            // The image list names its images by this server's address.
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
        }
        // The tag is taken after the substitution, so the image list gets a new ETag when the
        // server's port changes.
        String eTag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        // Compared as one exact value: a list of tags or a weak tag gets the full file. The ETag
        // header goes out with the 304 too.
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            sendBytes(exchange, 304, null, new byte[0]);
        } else {
            sendBytes(exchange, 200, contentType, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        // Gson by default drops members whose value is null, so an unset e-mail, score or sync
        // type is absent from the answer rather than null.
        sendBytes(exchange, status, JSON, json == null ? new byte[0] : GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        // No Content-Type without a body, so 204 and 304 answers carry none.
        if (contentType != null && bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
