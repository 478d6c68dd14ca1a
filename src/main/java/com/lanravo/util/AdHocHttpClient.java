package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.FileUpdateFailedException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A plain GET on the app's OkHttp client, plus a made-up answer for a request that cannot be sent.
 */
public class AdHocHttpClient {
    private OkHttpClient mClient;

    /**
     * The client may be null (it is built before the app's graph exists); the app's client is
     * then looked up again when a request is made.
     */
    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    public Response get(String url) throws FileUpdateFailedException {
        try {
            // Any HTTP status, 404 or 500 included, comes back as a Response whose body the caller
            // must close. Only I/O errors and malformed URLs throw, with -1 as the status.
            return getClient().newCall(new Request.Builder().url(url).build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            throw new FileUpdateFailedException("Request failed: " + e.getMessage(), url, -1, e);
        }
    }

    /**
     * A 404 answer carrying the message, as if the server had sent it.
     */
    public Response defaultResponse(String message) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1)
                .code(404)
                .message(message)
                .body(ResponseBody.create(MediaType.parse("text/plain"), message))
                .build();
    }

    private synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = LanravoApplicationDelegate.getOkHttpClient();
        }
        // While the app has no client, each call gets a new plain client that is not kept, so a
        // later call tries the app's client again.
        return mClient != null ? mClient : new OkHttpClient();
    }
}
