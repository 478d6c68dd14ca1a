package com.lanravo.api;

import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * The per-user calls of the SDK's server. Every call but createUser, login and
 * requestPasswordReset needs the bearer token that ApiClient adds.
 */
public interface UserApi {

    /**
     * Creates an anonymous user.
     */
    @POST("/v1/users")
    void createUser(@Body DummyRequest request, Callback<AuthResponse> callback);

    /**
     * A wrong user name or password is answered 400 Bad Request.
     */
    @POST("/v1/auth/token")
    void login(@Body LoginRequest request, Callback<AuthResponse> callback);

    /**
     * The user the bearer token belongs to.
     */
    @GET("/v1/me")
    void getUser(Callback<User> callback);

    @GET("/v1/me/deferred_friend_tournament")
    void getUserDeferredFriendTournament(Callback<DeferredTournamentResponse> callback);

    /**
     * An empty {} body: OkHttp refuses a POST without one.
     */
    @POST("/v1/users/{userId}/checkin")
    void userCheckin(@Path("userId") String userId, @Body DummyRequest request, Callback<Response> callback);

    /**
     * Applies the fields that are set; a password change needs the right old_password (else 403).
     */
    @PATCH("/v1/users/{userId}")
    void updateUser(@Path("userId") String userId, @Body UserPatch patch, Callback<User> callback);

    /**
     * The body is User.updateEmail(email); the new address is unverified until confirmed.
     */
    @PUT("/v1/users/{userId}/email")
    void updateUserEmail(@Path("userId") String userId, @Body User emailUpdate, Callback<User> callback);

    /**
     * The file goes out as its own bytes and mime type, not through Gson.
     */
    @PUT("/v1/users/{userId}/avatar")
    void setAvatar(@Path("userId") String userId, @Body TypedFile avatar, Callback<User> callback);

    @GET("/v1/users/{userId}/profile")
    void getUserProfile(@Path("userId") String userId, Callback<UserProfile> callback);

    @GET("/v1/users/{userId}/matches/{matchId}")
    void getMatch(@Path("userId") String userId, @Path("matchId") String matchId, Callback<Match> callback);

    /**
     * The request key makes a retried report count once; the answer is the updated match.
     */
    @PATCH("/v1/users/{userId}/matches/{matchId}/players/{playerId}")
    void updateScore(@Path("userId") String userId, @Path("matchId") String matchId, @Path("playerId") String playerId,
                     @Header("Request-Key") String requestKey, @Body MatchPatch patch, Callback<HashMap> callback);

    /**
     * The device's FCM token, so the server can push to this user on this device.
     */
    @PUT("/v1/users/{userId}/push_token")
    void setPushToken(@Path("userId") String userId, @Body PushTokenRequest request, Callback<Response> callback);

    @POST("/v1/password_resets")
    void requestPasswordReset(@Body PasswordResetRequest request, Callback<Response> callback);

    /**
     * An empty body, for calls that carry nothing but their path.
     */
    class DummyRequest {
    }

    class LoginRequest {
        public String username;
        public String password;

        public LoginRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * The grant of a new or signed-in user and the user itself.
     */
    class AuthResponse {
        /**
         * With the snake_case naming policy this is the JSON key access_token.
         */
        public String accessToken;
        public User user;
    }

    /**
     * Field names are the JSON keys; fields left null are not sent.
     */
    class UserPatch {
        /**
         * A primitive, so it is always sent, as false unless set.
         */
        public boolean archive_user;
        public String username;
        public String password;
        public String old_password;
    }

    class MatchPatch {
        public String state;
        public String abort_state;
        /**
         * BigDecimal is written as a JSON number without floating-point rounding.
         */
        public BigDecimal score;
        /**
         * Sent as matchmaker_match_id under the naming policy.
         */
        public String matchmakerMatchId;
    }

    class DeferredTournamentResponse {
        /**
         * Already snake_case, so the naming policy leaves these names as they are.
         */
        public String match_code;
        public String match_id;
    }

    class PushTokenRequest {
        public String token;

        public PushTokenRequest(String token) {
            this.token = token;
        }
    }

    /**
     * login is a user name or an e-mail address.
     */
    class PasswordResetRequest {
        public String login;

        public PasswordResetRequest(String login) {
            this.login = login;
        }
    }
}
