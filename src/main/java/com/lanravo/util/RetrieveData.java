package com.lanravo.util;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A plain HTTP GET off the main thread; the body goes to the listener on the main thread. A failed
 * request delivers an empty string, which the listener's JSON parsing rejects like any bad body.
 */
public class RetrieveData extends AsyncTask<String, Void, String> {
    private static final String TAG = "RetrieveData";
    /**
     * One client is shared by all tasks, so connections and threads are pooled rather than made
     * per request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private JsonGetterListener mListener;

    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is fetched. try-with-resources closes the response on every path.
        // IllegalArgumentException covers a malformed URL.
        try (Response response = CLIENT.newCall(new Request.Builder().url(urls[0]).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
            ContraUtils.log(TAG, "e", "GET " + urls[0] + " failed: HTTP " + response.code());
        } catch (IOException | IllegalArgumentException e) {
            ContraUtils.log(TAG, "e", e, "GET " + urls[0] + " failed");
        }
        return "";
    }

    @Override
    protected void onPostExecute(String body) {
        // Without a listener the body is dropped.
        if (mListener != null) {
            mListener.onJsonStringRetrieved(body);
        }
    }

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String json);
    }
}
