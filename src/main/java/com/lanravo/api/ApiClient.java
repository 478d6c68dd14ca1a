package com.lanravo.api;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;

import dagger.BindsInstance;
import dagger.Subcomponent;

/**
 * The SDK's connection to its server: the two Retrofit services, the signed-in user's grant, and
 * the calls that create a user or sign one in.
 */
public interface ApiClient extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ApiClient> {

    /**
     * Builds the services; call after inject.
     */
    void init();

    /**
     * Null until init has run.
     */
    LanravoApi api();

    /**
     * Null until init has run.
     */
    UserApi user();

    /**
     * Re-reads the stored grant, so later calls carry the current user's token (or none).
     */
    void refreshAuth();

    /**
     * Creates an anonymous user, stores its grant and the user itself, then reports the user.
     */
    void createUserAndLogIn(LanravoCallback<User> callback, Context context);

    /**
     * Signs in and stores the grant; with saveCredentials the account is also kept for the
     * account picker.
     */
    void login(String username, String password, LanravoCallback<User> callback, boolean saveCredentials);

    /**
     * Checks a user name (or e-mail) and password without changing who is signed in.
     */
    void verifyCredentials(String username, String password, LanravoCallback<User> callback);

    /**
     * Injects the shared OkHttp client, Gson and context into the implementation.
     */
    @Subcomponent
    interface Component {
        void inject(ApiClientImpl apiClient);

        @Subcomponent.Builder
        interface Builder {
            /**
             * Binds the client instance itself into the subcomponent's graph.
             */
            @BindsInstance
            Builder apiClient(ApiClient apiClient);

            Component build();
        }
    }
}
