/*
 * Turns an HTTP response for a downloaded file into a persisted local file or an error. A 200 body
 * is checked according to its OtaPackageType and written through AtomicFileManager, and a 304
 * leaves the file untouched. Any other status, empty body, failed check or I/O error throws
 * FileUpdateFailedException after the ETag stored for the request URL is removed through the
 * preferences manager.
 */
package com.lanravo.storage;

import android.content.Context;

import com.lanravo.util.ContraUtils;
import com.lanravo.util.SecurityUtil;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class FileUpdateResponseHandler
{
  private static final String TAG = "FileUpdateResponseHandler";

  private final PreferencesManager.LanravoManager mPreferencesManager;

  public FileUpdateResponseHandler(PreferencesManager.LanravoManager preferencesManager)
  {
    mPreferencesManager = preferencesManager;
  }

  /**
   * Returns the response status, which can only be 200 or 304, since every other code throws.
   */
  public int handleResponseAndPersistFile(Context context, Response response, String localPath,
      OtaPackageType packageType) throws FileUpdateFailedException
  {
    switch (response.code())
    {
      case 200:
        ContraUtils.log(TAG, "d", "update: RemoteUrl Request SUCCESS: " + response.request()
            .url());
        handleResourceUpdate(context, response, localPath, packageType);
        break;
      case 304:
        ContraUtils.log(TAG, "d", "update: RemoteUrl Resource Not-Modified");
        break;
      default:
        cleanETagAndThrowError("Unhandled Response: " + response.code(), response, null);
    }
    return response.code();
  }

  /**
   * Always throws, so code after a call never runs. The URL string doubles as the ETag key and is
   * "null" when the response or its request is missing; the code becomes -1 without a response.
   */
  private void cleanETagAndThrowError(String message, Response response, Exception e)
      throws FileUpdateFailedException
  {
    Request request = (response != null) ? response.request() : null;
    String requestUrl = (request != null && request.url() != null) ? request.url().toString() : "null";
    if (mPreferencesManager != null)
    {
      mPreferencesManager.removeETag(requestUrl);
    }
    int responseCode = (response != null) ? response.code() : -1;
    throw new FileUpdateFailedException(message, requestUrl, responseCode, e);
  }

  private void handleResourceUpdate(Context context, Response response, String localPath,
      OtaPackageType packageType) throws FileUpdateFailedException
  {
    if (response.body() == null)
    {
      cleanETagAndThrowError("Null Response Body for " + packageType.name(), response, null);
    }

    try (AtomicFileManager fileManager = new AtomicFileManager(localPath, false, context))
    {
      // The whole body is read into memory as one string before validation, so nothing is written
      // until the content has passed its check.
      String content = response.body().string();
      boolean isValidResponseBody = false;
      // Any package type without a case here keeps false and is rejected below.
      switch (packageType)
      {
        case JsBundle:
          isValidResponseBody = SecurityUtil.verifyJsBundleSignature(content);
          break;
        case Theme:
        case ImagePrefetchList:
          // TODO Check for valid Theme or PrefetchList Content here
          isValidResponseBody = true;
          break;
      }
      if (isValidResponseBody)
      {
        // The bytes are encoded with the platform default charset.
        fileManager.updateFile(content.getBytes());
      }
      else
      {
        cleanETagAndThrowError("Invalid bundle for " + packageType.name(), response, null);
      }
    } catch (IOException e)
    {
      // Covers failures while reading the body or inside the file manager; the caught exception is
      // kept as the cause.
      cleanETagAndThrowError(e.getMessage(), response, e);
    }
  }
}
