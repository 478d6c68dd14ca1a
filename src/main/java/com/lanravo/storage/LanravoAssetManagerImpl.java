package com.lanravo.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseArray;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.XmlParseHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParserException;

public class LanravoAssetManagerImpl implements LanravoAssetManager {
    /**
     * Static, so every instance shares the ids. A new path gets size()+1: the first path gets 1
     * and the second gets 2. This class never removes entries, so ids stay unique.
     */
    private static final Map<String, Integer> fileUpdateIds = new HashMap<>();
    private static final String ASSETS_SCHEME = "assets://";
    LanravoAssetManager.Component mAssetManagerComponent;
    @Inject
    Context mContext;
    @Inject
    XmlParseHelper mXmlParseHelper;
    /**
     * Several observers can wait on one id; ids with no waiting observers have no entry.
     */
    private SparseArray<List<FileUpdateObserver>> mObservers = new SparseArray<>();

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LanravoAssetManager lanravoAssetManager) {
        // Binds the given manager and a fresh module, then injection fills mContext and
        // mXmlParseHelper.
        mAssetManagerComponent = appComponent.assetManagerBuilder()
                .lanravoAssetManager(lanravoAssetManager)
                .managerModule(new LanravoAssetManager.ManagerModule())
                .build();
        mAssetManagerComponent.inject(this);
    }

    @Override
    public String[] getDirectoryFileNames(String directory) {
        File dir;

        // Absolute paths are used as given; relative ones resolve under the no-backup dir only,
        // not the files dir.
        if(directory.startsWith("/")){
            dir = new File(directory);
        } else {
            dir = new File(mContext.getNoBackupFilesDir(), directory);
        }

        File[] fileList = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, so callers get an
        // empty array instead.
        if (fileList == null) {
            return new String[]{};
        }
        String[] nameList = new String[fileList.length];
        for (int i = 0; i < nameList.length; i++) {
            nameList[i] = fileList[i].getName();
        }
        return nameList;
    }

    @Override
    public boolean deleteLocalFile(String filename) {
        boolean deleteSuccess = false;
        // Returns early when no copy is found; otherwise the files-dir copy is deleted if present,
        // else the no-backup copy.
        if (!existsLocalFile(filename)) {
            return false;
        }
        File localFile = new File(mContext.getFilesDir(), filename);
        if (localFile.exists()) {
            if (localFile.exists()) {
                if (localFile.delete()) {
                    deleteSuccess = true;
                }
            }
        } else {
            localFile = new File(mContext.getNoBackupFilesDir(), filename);
            deleteSuccess = localFile.delete();
        }
        return deleteSuccess;
    }

    // Update information

    @Override
    public int getFileUpdateId(String filePath) {
        // The full path string is the key, so two spellings of the same file get different ids.
        if (!fileUpdateIds.containsKey(filePath)) {
            fileUpdateIds.put(filePath, fileUpdateIds.size() + 1);
        }
        return fileUpdateIds.get(filePath);
    }

    @Override
    public void updateLocalFile(int updateId, String urlString, String targetFilePath, FileUpdateObserver updateProgressHandler, OtaPackageType packageType) {
        updateLocalFile(updateId, urlString, targetFilePath, updateProgressHandler, true, packageType);
    }

    @Override
    public void updateLocalFile(int updateId, String urlString, String targetFilePath, FileUpdateObserver updateProgressHandler, boolean setDownloadComplete, OtaPackageType packageType) {
        // Returns without registering the observer, so it is never notified for this id.
        if (urlString == null || targetFilePath == null) {
            ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "(%s) updateLocalFile " +
                    "failed with invalid file path (url: %s, path: %s)", "FILE_UPDATE", urlString, targetFilePath));
            return;
        }
        // The observer is registered before the service starts, so a result reported for this id
        // can reach it.
        storeUpdateObserver(updateId, updateProgressHandler);
        FileUpdateIntentService.startUpdateOnBackground(mContext, updateId, urlString, targetFilePath, packageType);
    }

    @Override
    public void forceUpdateLocalFile(final int updateId, final String urlString, final String targetFilePath, final OtaPackageType packageType, final FileUpdateProgressReceiver updateProgressReceiver) {
        if (urlString == null || targetFilePath == null) {
            ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "(%s) forceUpdateLocalFile " +
                    "failed with invalid file path (url: %s, path: %s)", "FILE_UPDATE", urlString, targetFilePath));
            // The receiver is optional. packageType must be non-null here, because name() is
            // called on it for the message.
            if (updateProgressReceiver != null) {
                updateProgressReceiver.onError(new FileUpdateFailedException("Invalid path for type " + packageType.name()));
            }
            return;
        }
        FileUpdateIntentService.startUpdateWithProgress(mContext, updateId, urlString, targetFilePath, packageType, updateProgressReceiver);
    }

    private void storeUpdateObserver(int updateId, FileUpdateObserver updateObserver) {
        // A null observer is ignored. A Context is rejected because the list keeps a strong
        // reference to it until the result arrives.
        if (updateObserver == null) {
            return;
        } else if (updateObserver instanceof Context) {
            throw new IllegalArgumentException("Unable to report Long-Running Task result to Context. This is a memory leak.");
        }
        // New observers are added to the end of any existing list for this id.
        List<FileUpdateObserver> existingObservers = mObservers.get(updateId);
        if (existingObservers == null) {
            existingObservers = new ArrayList<>();
        }
        existingObservers.add(updateObserver);
        mObservers.put(updateId, existingObservers);
    }

    @Override
    public void onFileUpdateResult(int updateId, Integer value) {
        // Observers are called in registration order. The list is then removed, so each observer
        // is notified at most once and a repeated result for the same id finds none.
        List<FileUpdateObserver> observers = mObservers.get(updateId);
        if (observers == null || observers.size() == 0) {
            return;
        }
        for (FileUpdateObserver observer : observers) {
            observer.onUpdateResult(updateId, value);
        }
        mObservers.remove(updateId);
    }

    // File information

    @Override
    public boolean existsLocalFile(String filePath) {
        if(filePath.startsWith(ASSETS_SCHEME)){
            String assetName = filePath.substring(ASSETS_SCHEME.length());
            int slash = assetName.lastIndexOf('/');
            try {
                // The asset's own folder is listed, so names in subdirectories are found too.
                return Arrays.asList(mContext.getResources().getAssets().list(slash < 0 ? "" : assetName.substring(0, slash)))
                        .contains(assetName.substring(slash + 1));
            } catch (IOException ex) {
                // A failed listing is reported as the file not existing.
                ex.printStackTrace();
            }
            return false;
        }
        File dataFile;
        // Checks the absolute path or the files dir first, then falls back to the no-backup dir.
        if (filePath.startsWith("/")) {
            dataFile = new File(filePath);
        } else {
            dataFile = new File(mContext.getFilesDir(), filePath);
        }
        if (dataFile.exists()) {
            return true;
        }
        dataFile = new File(mContext.getNoBackupFilesDir(), filePath);
        return dataFile.exists();
    }

    @Override
    public boolean isMinimumFileSize(String filePath, int minimumSize) {
        File dataFile;
        if (filePath.startsWith("/")) {
            dataFile = new File(filePath);
        } else {
            dataFile = new File(mContext.getFilesDir(), filePath);
        }
        if (!dataFile.exists()) {
            dataFile = new File(mContext.getNoBackupFilesDir(), filePath);
        }
        // The comparison is strict: a 100-byte file with minimumSize 100 returns false.
        return dataFile.exists() && dataFile.length() > minimumSize;
    }

    @Override
    public String getFileAbsolutePath(String filePath) {
        // The no-backup copy is preferred here, the reverse of existsLocalFile. If no copy exists,
        // a path is still returned, either absolute or under the files dir.
        File dataFile = new File(mContext.getNoBackupFilesDir(), filePath);
        if (dataFile.exists()) {
            return dataFile.getAbsolutePath();
        } else if (filePath.startsWith("/")) {
            dataFile = new File(filePath);
        } else {
            dataFile = new File(mContext.getFilesDir(), filePath);
        }
        return dataFile.getAbsolutePath();
    }

    @Override
    public String getLocalFileDataString(String filePath) {
        if(filePath.startsWith(ASSETS_SCHEME)){
            return getAssetDataString(filePath.substring(ASSETS_SCHEME.length()));
        }

        // Lookup order matches getFileAbsolutePath: the no-backup dir first, then the absolute
        // path or the files-dir path.
        File dataFile = new File(mContext.getNoBackupFilesDir(), filePath);
        if (dataFile.exists()) {
            return getFileDataString(dataFile.getAbsolutePath(), true);
        } else {
            return filePath.startsWith("/") ? getFileDataString(filePath, true) : getFileDataString(filePath);
        }
    }

    @Override
    public String getResourceFileDataString(int fileResId) {
        return getResourceDataString(fileResId);
    }

    @Override
    public <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int fileResId, Class<T> returnType) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException {
        // Parses the compiled XML resource into a new returnType instance; parser and
        // instantiation errors reach the caller, unlike the string readers.
        return mXmlParseHelper.parse(mContext.getResources().getXml(fileResId), returnType);
    }

    private String getAssetDataString(String assetName) {
        AssetManager assetManager = mContext.getResources().getAssets();
        BufferedReader inputReader = null;
        try {
            // InputStreamReader without a charset decodes with the platform default.
            inputReader = new BufferedReader(new InputStreamReader(assetManager.open(assetName)));
            return getDataString(inputReader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            // Runs after the return value is computed. inputReader is still null if opening
            // failed, and close handles that.
            close(inputReader);
        }
        return "";
    }

    private String getFileDataString(String filePath) {
        return getFileDataString(filePath, false);
    }

    private String getFileDataString(final String filePath, boolean isAbsolutePath) {
        File dataFile = isAbsolutePath ? new File(filePath) : new File(mContext.getFilesDir(), filePath);
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new FileReader(dataFile));
            return getDataString(inputReader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            close(inputReader);
        }
        return "";
    }

    private String getResourceDataString(int fileResId) {
        Resources resources = mContext.getResources();
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(resources.openRawResource(fileResId)));
            return getDataString(inputReader);
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            close(inputReader);
        }
        return "";
    }

    /**
     * readLine strips line endings and lines are joined with "\n", so "a\r\nb\n" becomes "a\nb":
     * CRLF is normalized and the trailing newline is dropped.
     */
    private static String getDataString(BufferedReader inputReader) throws IOException {
        StringBuilder jsonStringBuilder = new StringBuilder();
        String nextLine;
        while ((nextLine = inputReader.readLine()) != null) {
            if (jsonStringBuilder.length() > 0) {
                jsonStringBuilder.append("\n");
            }
            jsonStringBuilder.append(nextLine);
        }
        return jsonStringBuilder.toString();
    }

    private void close(Closeable resource) {
        try {
            // A null resource makes this throw NullPointerException, which is caught and printed
            // along with IO errors.
            resource.close();
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds its own theme subcomponent from the application component and injects itself, the
     * same way the outer inject does.
     */
    public static class ThemeManagerImpl implements LanravoAssetManager.ThemeManager {
        LanravoAssetManager.ThemeManager.Component mThemeComponent;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent appComponent, final LanravoAssetManager.ThemeManager themeManager) {
            mThemeComponent = appComponent.themeBuilder()
                    .themeManager(themeManager)
                    .managerModule(new LanravoAssetManager.ThemeManager.ManagerModule())
                    .build();
            mThemeComponent.inject(this);
        }
    }
}
