package com.lanravo.api;

import com.lanravo.storage.PreferencesManager;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptors of the app's OkHttp client.
 */
public class LanravoInterceptor {

    /**
     * Makes requests conditional on the ETag stored for their URL, so an unchanged OTA file comes
     * back 304, and keeps the ETag of every 200 answer under the request's URL string (the key
     * FileUpdateResponseHandler removes when a file is rejected).
     */
    public static class ETagInterceptor implements Interceptor {

        private final PreferencesManager.LanravoManager mPreferences;

        @Inject
        public ETagInterceptor(PreferencesManager.LanravoManager preferences) {
            mPreferences = preferences;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The full URL, query included, is the key, so the same path with other parameters
            // keeps its own ETag.
            String key = request.url().toString();
            if (mPreferences.hasETag(key)) {
                // header() replaces any If-None-Match the caller already set.
                request = request.newBuilder().header("If-None-Match", mPreferences.getETag(key)).build();
            }

            Response response = chain.proceed(request);
            // Only a 200 changes what is stored; a 304 leaves the ETag as it is.
            if (response.code() == 200) {
                String eTag = response.header("ETag");
                if (eTag != null) {
                    mPreferences.updateETag(key, eTag);
                } else if (mPreferences.hasETag(key)) {
                    mPreferences.removeETag(key);
                }
            }
            return response;
        }
    }
}
