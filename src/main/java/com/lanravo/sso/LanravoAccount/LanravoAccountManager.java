/*
 * Keeps a list of LanravoAccount objects as Gson JSON, passed through CryptoUtil with the device
 * ANDROID_ID, in a file inside a .lanravo_cache directory, and hands out one shared manager.
 * getInstance, getAccounts and the name lookups first reload the list from the most recently
 * modified file in that directory. Each change writes the whole list back and then reloads it, so
 * the in-memory list is replaced by freshly decoded objects after every write. The directory lies
 * in the public Documents folder when WRITE_EXTERNAL_STORAGE is granted and in the app's files
 * directory otherwise, and new files get random UUID names.
 */
package com.lanravo.sso.LanravoAccount;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CryptoUtil;
import com.lanravo.util.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class LanravoAccountManager
{
    /**
     * Single manager; later getInstance calls reuse it and only swap its context.
     */
    private static LanravoAccountManager instance;
    private Context mContext;
    /**
     * Replaced wholesale by each synchronizeFromFile, so a list or element obtained earlier is not
     * the current one after the next reload.
     */
    private ArrayList<LanravoAccount> storedAccounts;
    /**
     * Static and reassigned on every constructor run; stays null if the first CryptoUtil
     * construction throws, and the encrypt and decrypt calls then throw inside their try blocks.
     */
    private static CryptoUtil crypt;
    private PermissionUtils mPermissions;

    /**
     * Name parts for account files; the file used is picked by modification time, not by name.
     */
    private final static String prefix = ".cache-z";
    private final static String suffix = ".txt";


    /**
     * Gson needs this captured generic type to rebuild an ArrayList of LanravoAccount rather than
     * a list of maps.
     */
    private static Type accountListType = new TypeToken<ArrayList<LanravoAccount>>() {
    }.getType();

    public static LanravoAccountManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LanravoAccountManager(context);
        }
        else
        {
            // The context is replaced on every call, so storage paths and ANDROID_ID lookups use
            // the most recently passed context.
            instance.mContext = context;
        }

        // synchronize from the file
        instance.synchronizeFromFile();

        return instance;
    }

    public boolean renameAccount(LanravoAccount lanravoAccount, String newName)
    {
        if (lanravoAccount == null)
        {
            ContraUtils.log("Accounts","w","renameAccount received null for account");
            return false;
        }
        // Only the passed object is changed and synchronizeToFile writes storedAccounts, so the
        // new name is saved only if this object is an element of the current list, which after any
        // reload holds newly decoded objects.
        lanravoAccount.name = newName;

        synchronizeToFile();
        return true;
    }

    public ArrayList<LanravoAccount> getAccounts()
    {
        // refresh from disk
        synchronizeFromFile();
        // ArrayList.clone is shallow: callers get their own list but the same LanravoAccount
        // objects, so changing an element changes the stored list until the next reload.
        return (ArrayList<LanravoAccount>) storedAccounts.clone();
    }

    public boolean deleteAccount(LanravoAccount lanravoAccount)
    {
        // ArrayList.remove matches with LanravoAccount.equals; the result reports whether a match
        // was found, and the list is written either way.
        boolean removed = storedAccounts.remove(lanravoAccount);
        synchronizeToFile();

        return removed;
    }

    public boolean addAccount(LanravoAccount lanravoAccount, String password)
    {
        // Names are compared case-insensitively, so adding "Bob" when "bob" exists returns false
        // and stores nothing.
        if (findByName(lanravoAccount.getName()) == null)
        {
            lanravoAccount.setPassword(password);
            storedAccounts.add(lanravoAccount);
            synchronizeToFile();
            return true;
        }

        return false;
    }

    public void setPassword(LanravoAccount lanravoAccount, String password)
    {
        lanravoAccount.setPassword(password);
        synchronizeToFile();
    }

    public String getPassword(LanravoAccount lanravoAccount)
    {
        return lanravoAccount.getPassword();
    }

    public String getUserId(LanravoAccount lanravoAccount)
    {
        return lanravoAccount.getUserId();
    }

    public LanravoAccount getAccountForName(String name)
    {
        return findByName(name);
    }

    public LanravoAccount createAccount(String username, String userId, Context context)
    {
        // Only builds the object; it is not stored until passed to addAccount.
        return new LanravoAccount(username, userId, context);
    }

    public int getAccountCount()
    {
        // Counts the list as of the last reload or write; no disk read happens here.
        return storedAccounts.size();
    }

    /*
     * Private Methods
     */
    private LanravoAccountManager(Context context)
    {
        mContext = context;
        storedAccounts = new ArrayList<>();
        mPermissions = LanravoApplicationDelegate.getPermissionUtils();
        try
        {
            crypt = new CryptoUtil();
        }
        catch (Exception e)
        {
            ContraUtils.log("Accounts","i","Cannot initialize crypto library: "
                    + e);
        }
    }

    private LanravoAccount findByName(String accountname)
    {
        // refresh from disk
        synchronizeFromFile();
        LanravoAccount found = null;
        for (LanravoAccount lanravoAccount : storedAccounts)
        {
            // Both names are lowercased before comparing, so accountname must not be null. The
            // loop does not stop at a match, so if several names collide the last one in the list
            // is returned.
            if (lanravoAccount.getName().toLowerCase()
                    .equals(accountname.toLowerCase()))
            {
                found = lanravoAccount;
            }
        }
        return found;
    }

    private File getLastModifiedFile(File file) {
        // listFiles gives null when the path is not a readable directory; every entry is
        // considered, not only names with the account prefix.
        File[] files = file.listFiles();
        File mostRecentFile = null;

        if (files == null) {
            ContraUtils.log("Accounts", "i", "getLastModifiedFile: Attempted to return the last modified file from a null list");
            return null;
        }

        if (files.length > 0) {
            if (files.length > 1) {
                // Sorts newest first: for modification times 100, 300, 200 the order becomes 300,
                // 200, 100 and files[0] is the 300 one.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                    }
                });
            }
            mostRecentFile = files[0];
            ContraUtils.log("Account", "i", "getLastModifiedFile: " + mostRecentFile.lastModified());
        }

        return mostRecentFile;
    }

    private File getReadableAccountsFile() {

        // The directory depends on the current storage permission, so a change in that permission
        // makes reads use a different set of files.
        File SDCardRoot = getStorageDirectory();
        File LanravoDirectory = new File(SDCardRoot.getAbsolutePath(), ".lanravo_cache");
        // mkdirs returns false when the directory already exists, so false is the usual result
        // after the first run.
        boolean result = LanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get readable file LanravoDirectory, didCreate? " + result);

        File file = getLastModifiedFile(LanravoDirectory);

        if (file == null)
        {
            // Account file doesn't exist. Create one.
            ContraUtils.log("Account", "i", "Readable file does not exist, create: " + file);
            // With no existing file, an empty one is created so the caller always gets a file to
            // read.
            file = createWritableFile(LanravoDirectory, null);
        }

        return file;
    }

    private File createWritableFile(File LanravoDirectory, File currentFile) {

        File file;
        // A random UUID name keeps a new file from clashing with existing ones.
        String random_name = prefix + UUID.randomUUID().toString() + suffix;
        file = new File(LanravoDirectory.getAbsolutePath(), random_name);
        try {
            // A creation failure is only logged; the returned File may then not exist, and a later
            // FileOutputStream on it tries to create it again.
            file.createNewFile();
        } catch (Exception e) {
            ContraUtils.log("Account", "i", "Unable to create new file: " + file + " exception: " + e);
        }

        // When replacing a file, its current contents are copied so the new file holds the same
        // data until the caller overwrites it.
        if (currentFile != null)
        {
            // Copy whatever contents there are in the currently readable file to this new writable file
            String contents = readFromFile(currentFile);
            if (contents != null) {
                writeToFile(file, contents);
            }
        }

        return file;
    }

    private File getWritableAccountsFile(boolean force)
    {
        File SDCardRoot = getStorageDirectory();
        File LanravoDirectory = new File(SDCardRoot.getAbsolutePath(), ".lanravo_cache");
        boolean result = LanravoDirectory.mkdirs();
        ContraUtils.log("Account", "i", "get writable file LanravoDirectory, didCreate? " + result);
        File file = getLastModifiedFile(LanravoDirectory);

        // With force, a new file is made even when the newest one is writable; the old file stays
        // in place, and reads pick the new one if its modification time is the latest.
        if (file == null || !file.canWrite() || force) {
            // Either we do not have an internal account file for account data, or we cannot write to it.
            // Create another file and transfer the contents over.
            ContraUtils.log("Account", "i", "Unable to write, or does not exist, create: " + file);
            file = createWritableFile(LanravoDirectory, file);
        }

        return file;
    }

    private File getStorageDirectory() {
        File storageDir;
        // Public Documents folder with the permission, app-private files directory without it.
        if (mPermissions.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storageDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else {
            storageDir = mContext.getFilesDir();
        }
        return storageDir;
    }

    private void synchronizeToFile()
    {
        // Write out the file

        String output;
        String encrypted=null;

        Gson gson = new Gson();
        // The whole list is serialized on every write; there are no partial updates.
        output = gson.toJson(storedAccounts);

        // Chosen before encrypting, so a file may be created even when encryption then fails and
        // nothing is written to it.
        File file = getWritableAccountsFile(false);

        try
        {
            // Encrypt contents
            encrypted = crypt.encryptPassword(output, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        catch (Exception e)
        {
            ContraUtils.log("Accounts", "i", "Encrypt exception:" + e);
        }
        // If encryption failed nothing is written, and the reload below replaces the in-memory
        // list with what is on disk, dropping the unsaved change.
        if (encrypted != null)
        {
            // Write the encrypted string to the file
            boolean writeSuccessful = writeToFile(file, encrypted);

            ContraUtils.log("Accounts", "i", "attempt synchronize write:" + writeSuccessful);
            if (!writeSuccessful) {
                // The readable file may not equal the writable file,
                // so we must write to the file we intend to read back from.
               ContraUtils.log("Accounts", "i", "force create, and rewrite:");
               // Force creation of a new file and attempting to complete the new write here as a fall back
               File fallbackFile = getWritableAccountsFile(true);
               writeSuccessful = writeToFile(fallbackFile, encrypted);
               ContraUtils.log("Accounts", "i", "fall back success? " + writeSuccessful);
            }
        }

        // Re-read the file so the in-memory account data matches what is stored.
        synchronizeFromFile();
    }

    private void synchronizeFromFile()
    {
        // Read from the file into our data structure

        File file = getReadableAccountsFile();

        // Read contents of the file.
        String encrypted = readFromFile(file);
        String output = null;

        try {
            // Any failure in decrypting or parsing, including a null crypt, lands in the catch
            // below.
            output = crypt.decryptPassword(encrypted, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            Gson gson = new Gson();
            storedAccounts = gson.fromJson(output, accountListType);

        } catch (Exception e) {

            // The file that failed to decode is deleted and the list reset to empty, so after this
            // no accounts are held in memory and that file is gone.
            if (file.exists()) {
                // Deleted corrupt file.
                file.delete();
            }

            // Account data is invalid or could not be decrypted.
            storedAccounts = new ArrayList<>();
            ContraUtils.log("Accounts","i","Decrypt exception:"+e);
        }


    }

    private String readFromFile(File file) {

        // file.length() is 0 for a missing file, giving an empty string; on a read failure the
        // zero-filled buffer is still returned as a string.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file))
        {
            inputStream.read(bytes);
        }
        catch (Exception e)
        {
            // Error opening the file.
            // Delete the current file so that next time it is opened,
            // It will get created.
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts","i","Read exception:" + e + " for file: " + file);
        }

        // Bytes are decoded with the platform default charset, matching getBytes in writeToFile.
        return new String(bytes);
    }

    private boolean writeToFile(File file, String encrypted) {

        // FileOutputStream truncates an existing file, so its previous contents are gone once the
        // stream opens.
        try (FileOutputStream outputStream = new FileOutputStream(file))
        {
            outputStream.write(encrypted.getBytes());
        }
        catch(Exception e)
        {
            // Error writing to file
            // Delete the file so that next time it is read,
            // It will get created from the previous file.
            if (file.exists()) {
                file.delete();
            }
            ContraUtils.log("Accounts","i","Write exception:" + e + " for file: " + file);
            return false;
        }

        return true;
    }
}
