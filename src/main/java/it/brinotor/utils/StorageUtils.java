/*
 * True only while external storage is in MEDIA_MOUNTED state; read-only mounts return false.
 */
package it.brinotor.utils;

import android.os.Environment;

/** External storage state. */
public class StorageUtils {

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
