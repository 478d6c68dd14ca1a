/*
 * Connects the SDK to its server through Retrofit 1 services that run on the injected OkHttp 3
 * client and read the server URL and the bearer token afresh on each call. The order is inject,
 * which fills the three injected fields, then init, which builds both services and loads the
 * stored grant. The token in mToken is shared by the request interceptor and the sign-in
 * callbacks, and storeGrant writes it to preferences and memory together. The nested OkHttp3Client
 * carries each Retrofit request over OkHttp 3 and buffers the whole response body before returning
 * it.
 */
package com.lanravo.api;

import android.content.Context;

import com.google.gson.Gson;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit.Callback;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

/**
 * Builds the Retrofit services on the app's OkHttp client and the server URL setting, and keeps
 * the signed-in user's grant (stored in LanravoPreferences) on every call as a bearer token.
 */
public class ApiClientImpl implements ApiClient {

    /**
     * Used by OkHttp3Client to run every request of both services.
     */
    @Inject
    OkHttpClient mOkHttpClient;

    @Inject
    Gson mGson;

    /**
     * Needed by prefs(), which the endpoint and the grant calls use, so it must be injected before
     * init.
     */
    @Inject
    Context mContext;

    private LanravoApi mLanravoApi;
    private UserApi mUserApi;
    /**
     * Volatile because the interceptor reads it for each request while refreshAuth and storeGrant
     * may write it from other threads.
     */
    private volatile String mToken;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, ApiClient apiClient) {
        // Injects this object, not the apiClient argument, which is only bound into the
        // subcomponent.
        appComponent.apiClientBuilder().apiClient(apiClient).build().inject(this);
    }

    @Override
    public void init() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    // Read on every call, so a server URL set after start-up is used.
                    @Override
                    public String getUrl() {
                        return prefs().getServerUrl();
                    }

                    @Override
                    public String getName() {
                        return "server";
                    }
                })
                .setClient(new OkHttp3Client(mOkHttpClient))
                .setConverter(new GsonConverter(mGson))
                .setRequestInterceptor(request -> {
                    // Read once into a local, so the null check and the header use the same value
                    // even if a sign-in changes mToken meanwhile.
                    String token = mToken;
                    if (token != null) {
                        request.addHeader("Authorization", "Bearer " + token);
                    }
                })
                .build();
        mLanravoApi = restAdapter.create(LanravoApi.class);
        mUserApi = restAdapter.create(UserApi.class);
        // Without this, calls made before any sign-in would carry no token even when a grant is
        // stored.
        refreshAuth();
    }

    @Override
    public LanravoApi api() {
        return mLanravoApi;
    }

    @Override
    public UserApi user() {
        return mUserApi;
    }

    @Override
    public void refreshAuth() {
        // A null grant clears the token, so later calls go out without an Authorization header.
        mToken = prefs().getGrant();
    }

    @Override
    public void createUserAndLogIn(final LanravoCallback<User> callback, final Context context) {
        mUserApi.createUser(new UserApi.DummyRequest(), new Callback<UserApi.AuthResponse>() {
            @Override
            public void success(UserApi.AuthResponse auth, Response response) {
                storeGrant(auth);
                // Stored before the callback, which checks the new user in by its id.
                LanravoUserPreferences.instance(context).updateUser(auth.user);
                callback.success(auth.user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure nothing is stored and the current grant stays in use.
                callback.failure(error);
            }
        });
    }

    @Override
    public void login(final String username, final String password, final LanravoCallback<User> callback, final boolean saveCredentials) {
        mUserApi.login(new UserApi.LoginRequest(username, password), new Callback<UserApi.AuthResponse>() {
            @Override
            public void success(UserApi.AuthResponse auth, Response response) {
                storeGrant(auth);
                // The password is passed on only when the caller asks for it to be kept.
                if (saveCredentials) {
                    AccountAuthController.getInstance(mContext).addAccount(auth.user, password);
                }
                callback.success(auth.user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    @Override
    public void verifyCredentials(String username, String password, final LanravoCallback<User> callback) {
        // The same token call as login, but its grant is dropped: neither mToken nor the stored
        // grant or user id change.
        mUserApi.login(new UserApi.LoginRequest(username, password), new Callback<UserApi.AuthResponse>() {
            @Override
            public void success(UserApi.AuthResponse auth, Response response) {
                callback.success(auth.user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    private void storeGrant(UserApi.AuthResponse auth) {
        LanravoPreferences prefs = prefs();
        // The grant and user id are written first, then mToken, so the in-memory token follows the
        // stored one and refreshAuth needs no call.
        prefs.setGrant(auth.accessToken);
        prefs.setCurrentUserId(auth.user.getId());
        mToken = auth.accessToken;
    }

    private LanravoPreferences prefs() {
        // Looked up on each use, so nothing needs to be held between calls.
        return LanravoPreferences.instance(mContext);
    }

    /**
     * Retrofit 1's own OkClient is written for OkHttp 2; this runs its requests on the app's
     * OkHttp 3 client instead. Bodies are read whole into TypedByteArray, which callers cast error
     * bodies to and which can be read more than once.
     */
    static class OkHttp3Client implements Client {

        private final OkHttpClient mClient;

        OkHttp3Client(OkHttpClient client) {
            mClient = client;
        }

        @Override
        public Response execute(Request request) throws IOException {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            // addHeader rather than header keeps every value of a repeated header.
            for (Header header : request.getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }
            builder.method(request.getMethod(), requestBody(request.getBody()));

            // try-with-resources closes the OkHttp response; this works because body.bytes() has
            // already read the body in full.
            try (okhttp3.Response response = mClient.newCall(builder.build()).execute()) {
                List<Header> headers = new ArrayList<>();
                // Copies the response headers by index, which keeps repeated names as separate
                // entries.
                for (int i = 0; i < response.headers().size(); i++) {
                    headers.add(new Header(response.headers().name(i), response.headers().value(i)));
                }
                ResponseBody body = response.body();
                TypedByteArray typedBody = null;
                if (body != null) {
                    MediaType type = body.contentType();
                    // A body without a content type gets a null MIME type instead of failing.
                    typedBody = new TypedByteArray(type != null ? type.toString() : null, body.bytes());
                }
                // The request URL is reported, not the URL of any redirect OkHttp followed.
                return new Response(request.getUrl(), response.code(), response.message(), headers, typedBody);
            }
        }

        private static RequestBody requestBody(TypedOutput body) throws IOException {
            // No Retrofit body, as for GET, means no OkHttp body.
            if (body == null) {
                return null;
            }
            // TypedOutput can only write to a stream, so it is buffered here to build a byte-array
            // RequestBody.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.writeTo(bytes);
            return RequestBody.create(MediaType.parse(body.mimeType()), bytes.toByteArray());
        }
    }
}
