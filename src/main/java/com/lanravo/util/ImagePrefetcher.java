package com.lanravo.util;

import android.app.Activity;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Loads the images named by the OTA image-prefetch list into Picasso's cache during start-up, so
 * the home screen shows them at once. Every http(s) URL found in the list's JSON, at any depth, is
 * fetched; a failed image is logged and counted like the others.
 */
public class ImagePrefetcher {
    private static final String TAG = "ImagePrefetcher";

    @Inject
    ImagePrefetcher() {
    }

    /**
     * Calls onInitialize with the image count, onImageDownloaded per image, then exactly one of
     * onCompletion or onError (the list is missing or not JSON).
     */
    public void prefetchImages(String json, Activity activity, final Callback callback) {
        List<String> urls = new ArrayList<>();
        try {
            // A missing list goes down the same onError path as malformed JSON.
            if (json == null) {
                throw new JSONException("No image prefetch list");
            }
            // nextValue accepts any JSON value at the top, so a lone quoted URL string counts as
            // one image.
            collectUrls(new JSONTokener(json).nextValue(), urls);
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }

        callback.onInitialize(urls.size());
        // With no images no Picasso callback would ever fire, so completion is reported here.
        if (urls.isEmpty()) {
            callback.onCompletion();
            return;
        }
        // An array so the anonymous callbacks can decrement it. Duplicate URLs are fetched and
        // counted separately.
        final int[] remaining = {urls.size()};
        for (final String url : urls) {
            // Picasso calls back on the main thread, so the count needs no lock.
            Picasso.get().load(url).fetch(new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    onImageDone();
                }

                @Override
                public void onError(Exception e) {
                    ContraUtils.log(TAG, "w", "Could not prefetch " + url + ": " + e.getMessage());
                    onImageDone();
                }

                private void onImageDone() {
                    callback.onImageDownloaded();
                    // Failures count down too, so onCompletion fires once after the last image.
                    // For example, 3 URLs give 3 onImageDownloaded calls, then onCompletion.
                    if (--remaining[0] == 0) {
                        callback.onCompletion();
                    }
                }
            });
        }
    }

    private static void collectUrls(Object value, List<String> urls) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectUrls(array.get(i), urls);
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                collectUrls(object.get(keys.next()), urls);
            }
        } else if (value instanceof String && ((String) value).matches("(?i)https?://.+")) {
            urls.add((String) value);
        }
    }

    public interface Callback {
        void onImageDownloaded();

        void onInitialize(int imageCount);

        void onError(Exception error);

        void onCompletion();
    }
}
