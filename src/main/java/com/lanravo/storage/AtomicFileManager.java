/*
 * Writes whole files under the app's files or no-backup directory through AndroidX AtomicFile, so
 * a reader sees either the old or the complete new contents. When used in try-with-resources, a
 * write that throws leaves mOutputStream set, and close then calls failWrite to discard the
 * partial data.
 */
package com.lanravo.storage;

import android.content.Context;

import androidx.core.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class AtomicFileManager implements AutoCloseable
{
    AtomicFile mAtomicFile;
    private FileOutputStream mOutputStream;
    private Context mContext;

    AtomicFileManager(String filepath, boolean isBackedUp, Context context)
    {
        mContext = context;
        File localFile = new File(getParentFile(isBackedUp), filepath);
        mAtomicFile = new AtomicFile(localFile);
    }

    private File getParentFile(boolean isBackedUp)
    {
        if (!isBackedUp)
        {
            return mContext.getNoBackupFilesDir();
        }

        return mContext.getFilesDir();
    }

    void updateFile(byte[] content) throws IOException
    {
        mOutputStream = mAtomicFile.startWrite();
        mOutputStream.write(content);
        mAtomicFile.finishWrite(mOutputStream);
        // Cleared after finishWrite so close does not try to fail a write that was already
        // committed.
        mOutputStream = null;
    }

    @Override
    public void close() throws IOException
    {
        if (mOutputStream != null)
        {
            mAtomicFile.failWrite(mOutputStream);
        }
    }
}
