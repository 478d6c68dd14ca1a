/*
 * Turns the integer result codes of a file update into calls on one Callback. Each code selects
 * one callback method, and any payload is read from the result Bundle under a fixed key. Codes 2
 * and 3 both end the update: 2 means the file changed and 3 means it did not.
 */
package com.lanravo.storage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Turns the result codes FileUpdateIntentService sends into Callback calls, on the main thread.
 */
public class FileUpdateProgressReceiver extends ResultReceiver
{

    public interface Callback
    {
        void onError(Exception e);

        void onProgress(int percent);

        void onCompleted(boolean updated);
    }

    private final Callback mCallback;

    public FileUpdateProgressReceiver(Callback callback)
    {
        // Because a main-looper Handler is passed, each send() is posted to the main thread
        // instead of running onReceiveResult on the sender's thread.
        super(new Handler(Looper.getMainLooper()));
        mCallback = callback;
    }

    /**
     * For failures found before the service is started.
     */
    public void onError(FileUpdateFailedException e)
    {
        mCallback.onError(e);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Codes other than 1, 2, 3 and -1 match no case and reach no callback.
        switch (resultCode)
        {
            case 1:
                mCallback.onProgress(resultData.getInt("com.lanravo.storage.param.Progress"));
                break;
            case 2:
                mCallback.onCompleted(true);
                break;
            case 3:
                mCallback.onCompleted(false);
                break;
            case -1:
                // The exception travels as a Serializable in the Bundle and is cast back to
                // Exception here.
                mCallback.onError((Exception) resultData.getSerializable("com.lanravo.storage.param.Exception"));
                break;
        }
    }
}
