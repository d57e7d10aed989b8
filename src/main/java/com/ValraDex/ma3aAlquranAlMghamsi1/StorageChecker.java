package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.os.Environment;

/**
 * Downloads go to external storage, so they need it mounted and writable.
 */
public final class StorageChecker
{
    private StorageChecker() {}

    public static boolean hasStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
