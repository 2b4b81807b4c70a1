/*
 * Static helpers for the file system: emptying a folder, creating a file along with any missing
 * parent folders, and unpacking a zip stream into a folder. Each method stands alone, and the log
 * tag is the only thing they share. Most failures are logged or returned as false instead of
 * thrown.
 */
package it.brinotor.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	private static final String TAG =  FileUtils.class.getSimpleName();
	
	//
	// return true se non c'erano errori, false altrimenti.
	//
	public static boolean cleanupDir(File dir) {    	
		if (dir.exists()) {
			if(!dir.isDirectory()) {
				Log.e(TAG, "dir is a file:" + dir.getName());
				return false;
			}

			// Only the direct children are deleted. File.delete fails on a non-empty subfolder,
			// which is logged, and the loop goes on.
			String [] names = dir.list();
			for(int i = 0; i < names.length; i++) {
				final File file = new File(dir, names[i]);
				try {
					if(!file.delete()) {
						Log.e(TAG, "cannot delete:" + names[i]);
					}
				} catch(Exception e) {
					Log.e(TAG, "Exception:" + e.toString()+" while deleting" + names[i]);
				}
			}
		}
		return true;
	}

	public static boolean createDir(File folder) {
		return folder.mkdirs();
	}

	public static boolean createFileWithFullPath(File newFile) {

		boolean res = false;

		// An existing file is left untouched and yields false, as does a failed folder or file
		// creation.
		if (!newFile.exists()) {
			final String newFileName = newFile.getName();

			if (newFileName == null)
				throw new IllegalArgumentException(String.format("File name part missing in %s", newFile.toString()));

			final String newDirName = newFile.getParent();

			File newDir = new File(newDirName);

			if (newDir.isDirectory() || createDir(newDir)) {
				try {
					res = newFile.createNewFile();
				} catch (IOException e) {
				}
			}
		}
		return res;
	}

	
	public static void extractFile(InputStream in, Context context, String destFolder) {
		final File f = new File(destFolder);
		int BUFFER = 1024;
		BufferedOutputStream dest = null;
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry;
		try {
			// The trailing separator makes the prefix test below match only paths inside the
			// folder, so /data/out2/x does not pass for /data/out.
			final String destRoot = f.getCanonicalPath() + File.separator;
			while ((entry = zin.getNextEntry()) != null) {
				File destFile = new File(f, entry.getName());
				// skip entries that would be written outside the destination folder
				if (!destFile.getCanonicalPath().startsWith(destRoot)) {
					Log.e(TAG, "skipping entry outside destination:" + entry.getName());
					continue;
				}
				if (!entry.isDirectory())
				{
					if(destFile.exists())
						destFile.delete();
					// Parent folders are made for each entry because a file entry may come before,
					// or without, its folder entry.
					destFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(destFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					byte data[] = new byte[BUFFER];
					// Reads on the ZipInputStream stop at the end of the current entry, so this
					// loop copies exactly one entry's bytes.
					while ((count = zin.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
			zin.close(); 
		} catch(IOException e) {
			Log.e(TAG, "IOException:" + e.toString());
		}
	}
}
