/*
 * Downloads a remote file and saves it to a local path, by one of two routes.
 * startUpdateWithProgress queues an intent for this IntentService, whose worker thread runs
 * onHandleIntent, while startUpdateOnBackground hands the same values to the JobScheduler for
 * FileUpdate.UpdateJobService. On the intent route, handleUpdateWithProgress fetches the URL
 * through DownloadProgressHttpClient and passes the response to FileUpdateResponseHandler to check
 * and persist it. It reports progress and the outcome to an optional ResultReceiver. The field
 * lastSentProgress is shared between the progress callback and the finally block of one download,
 * and is reset after each download.
 */
package com.lanravo.storage;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.ResultReceiver;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;

import java.io.IOException;

import okhttp3.Response;

public class FileUpdateIntentService extends IntentService
{
  private static final String TAG = "FileUpdateIntentService";
  public static final String ACTION_UPDATE_WITH_PROGRESS = "com.lanravo.storage.action.UPDATE_WITH_PROGRESS";

  public static final String EXTRA_REQUEST_CODE = "com.lanravo.storage.extra.REQUEST_CODE";
  public static final String EXTRA_REMOTE_URL = "com.lanravo.storage.extra.REMOTE_URL";
  public static final String EXTRA_LOCAL_PATH = "com.lanravo.storage.extra.LOCAL_PATH";
  public static final String EXTRA_OTA_PACKAGE_TYPE = "com.lanravo.storage.extra.OTA_PACKAGE_TYPE";
  public static final String EXTRA_UPDATE_PROGRESS_RECEIVER =
      "com.lanravo.storage.extra.UPDATE_PROGRESS_RECEIVER";

  /**
   * Highest percentage already sent to the receiver in the current download; -1 means none yet, so
   * a first progress of 0 still counts as an increase.
   */
  private int lastSentProgress = -1;

  public FileUpdateIntentService()
  {
    super("FileUpdateIntentService");
  }

  /**
   * Starts this service to perform action with the given parameters. If
   * the service is already performing a task this action will be queued.
   */
  public static void startUpdateWithProgress(Context context, int requestCode, String remoteUrl,
      String localPath, OtaPackageType packageType, FileUpdateProgressReceiver progressReceiver)
  {
    // The package type travels as its enum name and is turned back with valueOf in onHandleIntent;
    // the receiver is only added when present, and onHandleIntent checks hasExtra before reading
    // it.
    Intent intent = new Intent(context, FileUpdateIntentService.class);
    intent.setAction(ACTION_UPDATE_WITH_PROGRESS);
    intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
    intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);
    intent.putExtra(EXTRA_LOCAL_PATH, localPath);
    intent.putExtra(EXTRA_OTA_PACKAGE_TYPE, packageType.name());
    if (progressReceiver != null)
    {
      intent.putExtra(EXTRA_UPDATE_PROGRESS_RECEIVER, progressReceiver);
    }
    context.startService(intent);
  }

  /**
   * Schedules the update as a job whose id is requestCode, so scheduling again with the same code
   * replaces the pending job with that id; extras go in a PersistableBundle as JobInfo requires,
   * and no progress receiver is carried on this route.
   */
  public static void startUpdateOnBackground(Context context, int requestCode, String remoteUrl,
      String localPath, OtaPackageType packageType)
  {
    ComponentName componentName = new ComponentName(context, FileUpdate.UpdateJobService.class);
    PersistableBundle extras = new PersistableBundle();
    extras.putInt(EXTRA_REQUEST_CODE, requestCode);
    extras.putString(EXTRA_REMOTE_URL, remoteUrl);
    extras.putString(EXTRA_LOCAL_PATH, localPath);
    extras.putString(EXTRA_OTA_PACKAGE_TYPE, packageType.name());

    // The override deadline of 1000 * 60 * 60 = 3,600,000 ms lets the job run within one hour even
    // if the network constraint is still unmet.
    JobInfo.Builder builder = new JobInfo.Builder(requestCode, componentName)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setOverrideDeadline(1000 * 60 * 60)
        .setRequiresDeviceIdle(false)
        .setExtras(extras);
    JobScheduler jobScheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // When no scheduler is returned, nothing is scheduled and no error is reported.
    if (jobScheduler != null)
    {
      jobScheduler.schedule(builder.build());
    }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    final String action = intent.getAction();
    // The request code is not among the required extras; without it, getIntExtra below yields -1.
    final boolean startedWithAllNecessaryExtras = hasAllExtras(intent);
    if (ACTION_UPDATE_WITH_PROGRESS.equals(action) && startedWithAllNecessaryExtras)
    {
      // get extras and call update
      final String remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL);
      final String localPath = intent.getStringExtra(EXTRA_LOCAL_PATH);
      // valueOf throws IllegalArgumentException if the stored name matches no OtaPackageType
      // constant.
      final OtaPackageType packageType = OtaPackageType.valueOf(intent.getStringExtra(EXTRA_OTA_PACKAGE_TYPE));
      final int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
      final ResultReceiver resultReceiver = intent.hasExtra(EXTRA_UPDATE_PROGRESS_RECEIVER) ?
          intent.getParcelableExtra(EXTRA_UPDATE_PROGRESS_RECEIVER) : null;
      handleUpdateWithProgress(requestCode, remoteUrl, localPath, packageType, resultReceiver);
    }
    else
    {
      // Reached for a missing extra or for any other action; no result is sent to a receiver in
      // this case.
      ContraUtils.log(TAG, "e", "File Update Service started without all intent extras");
    }

  }

  private boolean hasAllExtras(Intent intent)
  {
    return intent.hasExtra(EXTRA_REMOTE_URL) && intent.hasExtra(EXTRA_LOCAL_PATH) &&
        intent.hasExtra(EXTRA_OTA_PACKAGE_TYPE);
  }

  /**
   * Handle action Update in the provided background thread with the provided
   * parameters.
   */
  private void handleUpdateWithProgress(int requestCode, String remoteUrl, String localPath,
      final OtaPackageType packageType, final ResultReceiver receiver)
  {
    // Result codes: 1 = progress, 2 = updated, 3 = not modified, -1 = failed
    try (Response response = new DownloadProgressHttpClient(
        (bytesRead, contentLength, done) -> {
          // Progress goes out only while bytes are arriving; the final callback with done set is
          // skipped, because the outcome is sent separately after the response is handled.
          if (receiver != null && !done && bytesRead > 0)
          {
            final Bundle bundle = new Bundle();
            // Whole percent, truncated: 512 of 2048 bytes gives 100 * 512 / 2048 = 25.
            int progress = (int)(100 * bytesRead / contentLength);
            // Sends each percentage at most once and only upward, so chunks giving 25, 25 and then
            // 30 send just 25 and 30.
            if (progress > lastSentProgress)
            {
              lastSentProgress = progress;
              bundle.putInt("com.lanravo.storage.param.Progress", progress);
              receiver.send(1, bundle);
            }
          }
        }
    ).get(remoteUrl))
    {
      FileUpdateResponseHandler fileUpdateResponseHandler =
          new FileUpdateResponseHandler(LanravoApplicationDelegate.getLanravoPreferencesManager());
      // Only 200 or 304 come back here, because every other status makes the handler throw, so the
      // switch below needs no default.
      int responseCode = fileUpdateResponseHandler
          .handleResponseAndPersistFile(getApplicationContext(), response, localPath, packageType);
      if (receiver != null)
      {
        Bundle bundle = new Bundle();
        switch (responseCode)
        {
          case 200:
            // The bundle stays empty, since the result code alone tells "updated" from "not
            // modified".
            receiver.send(2, bundle);
            break;
          case 304:
            receiver.send(3, bundle);
            break;
        }
      }
    }
    catch (FileUpdateFailedException e)
    {
      if (receiver != null)
      {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.lanravo.storage.param.Exception", e);
        receiver.send(-1, bundle);
      }
    }
    catch (IOException e)
    {
      if (receiver != null)
      {
        Bundle bundle = new Bundle();
        // An IOException raised in the try block is wrapped as a FileUpdateFailedException with
        // code 500 and an empty URL, so receivers get the same exception type under the same key
        // as for other failures.
        bundle.putSerializable("com.lanravo.storage.param.Exception", new FileUpdateFailedException("Network error", "", 500, e));
        receiver.send(-1, bundle);
      }
    }
    finally
    {
      // Reset whatever the outcome, so the next download handled by this instance starts comparing
      // from -1 again.
      lastSentProgress = -1;
    }
  }
}
