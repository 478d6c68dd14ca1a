/*
 * Downloads a file from a URL given in Bundle extras and hands the HTTP response to
 * FileUpdateResponseHandler, which persists it to a local path for an OtaPackageType. UpdateTask
 * does the work on a background thread; UpdateJobService wraps it so JobScheduler can run it and
 * tells the scheduler when it completes. The result is the handler's return value, an HTTP error
 * code of 400 or more, or -1, and when the extras carry a request code it goes to
 * LanravoAssetManager.onFileUpdateResult. All tasks share one static AdHocHttpClient built from
 * the application's OkHttpClient.
 */
package com.lanravo.storage;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.AdHocHttpClient;

import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Response;

/**
 * Provides utilities for updating files, either from {@link UpdateTask} or from
 * the {@link UpdateJobService}
 */

class FileUpdate
{
    static AdHocHttpClient HTTP_CLIENT = new AdHocHttpClient(LanravoApplicationDelegate.getOkHttpClient());

    public static class UpdateJobService extends JobService
    {
        private static final String TAG = "FILE_UPDATE.JOB";
        UpdateTask mUpdateTask;

        @Override
        public boolean onStartJob(final JobParameters params)
        {
            log(TAG, "d", "UpdateJobService: lazyUpdate received");
            // Copies the job's PersistableBundle extras into a Bundle, the form UpdateTask reads.
            final Bundle bundle = new Bundle(params.getExtras());

            mUpdateTask = new UpdateTask(bundle, getBaseContext())
            {
                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);
                    // false tells JobScheduler not to reschedule; this runs only if the task was
                    // not cancelled, since AsyncTask calls onCancelled instead of onPostExecute
                    // then.
                    jobFinished(params, false);
                }
            };

            // Runs on the shared thread pool so it does not wait behind other AsyncTasks on the
            // default serial executor.
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // true means we perform the work asynchronously, and need to call jobFinished
            // when the job completes
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params)
        {
            if (mUpdateTask != null)
                mUpdateTask.cancel(true);
            // Returning true asks JobScheduler to reschedule the job after it is stopped.
            return true;
        }

        @Override
        public void onDestroy()
        {
            if (mUpdateTask != null)
                mUpdateTask.cancel(true);
            super.onDestroy();
        }
    }

    static class UpdateTask extends AsyncTask<Void, Void, Integer>
    {
        private static final String TAG = "FILE_UPDATE.UPDATE_TASK";
        Bundle mBundle;
        /**
         * Held weakly so a pending task does not keep the context alive; get() returns null once
         * it is collected, and that null is passed to the handler.
         */
        WeakReference<Context> mContext;
        private static final String RESOURCE_NOT_FOUND = "Resource not found";

        UpdateTask(Bundle bundle, Context context)
        {
            mBundle = bundle;
            mContext = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            if (!isBundleValid())
            {
                // -1 marks missing or non-String extras; no request is made.
                return -1;
            }

            String remoteUrl = mBundle.getString("com.lanravo.storage.extra.REMOTE_URL");
            String localPath = mBundle.getString("com.lanravo.storage.extra.LOCAL_PATH");
            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException, which is not caught here.
            OtaPackageType otaPackageType = OtaPackageType
                    .valueOf(mBundle.getString("com.lanravo.storage.extra.OTA_PACKAGE_TYPE"));

            log(TAG, "d", String
                    .format(Locale.getDefault(), "doInBackground: url: %s, path: %s, type: %s", remoteUrl, localPath, otaPackageType));

            return update(remoteUrl, localPath, otaPackageType);
        }

        private boolean isBundleValid()
        {
            // All three keys must be present and hold Strings; a key present with another type
            // fails here rather than when it is read.
            return mBundle != null &&
                    mBundle.containsKey("com.lanravo.storage.extra.REMOTE_URL") &&
                    mBundle.containsKey("com.lanravo.storage.extra.LOCAL_PATH") &&
                    mBundle.containsKey("com.lanravo.storage.extra.OTA_PACKAGE_TYPE") &&
                    mBundle.get("com.lanravo.storage.extra.REMOTE_URL") instanceof String &&
                    mBundle.get("com.lanravo.storage.extra.LOCAL_PATH") instanceof String &&
                    mBundle.get("com.lanravo.storage.extra.OTA_PACKAGE_TYPE") instanceof String;
        }

        private int update(String remoteUrl, String localPath, OtaPackageType otaPackageType)
        {
            // The Response is closed when the block ends, whether the handler returns or throws. A
            // null URL gets a default response carrying the not-found message instead of a
            // request.
            try (Response response = remoteUrl != null ?
                    HTTP_CLIENT.get(remoteUrl) :
                    HTTP_CLIENT.defaultResponse(RESOURCE_NOT_FOUND))
            {
                FileUpdateResponseHandler responseHandler = new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager());
                return responseHandler.handleResponseAndPersistFile(mContext.get(),
                        response,
                        localPath,
                        otaPackageType);
            }
            catch (FileUpdateFailedException e)
            {
                log(TAG, "e", e.getMessage());
                // Codes of 400 or more pass through, e.g. 404 stays 404; anything lower, such as 0
                // or 200, becomes -1.
                return e.getCode() >= 400 ? e.getCode() : -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            log(TAG, "d", "doInBackground: update COMPLETE: " + result);

            // The result is reported only when a request code was supplied and the asset manager
            // exists; otherwise it is dropped, since debug logging is discarded.
            if (mBundle.containsKey("com.lanravo.storage.extra.REQUEST_CODE"))
            {
                LanravoAssetManager assetManager = LanravoApplicationDelegate.getAssetManager();
                if (assetManager != null)
                    assetManager.onFileUpdateResult(mBundle.getInt("com.lanravo.storage.extra.REQUEST_CODE"),
                            result);
            }
        }
    }

    // Only error messages are written to the log
    private static void log(String TAG, String level, String msg)
    {
        if (level.equals("e"))
        {
            Log.e(TAG, msg);
        }
    }
}
