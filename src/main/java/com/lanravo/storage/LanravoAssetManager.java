/*
 * Declares the contract for listing, checking, reading, deleting and downloading app files, plus
 * the Dagger subcomponent the implementation builds and injects itself through. A caller gets an
 * update id for a path, starts a download with that id and an observer, and the result later comes
 * back through onFileUpdateResult with the same id. ThemeManager repeats the same component,
 * builder, module and scope pattern for its own implementation.
 */
package com.lanravo.storage;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.XmlParseHelper;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

import org.xmlpull.v1.XmlPullParserException;

public interface LanravoAssetManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoAssetManager> {

    String TAG = "LANRAVO_ASSET_MANAGER";

    /**
     * Receives the result code of a background update, together with the id that was passed when
     * the update was started.
     */
    interface FileUpdateObserver {
        void onUpdateResult(int updateId, int resultCode);
    }

    /**
     * Built from the application component; both the manager instance and a module instance must
     * be bound on the builder before build().
     */
    @Subcomponent(modules = ManagerModule.class)
    @LanravoAssetManagerScope
    interface Component {
        void inject(LanravoAssetManagerImpl assetManager);

        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Builder lanravoAssetManager(LanravoAssetManager assetManager);

            @BindsInstance
            Builder managerModule(ManagerModule moduleParam);

            Component build();
        }
    }

    @dagger.Module
    class ManagerModule {}

    /**
     * Bindings marked with this scope live as long as one built Component instance.
     */
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @interface LanravoAssetManagerScope {
    }

    /**
     * Has no file methods of its own; it only supplies the injection wiring for the theme
     * implementation.
     */
    public interface ThemeManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, ThemeManager> {

        @Subcomponent(modules = ThemeManager.ManagerModule.class)
        @ThemeManager.ThemeScope
        interface Component {
            void inject(LanravoAssetManagerImpl.ThemeManagerImpl themeManager);

            @Subcomponent.Builder
            interface Builder {
                @BindsInstance
                Builder themeManager(ThemeManager themeManager);

                @BindsInstance
                Builder managerModule(ThemeManager.ManagerModule moduleParam);

                Component build();
            }
        }

        @dagger.Module
        class ManagerModule {}

        @Scope
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        @interface ThemeScope {
        }
    }

    // Directory information

    String[] getDirectoryFileNames(String directory);

    boolean deleteLocalFile(String filename);

    // Update information

    int getFileUpdateId(String filename);

    /**
     * The implementation forwards this call with setDownloadComplete set to true.
     */
    void updateLocalFile(int updateId, String urlString, String targetFilePath, FileUpdateObserver updateProgressHandler, OtaPackageType packageType);

    void updateLocalFile(int updateId, String urlString, String targetFilePath, FileUpdateObserver updateProgressHandler, boolean setDownloadComplete, OtaPackageType packageType);

    /**
     * Reports progress and errors through the receiver instead of registering an observer under
     * the id.
     */
    void forceUpdateLocalFile(int updateId, String urlString, String targetFilePath, OtaPackageType packageType, FileUpdateProgressReceiver updateProgressReceiver);

    /**
     * Notifies the observers registered for this id.
     */
    void onFileUpdateResult(int updateId, Integer value);

    // File information

    boolean existsLocalFile(String filename);

    /**
     * True only when the file exists and is strictly larger than minimumSize bytes.
     */
    boolean isMinimumFileSize(String filename, int minimumSize);

    String getFileAbsolutePath(String filename);

    String getLocalFileDataString(String filePath);

    String getResourceFileDataString(int fileResId);

    <T extends XmlParseHelper.XmlParsable> T getResourceFileData(int fileResId, Class<T> returnType) throws XmlPullParserException, InstantiationException, IllegalAccessException, IOException;
}
