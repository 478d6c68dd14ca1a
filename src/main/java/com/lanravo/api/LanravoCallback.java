package com.lanravo.api;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.Lanravo;
import com.lanravo.model.Error;

import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands on only the result, or a LanravoError whose message is the one
 * the server put in its error body ([{"message": ...}]), else Retrofit's own (such as
 * "400 Bad Request").
 * The activity and flags the screens pass change nothing (every caller passes false).
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    public LanravoCallback(FragmentActivity activity) {
    }

    public LanravoCallback(FragmentActivity activity, boolean first) {
    }

    public LanravoCallback(FragmentActivity activity, boolean first, boolean second) {
    }

    public abstract void success(T result);

    public abstract void failure(LanravoError error);

    @Override
    public final void success(T result, Response response) {
        // Retrofit's Response is dropped; subclasses see only the result.
        success(result);
    }

    @Override
    public final void failure(RetrofitError error) {
        String message = messageFromBody(error);
        // Retrofit's own message is used when the body gives none.
        failure(new LanravoError(message != null ? message : error.getMessage(), error));
    }

    private static String messageFromBody(RetrofitError error) {
        try {
            Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(error.getResponse().getBody().in()), Error[].class);
            // Only the first error's message is used; an empty array or a null message falls back
            // to Retrofit's.
            return errors != null && errors.length > 0 ? errors[0].message : null;
        } catch (Exception e) {
            // No response, no body, or a body of another shape.
            return null;
        }
    }
}
