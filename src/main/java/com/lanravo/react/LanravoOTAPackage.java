package com.lanravo.react;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.OtaPackageType;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.SecurityUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

@LanravoReactNativeController.LanravoReactNativeScope
class LanravoOTAPackage implements LanravoAssetManager.FileUpdateObserver {
    private static final String TAG = "LANRAVO_OTA_PACKAGE";
    private static final String CLIENT_FAILED_DOWNLOAD = "CLIENT_FAILED_DOWNLOAD";
    private static final String CLIENT_FAILED_UPDATE = "CLIENT_FAILED_UPDATE";
    private static final String DOWNLOAD_SUCCESS = "DOWNLOAD_SUCCESS";
    private static final String UPDATE_APPLIED = "UPDATE_APPLIED";
    private static final String NOT_REQUIRED = "NOT_REQUIRED";
    private static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    private static final String UPDATE_FAILED = "UPDATE_FAILED";

    private static final String VERSION_MAJOR = "versionMajor";
    private static final String VERSION_MINOR = "versionMinor";
    private static final String VERSION_PATCH = "versionPatch";
    private static final String VERSION_BUILD = "versionBuild";

    private static final String UPDATE_JS_RESULT = "UPDATE_JS_RESULT";
    private static final String UPDATE_THEME_RESULT = "UPDATE_THEME_RESULT";
    private static final String JS_VALIDATION_RESULT = "JS_VALIDATION_RESULT";
    private static final String THEME_VALIDATION_RESULT = "THEME_VALIDATION_RESULT";
    private static final String RESULT = "result";
    private static final String VALIDATION_PASSED = "VALIDATION_PASSED";
    private static final String VALIDATION_FAILED = "VALIDATION_FAILED";
    private static final String ROOTED_DEVICE_DETECTED = "Rooted Device Detected!";

    // Directory holding downloaded OTA files.
    private static final String OTA_DIRECTORY = "ota";
    // SDK version that downloaded OTA files are compared against.
    private static final String SDK_VERSION_NAME = "25.0.22.378";

    /**
     * This represents the js bundle file name.
     */
    static final String INDEX_ANDROID_BUNDLE = "index.android.bundle";

    static final String BASE_PACKAGE_URL = "theme.base.url";
    static final String CUSTOM_THEME_URL = "theme.custom.url";
    static final String THEME_JSON = "theme.json";
    /**
     * Stands for custom theme json file name.
     */
    static final String CUSTOM_THEME_JSON = "custom_theme.json";
    /**
     * Stands for image prefetch list json file name.
     */
    static final String IMAGE_PREFETCH_JSON = "image-prefetch-list.json";
    private static final String PACKAGE_URL = "PACKAGE_URL";
    private static final String THEME_URL = "THEME_URL";
    private static final String IMAGE_URL = "IMAGE_URL";
    static final String ASSETS_SCHEME = "assets://";

    private static final int MINIMUM_JS_BUNDLE_SIZE = 4_000_000; // 4 MB
    private static final int MINIMUM_THEME_JSON_SIZE = 5000; // 5 KB

    static final String JS_BUNDLE_FILE_NAME = "index_android_bundle";


    @Inject
    CognitoTrackManager mCognitoTrackManager;

    @Inject
    Context mContext;

    @Inject
    @Named("Current")
    Provider<Activity> mActivity;

    @Inject
    LanravoAssetManager mAssetManager;

    @NonNull
    private LanravoReactNativeControllerImpl.Source mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;

    @NonNull
    private LanravoReactNativeControllerImpl.Source mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;

    private int mJsBundleRequestCode;
    private int mThemeRequestCode;

    private String mVersion;

    private PreferencesManager.LanravoManager mLanravoPreferences;

    @SuppressWarnings("unused")
    @Inject
    LanravoOTAPackage(PreferencesManager.LanravoManager lanravoPreferences) {
        mLanravoPreferences = lanravoPreferences;
        mVersion = mLanravoPreferences.getOTAVersion();
    }

    /**
     * Deletes OTA files older than the SDK version (or all of them when the packaged bundle is forced)
     * and clears the ETags of entries that fall back to packaged files.
     */
    @WorkerThread
    void releaseStaleAssets() {
        Map<String, String> remoteUrls = getRemoteUrls();
        // Returns early when LanravoPreferences has no settings, because no remote URLs are known
        // then and there are no ETags to clear.
        if (!arePathsValid(remoteUrls)) {
            return;
        }

        boolean isForcePackaged = mLanravoPreferences.shouldForcePackagedOtaBundle();

        //search for client files to delete to save space
        List<String> fileNames = java.util.Arrays.asList(mAssetManager.getDirectoryFileNames(OTA_DIRECTORY));
        for (String fileName : fileNames) {
            HashMap<String, Integer> fileVersion = getSemanticVersions(fileName);
            HashMap<String, Integer> sdkVersion = getSemanticVersions(SDK_VERSION_NAME);
            // When the packaged bundle is forced, every file in the OTA directory is deleted,
            // whatever its version.
            if (isForcePackaged || isStaleVersion(fileVersion, sdkVersion)) {
                if (mAssetManager.deleteLocalFile(OTA_DIRECTORY + File.separator + fileName)) {
                    ContraUtils.log(TAG, "d", "Deleted file: " + fileName);
                } else {
                    ContraUtils.log(TAG, "d", "Unable to delete local file: " + fileName);
                }
            }
        }

        //remove ETag for entries whose files have been deleted so the file will be re-downloaded
        if (getJsBundlePath().equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME) || isForcePackaged) {
            mLanravoPreferences.removeETag(remoteUrls.get(PACKAGE_URL));
        }
        Object themeJsonPath = getThemeJsonPath(false);
        // Both the default resource id and the packaged custom theme count as having no usable
        // downloaded theme. && binds tighter than ||, so the instanceof check guards only the
        // Integer cast.
        if (themeJsonPath instanceof Integer && ((Integer) themeJsonPath) == R.raw.theme
                || (ASSETS_SCHEME + CUSTOM_THEME_JSON).equals(themeJsonPath) || isForcePackaged) {
            mLanravoPreferences.removeETag(remoteUrls.get(THEME_URL));
        }
        String imagePrefetchJsonPath = getImagePrefetchJsonPath();
        // Without parentheses this reads (non-null && packaged) || forced, so a null path still
        // clears the ETag when forced.
        if (imagePrefetchJsonPath != null && imagePrefetchJsonPath.equals(ASSETS_SCHEME + IMAGE_PREFETCH_JSON) || isForcePackaged) {
            mLanravoPreferences.removeETag(remoteUrls.get(IMAGE_URL));
        }
    }
    /**
     * isStaleVersion helps determine if a file version is older than the SDK version so we can delete it.
     * @param fileVersion passed is for the bundle
     * @param sdkVersion has to be passed with major minor and patch
     * @return boolean helps us know if we need to delete it.
     */
    private boolean isStaleVersion(HashMap<String, Integer> fileVersion, HashMap<String, Integer> sdkVersion) {
        double filePackageVersion = fileVersion.get(VERSION_MAJOR) * 100 * 100 + fileVersion.get(VERSION_MINOR) * 100
                + fileVersion.get(VERSION_PATCH) + fileVersion.get(VERSION_BUILD) * 1e-10;
        double sdkPackageVersion = sdkVersion.get(VERSION_MAJOR) * 100 * 100 + sdkVersion.get(VERSION_MINOR) * 100
                + sdkVersion.get(VERSION_PATCH) + sdkVersion.get(VERSION_BUILD) * 1e-10;

        // Only strictly older versions count as stale, so a file on exactly the SDK version is
        // kept. If a version string has no match, the map is empty and the unboxing above throws a
        // NullPointerException.
        return filePackageVersion < sdkPackageVersion;
    }

    /**
     * Returns the full path to the JS bundle on disk or a default path to a bundle in the assets directory.
     * Depending on whether the file has been successfully downloaded and is on the correct SDK version,
     * we will return either the asset uri or the absolute path on disk.
     *
     * @return A uri for the JS main bundle, either in assets or disk. Never null.
     */
    @NonNull
    public String getJsBundlePath() {
        Map<String, String> localPaths = getLocalPaths();
        // Skipping the size check would let a truncated download under 4,000,000 bytes be loaded.
        // Any failing check falls back to the bundle packaged in assets.
        if (isValidLocalFile(localPaths, PACKAGE_URL, MINIMUM_JS_BUNDLE_SIZE) && !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            mJsBundleSource = LanravoReactNativeControllerImpl.Source.OTA;
            return mAssetManager.getFileAbsolutePath(localPaths.get(PACKAGE_URL));
        } else {
            mJsBundleSource = LanravoReactNativeControllerImpl.Source.ASSETS;
            return ASSETS_SCHEME + JS_BUNDLE_FILE_NAME;
        }
    }

    /**
     * Verifies the signature of the current JS bundle in the background, deleting an invalid OTA bundle,
     * and then handles the verification result.
     */
    @WorkerThread
    @SuppressLint("StaticFieldLeak")
    void handleJsBundleFileAuthentication() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The path is resolved again on the worker thread, so it may differ from the one
                // used at launch if files changed in between.
                String packageUrl = getJsBundlePath();
                String fileData = mAssetManager.getLocalFileDataString(packageUrl);

                if (!SecurityUtil.verifyJsBundleSignature(fileData)) {
                    // Only a downloaded bundle is deleted. A packaged asset that fails
                    // verification is left alone, and the method still reports failure.
                    if (!packageUrl.equals(ASSETS_SCHEME + JS_BUNDLE_FILE_NAME)) {
                        //if verification fails then we should delete the corrupt JS bundle
                        File packageFile = new File(packageUrl);
                        boolean filedeleteSuccess = packageFile.exists() && packageFile.delete();
                        ContraUtils.log(TAG, "w", "Invalid OTA JS bundle detected: deleting file, success: " + filedeleteSuccess);
                    }

                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Runs on the main thread, which handleAuthenticationResults needs for the Toast,
                // finish and dialog calls.
                handleAuthenticationResults(result, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handle authentication checks and send metrics data.
     * Additionally ensure that rooted users will no longer be able to play if verification failed.
     * @param verificationPassed true if verification passed, false otherwise.
     * @param isJsBundle true if JS bundle, false if theme.json.
     */
    @UiThread
    private void handleAuthenticationResults(boolean verificationPassed, boolean isJsBundle) {
        // If verification of the JS bundle failed, close the current activity so the bundle can't be used.
        String validationResult = verificationPassed ? VALIDATION_PASSED : VALIDATION_FAILED;
        String metricsEventId = isJsBundle ? JS_VALIDATION_RESULT : THEME_VALIDATION_RESULT;
        Map<String, String> trackingContext = new HashMap<>();
        trackingContext.put(RESULT, validationResult);
        mCognitoTrackManager.trackEvent(metricsEventId, trackingContext, null);

        Activity currentActivity = mActivity.get();
        // A failed theme check is only tracked. The caller falls back to the default theme instead
        // of closing the activity.
        if (!verificationPassed && isJsBundle && currentActivity != null) {
            // A dialog needs a support FragmentManager, so other activities get a Toast and close
            // at once.
            if (!(currentActivity instanceof AppCompatActivity)) {
                Toast.makeText(currentActivity, ROOTED_DEVICE_DETECTED, Toast.LENGTH_LONG).show();
                currentActivity.finish();
            } else {
                showAuthenticationFailureDialog((AppCompatActivity) currentActivity);
            }
        }
    }

    /**
     * When a rooted user is detected, close out the app if they try to load the JS bundle.
     * This will display an AlertDialog informing the user and then close the app.
     * @param appCompatActivity The current activity that the Lanravo app is running in
     */
    private void showAuthenticationFailureDialog(final AppCompatActivity appCompatActivity) {
        final GeneralAlertDialog otaPackageVerificationFailedDialog = GeneralAlertDialog.newInstance(
                R.string.skz_block_unverified_code_title, R.string.skz_block_unverified_code_message, R.string.skz_ok);
        // These setters are static; show() hands the flag and listener to this dialog, the next
        // one shown.
        GeneralAlertDialog.setShowCancelButton(false); // we only want to present the user a single option to close the app.
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                appCompatActivity.finish();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) { // if the user presses the cancel button or taps out of the alert, close the app.
                appCompatActivity.finish();
            }
        });
        otaPackageVerificationFailedDialog.show(appCompatActivity.getSupportFragmentManager());
    }

    /**
     * The UI of Lanravo SDK will be built on top of this theme JSON which
     * represents JSON string from theme.json or custom_theme.json.
     * @return JSON string read from theme.json or custom_theme.json file.
     */
    @NonNull
    public String getThemeJsonString() {
        Object themeJsonPath = getThemeJsonPath(false);
        // An Integer is a raw resource id, a String starting with the assets scheme is a packaged
        // file, and any other String is a downloaded OTA file.
        if (themeJsonPath instanceof Integer) {
           mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
           return mAssetManager.getResourceFileDataString((Integer) themeJsonPath);
        } else if (themeJsonPath instanceof String && ((String) themeJsonPath).startsWith(ASSETS_SCHEME)) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
            // Only the packaged custom theme goes through signature verification and decryption
            // here. The downloaded theme at the next branch is read as is.
            return getAuthenticatedThemeJsonString((String) themeJsonPath);
        } else if (themeJsonPath instanceof String) {
            mThemeSource = LanravoReactNativeControllerImpl.Source.OTA;
            return mAssetManager.getLocalFileDataString((String) themeJsonPath);
        }
        mThemeSource = LanravoReactNativeControllerImpl.Source.NONE;

        return "";
    }

    /**
     * The image prefetch list will return the file data of an image prefetch list in JSON format,
     * or null if no such file is available.
     */
    @Nullable
    public String getImagePrefetchJsonString() {
        String imagePrefetchPath = getImagePrefetchJsonPath();
        if (imagePrefetchPath == null) {
            return null;
        }
       return mAssetManager.getLocalFileDataString(imagePrefetchPath);
    }

    /**
     * Returns the downloaded image prefetch json file path if it is valid.
     * Otherwise, returns the asset uri if the file is packaged with the SDK build, or null if it is not.
     */
    @Nullable
    private String getImagePrefetchJsonPath() {
        Map<String, String> localPaths = getLocalPaths();
        // A size minimum of 0 means only existence and version are checked for the prefetch list.
        if (isValidLocalFile(localPaths, IMAGE_URL, 0) && !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            return localPaths.get(IMAGE_URL);
        } else if (mAssetManager.existsLocalFile(ASSETS_SCHEME + IMAGE_PREFETCH_JSON)){
            return ASSETS_SCHEME + IMAGE_PREFETCH_JSON;
        } else {
            return null;
        }
    }

    /**
     * Returns the theme JSON file data if its signature verification passed (decrypted if needed),
     * otherwise the default theme JSON from resources.
     */
    @NonNull
    private String getAuthenticatedThemeJsonString(String themeUrl) {
        String themeJsonString = mAssetManager.getLocalFileDataString(themeUrl);
        boolean verificationPassed = SecurityUtil.verifyThemeJsonSignature(themeJsonString);
        // This call may occur on whatever thread reads the theme, while the method is marked for
        // the UI thread.
        handleAuthenticationResults(verificationPassed, false);

        // On failure the theme falls back to the default resource. That call sets the source to
        // RAW, overwriting the ASSETS set by the caller.
        return verificationPassed ? getDecryptedThemeJson(themeJsonString) : getResourceThemeJson();
    }

    private String getDecryptedThemeJson(String themeJsonString) {
        if (SecurityUtil.isEncrypted(themeJsonString)) {
            themeJsonString = SecurityUtil.getDecryptedThemeJson(themeJsonString);
        }
        mThemeSource = LanravoReactNativeControllerImpl.Source.ASSETS;
        return themeJsonString;
    }

    private String getResourceThemeJson() {
        mThemeSource = LanravoReactNativeControllerImpl.Source.RAW;
        // forceDefault skips both the downloaded and the custom theme, so this always returns the
        // resource id.
        Object themeJsonPath = getThemeJsonPath(true);
        return themeJsonPath instanceof Integer ? mAssetManager.getResourceFileDataString((Integer) themeJsonPath) : "";
    }

    /**
     * Returns the downloaded theme json file path if it is valid, otherwise the custom theme asset uri
     * if it exists, otherwise the default theme resource id.
     */
    @NonNull
    private Object getThemeJsonPath(boolean forceDefault) {
        Map<String, String> localPaths = getLocalPaths();

        // Use custom theme json.
        if (!forceDefault) {
            boolean isValidLocalThemeFile = isValidLocalFile(localPaths, THEME_URL, MINIMUM_THEME_JSON_SIZE);
            // When the packaged bundle is forced, a valid download is ignored and the packaged
            // custom theme is used if it exists.
            if (isValidLocalThemeFile && !mLanravoPreferences.shouldForcePackagedOtaBundle()) {
                return localPaths.get(THEME_URL);
            } else if (mAssetManager.existsLocalFile(ASSETS_SCHEME + CUSTOM_THEME_JSON)) {
                return ASSETS_SCHEME + CUSTOM_THEME_JSON;
            }
        }

        // Fallback to default theme json.
        return R.raw.theme;
    }

    /**
     * Starts background updates of the JS bundle and theme json; results are reported to onUpdateResult.
     */
    void updateOtaAndThemeOnBackground() {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            return;
        }
        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();

        if (!arePathsValid(remoteUrls, localPaths)) {
            return;
        }

        String jsBundleUrl = remoteUrls.get(PACKAGE_URL);
        String jsBundlePath = localPaths.get(PACKAGE_URL);
        String themeUrl = remoteUrls.get(THEME_URL);
        String themePath = localPaths.get(THEME_URL);

        // The request codes are stored so that onUpdateResult can tell the two updates apart. A
        // later call replaces them, so results from earlier requests are ignored.
        mJsBundleRequestCode = mAssetManager.getFileUpdateId(jsBundlePath);
        mThemeRequestCode = mAssetManager.getFileUpdateId(themePath);

        // Only the JS bundle and theme are refreshed in the background. The image prefetch list is
        // updated only through updateImagePrefetchListWithProgress.
        mAssetManager.updateLocalFile(mJsBundleRequestCode, jsBundleUrl, jsBundlePath, this, false, OtaPackageType.JsBundle);
        mAssetManager.updateLocalFile(mThemeRequestCode, themeUrl, themePath, this, false, OtaPackageType.Theme);
    }

    /**
     * Forces an update of the JS bundle, reporting progress and errors to the given receiver.
     * @param progressReceiver Receiver for progress and errors, may be null
     */
    void updateOtaPackageWithProgress(FileUpdateProgressReceiver progressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Forcing packaged OTA bundle"));
            }
            return;
        }
        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();

        if (!arePathsValid(remoteUrls, localPaths)) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }

        String jsBundleUrl = remoteUrls.get(PACKAGE_URL);
        String jsBundlePath = localPaths.get(PACKAGE_URL);

        int jsBundleRequestCode = mAssetManager.getFileUpdateId(jsBundlePath);

        mAssetManager.forceUpdateLocalFile(jsBundleRequestCode, jsBundleUrl, jsBundlePath, OtaPackageType.JsBundle, progressReceiver);
    }

    /**
     * Forces an update of the theme json, reporting progress and errors to the given receiver.
     * @param progressReceiver Receiver for progress and errors, may be null
     */
    void updateThemeWithProgress(FileUpdateProgressReceiver progressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Forcing packaged theme"));
            }
            return;
        }
        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();

        if (!arePathsValid(remoteUrls, localPaths)) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }

        String themeUrl = remoteUrls.get(THEME_URL);
        String themePath = localPaths.get(THEME_URL);

        int themeRequestCode = mAssetManager.getFileUpdateId(themePath);

        mAssetManager.forceUpdateLocalFile(themeRequestCode, themeUrl, themePath, OtaPackageType.Theme, progressReceiver);
    }

    /**
     * Forces an update of the image prefetch list, reporting progress and errors to the given receiver.
     * @param progressReceiver Receiver for progress and errors, may be null
     */
    void updateImagePrefetchListWithProgress(FileUpdateProgressReceiver progressReceiver) {
        if (mLanravoPreferences.shouldForcePackagedOtaBundle()) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Forcing packaged image prefetch list"));
            }
            return;
        }
        Map<String, String> remoteUrls = getRemoteUrls();
        Map<String, String> localPaths = getLocalPaths();

        if (!arePathsValid(remoteUrls, localPaths)) {
            if (progressReceiver != null) {
                progressReceiver.onError(new FileUpdateFailedException("Invalid paths"));
            }
            return;
        }

        String imageUrl = remoteUrls.get(IMAGE_URL);
        String imagePath = localPaths.get(IMAGE_URL);

        int imageRequestCode = mAssetManager.getFileUpdateId(imagePath);

        mAssetManager.forceUpdateLocalFile(imageRequestCode, imageUrl, imagePath, OtaPackageType.ImagePrefetchList, progressReceiver);
    }

    /**
     * This event will get fired when a background update has finished.
     *
     * @param requestCode The request code for the asset that was updated in the background.
     * This will help us determine if it was a js bundle update or theme update.
     * @param resultCode The result of the update attempt (200 applied, 304 not required, -1 client failure)
     */
    @Override
    public void onUpdateResult(int requestCode, int resultCode) {
        String eventId;
        Map<String, String> trackingContext = new HashMap<>();

        // The JS bundle is checked first, so if both ids were equal every result would be reported
        // as a JS bundle result.
        if (requestCode == mJsBundleRequestCode) {
            eventId = UPDATE_JS_RESULT;
            trackingContext.put(RESULT, getJsBundleResultMessage(resultCode));
        } else if (requestCode == mThemeRequestCode) {
            eventId = UPDATE_THEME_RESULT;
            trackingContext.put(RESULT, getThemeResultMessage(resultCode));
        } else {
            return;
        }

        mCognitoTrackManager.trackEvent(eventId, trackingContext, null);
    }

    private Map<String, String> getRemoteUrls() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        Map<String, String> settings = lanravoPreferences != null ? lanravoPreferences.getSettings() : null;
        if (settings == null) {
            return null;
        }

        Map<String, String> paths = new HashMap<>();
        String baseUrl = getPackageRemoteUrl();
        String themeUrl = getThemeRemoteUrl();
        // The image list shares the base package URL. The theme URL may come from a custom setting
        // instead.
        String packageUrl = baseUrl != null ? baseUrl + "/" + INDEX_ANDROID_BUNDLE : null;
        themeUrl = themeUrl != null ? themeUrl + "/" + THEME_JSON : null;
        String imageUrl = baseUrl != null ? baseUrl + "/" + IMAGE_PREFETCH_JSON : null;
        paths.put(PACKAGE_URL, packageUrl);
        paths.put(THEME_URL, themeUrl);
        paths.put(IMAGE_URL, imageUrl);

        return paths;
    }

    @Nullable
    private String getPackageRemoteUrl() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        boolean isOtaLoadContentEnabled = lanravoPreferences.isOtaLoadBundleEnabled();

        if (isOtaLoadContentEnabled) {
            return lanravoPreferences.getOtaConfigBundleUrl();
        }

        // The !isOtaLoadContentEnabled check is always true here, because the enabled case has
        // already returned.
        if (lanravoPreferences.getSettings().containsKey(BASE_PACKAGE_URL) && !isOtaLoadContentEnabled) {
            return lanravoPreferences.getSettings().get(BASE_PACKAGE_URL);
        }

        return null;
    }

    @Nullable
    private String getThemeRemoteUrl() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance();
        Map<String, String> settings = lanravoPreferences != null ? lanravoPreferences.getSettings() : null;

        // Unlike getRemoteUrls, this does not guard against settings being null before it is used.
        if (settings.containsKey(CUSTOM_THEME_URL)) {
            return settings.get(CUSTOM_THEME_URL);
        }

        if (lanravoPreferences.isOtaLoadBundleEnabled()) {
            return lanravoPreferences.getOtaConfigBundleUrl();
        }

        return lanravoPreferences.getSettings().get(BASE_PACKAGE_URL);
    }

    private Map<String, String> getLocalPaths() {
        Map<String, String> paths = new HashMap<>();

        paths.put(PACKAGE_URL, getFormattedFilePath(INDEX_ANDROID_BUNDLE));
        paths.put(THEME_URL, getFormattedFilePath(THEME_JSON));
        paths.put(IMAGE_URL, getFormattedFilePath(IMAGE_PREFETCH_JSON));

        return paths;
    }


    /**
     * @param fileName The suffix to be appended to the path
     * @return A string in the form of <em>ota/index.android.bundle-&lt;SDK version&gt;</em>
     */
    @NonNull
    String getFormattedFilePath(String fileName) {
        // The SDK version suffix ties each downloaded file to this SDK build. Files written by
        // another SDK version get a different name, and releaseStaleAssets treats them as stale.
        return String.format(Locale.getDefault(), "%s%s%s-%s", OTA_DIRECTORY, File.separator, fileName, getSDKVersionCode());
    }

    @NonNull
    private String getSDKVersionCode() {
        Map<String, Integer> sdkVersion = getSemanticVersions(SDK_VERSION_NAME);
        return String.format(Locale.getDefault(), "%d.%d.%d.%d", sdkVersion.get(VERSION_MAJOR), sdkVersion.get(VERSION_MINOR),
                sdkVersion.get(VERSION_PATCH), sdkVersion.get(VERSION_BUILD));
    }

    private HashMap<String, Integer> getSemanticVersions(String versionString) {
        HashMap<String, Integer> versions = new HashMap<>();
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
        Matcher matcher = pattern.matcher(versionString);

        if (matcher.find()) {
            versions.put(VERSION_MAJOR, toInt(matcher.group(1)));
            versions.put(VERSION_MINOR, toInt(matcher.group(2)));
            versions.put(VERSION_PATCH, toInt(matcher.group(3)));
            versions.put(VERSION_BUILD, 0);
            if (matcher.group(4) != null) {
                versions.put(VERSION_BUILD, toInt(matcher.group(4)));
            }
        }

        return versions;
    }

    private int toInt(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // A run of digits too long for an int becomes -1 rather than throwing.
            return -1;
        }
    }

    /**
     * @param paths A map that should contain a mapping of both theme json and main js bundle.
     * @param pathKey One of PACKAGE_URL, THEME_URL or IMAGE_URL
     * @param minSize The minimum file length e.g. 0 (ignore file length), 5000, 4mb
     * @return True if the path is valid and the file is on disk, the semantic build version is correct and
     * the file length is greater than or equal to the minSize.
     */
    private boolean isValidLocalFile(Map<String, String> paths, String pathKey, int minSize) {
        return arePathsValid(paths) &&
                mAssetManager.existsLocalFile(paths.get(pathKey)) &&
                !isStaleVersion(getSemanticVersions(paths.get(pathKey)), getSemanticVersions(SDK_VERSION_NAME)) &&
                mAssetManager.isMinimumFileSize(paths.get(pathKey), minSize);
    }

    private boolean arePathsValid(Map<String, String> remoteUrls, Map<String, String> localPaths) {
        return arePathsValid(remoteUrls) && arePathsValid(localPaths);
    }

    private boolean arePathsValid(Map<String, String> paths) {
        // IMAGE_URL is not required here, so its value may still be null when the map passes this
        // check.
        return paths != null && paths.containsKey(PACKAGE_URL) && paths.containsKey(THEME_URL);
    }

    public LanravoReactNativeControllerImpl.Source getJsBundleSource() {
        // The local packager overrides whichever source was last resolved.
        if (mLanravoPreferences.useLocalPackager()) {
            return LanravoReactNativeControllerImpl.Source.LOCAL;
        }
        return mJsBundleSource;
    }

    public LanravoReactNativeControllerImpl.Source getThemeSource() {
        return mThemeSource;
    }

    public String getOTAVersion() {
        return mVersion;
    }

    public void onLaunchDataUpdated(String newVersion) {
        // With the local packager, the stored version is kept and the incoming one is ignored. In
        // both cases the result is written back to preferences.
        if (mLanravoPreferences.useLocalPackager()) {
            mVersion = mLanravoPreferences.getOTAVersion();
        } else {
            mVersion = newVersion;
        }

        mLanravoPreferences.setOTAVersion(mVersion);
    }

    /**
     * Helper method for converting the result code of a JS bundle update in the background to a human-readable string
     * @param resultCode The result code from the JS bundle update attempt
     * @return A human-readable string encapsulating the result of the JS bundle update attempt
     */
    private String getJsBundleResultMessage(int resultCode) {
        // Follows HTTP codes: 200 means a new file was applied, 304 means the server reported no
        // change, and -1 means a client-side failure. Anything else counts as a server-side
        // failure.
        switch (resultCode) {
            case HttpURLConnection.HTTP_OK:
                return UPDATE_APPLIED;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                return NOT_REQUIRED;
            case -1:
                return CLIENT_FAILED_UPDATE;
            default:
                return UPDATE_FAILED;
        }
    }

    /**
     * Helper method for converting the result code of a theme update in the background to a human-readable string
     * @param resultCode The result code from the theme json update attempt
     * @return A human-readable string encapsulating the result of the theme json update attempt
     */
    private String getThemeResultMessage(int resultCode) {
        switch (resultCode) {
            case HttpURLConnection.HTTP_OK:
                return DOWNLOAD_SUCCESS;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                return NOT_REQUIRED;
            case -1:
                return CLIENT_FAILED_DOWNLOAD;
            default:
                return DOWNLOAD_FAILED;
        }
    }
}
