/*
 * Fills the basemap folder on storage from data bundled with the app. copyRawProtoPlani copies two
 * raw resources into the basemap and plani folders. initBasemaps unpacks a zipped asset into the
 * basemap folder, either from scratch or as a repair pass, and unzipBasemaps expands any zip
 * archives already in that folder. Every extraction goes through resolveZipEntry, so an entry name
 * that resolves outside the destination raises an IOException. All paths come from
 * ApplicationCommonPaths.
 */
package it.brinotor.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.resources.R;
import it.brinotor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BasemapUtils {
	
	private static final String TAG = BasemapUtils.class.getSimpleName();
	
	public static boolean copyRawProtoPlani(Context context, boolean force) throws IOException{
		Log.i(TAG,"copyRawProtoPlani called from thread: " + Thread.currentThread().getId());
		File dstBasemap = new File(ApplicationCommonPaths.basemap);
		File dstPlani = new File(ApplicationCommonPaths.plani);
		File proto = new File(dstBasemap , "proto.ck");
		File plani = new File(dstPlani, "plani.nv2");

		boolean result = false;

		// Only the basemap folder is tested here; the plani folder must already exist for the copy
		// into it to succeed.
		if (!dstBasemap.exists() || !dstBasemap.isDirectory()) {
			Log.e(TAG,"destination folder doesn't exists:" + dstBasemap.getName());
			throw new IOException("destination folder doesn't exists:" + dstBasemap.getName());
		}

		// The plani resource is written twice, once into the plani folder and once into the
		// basemap folder.
		File planiBasemap = new File(dstBasemap, "plani.nv2");

		InputStream is = null;
        Resources res = context.getResources();
        // With force false an existing file is left as it is; with force true all three files are
        // overwritten.
        if (force || !proto.exists()) {
		   try {
                is = res.openRawResource(R.raw.proto);
		        StreamUtils.copy( is, proto);
		   } finally {
			   if (is != null)
				   is.close();
		   }
        }
		
        if (force || !plani.exists()) {
		   try {
                is = res.openRawResource(R.raw.plani);
		        StreamUtils.copy( is, plani);
		   } finally {
			   if (is != null)
				   is.close();
		   }  
        }

	    if (force || !planiBasemap.exists()) {
		   try {
                is = res.openRawResource(R.raw.plani);
		        StreamUtils.copy( is, planiBasemap);
		   } finally {
			   if (is != null)
				   is.close();
		   }
        }

		// The result reflects presence, not fresh copies: with force false and all three files
		// already there, nothing is copied and true is returned.
		result = proto.exists() && plani.exists() && planiBasemap.exists();
		if (result)
			Log.i(TAG,"copyRawProtoPlani succesfully created files (tid:" + Thread.currentThread().getId() + ")");
		else
			Log.e(TAG,"copyRawProtoPlani error creating files (tid:" + Thread.currentThread().getId() + ")");
		
		return result;
	} 
	
	public static boolean checkBasemapDir(boolean create) {
		File basemapFolder = new File(ApplicationCommonPaths.basemap);
		boolean result = false;
		
		// exists() is true for any file at this path, including one that is not a directory.
		if(basemapFolder.exists()) {
			result = true;
		} else if (create) {
			basemapFolder.mkdirs();
			// The return value of mkdirs() is not used; success is judged by checking the folder
			// again.
			result = basemapFolder.exists();
		}
		
		return result;
		
	}
	
	public static boolean initBasemaps(Context context, boolean recovery) throws IOException {
		File basemapFolder = new File(ApplicationCommonPaths.basemap);
		InputStream zipStream;
		
		// In recovery mode the folder is not cleaned, so only missing or damaged files are
		// rewritten.
		Log.d(TAG,"initBasemaps - recovery?" + recovery + "thread:" + Thread.currentThread().getId());
		//Clean up basemap dir
		if(!recovery && !FileUtils.cleanupDir(basemapFolder)) {
			throw new IOException("Basemap dir cannot be cleaned up");
		}
		
		if(!checkBasemapDir(true)) {
			throw new IOException("Basemap dir doesn't exists and cannot be created");
		}

		zipStream = context.getAssets().open(ApplicationCommonPaths.BASEMAP_ASSET);

		ZipInputStream zis = new ZipInputStream(zipStream);
		boolean modified = false;
		try {
			ZipEntry zentry;
			
			while ((zentry = zis.getNextEntry()) != null) {
				
				String zentryName = zentry.getName();
				// Throws for any entry name whose canonical path leaves the basemap folder, which
				// ends the whole extraction.
				File entry = resolveZipEntry(basemapFolder, zentryName);
				if(recovery) {
					Log.d(TAG,"Consistency check for "+ zentryName);
					if(!entry.exists()) {
						Log.d(TAG,"Recovering missing file " + zentryName);
						StreamUtils.copy(zis, entry);
						modified = true;
					} else if (!entry.canRead()) {
						throw new IOException("Cannot read" + entry.getAbsolutePath());
					} else if (entry.length() != zentry.getSize()) {
						// Damage is judged by length only; when the entry header carries no size,
						// getSize() returns -1, so an existing file is rewritten.
						Log.d(TAG,"Recovering corrupted file " + zentryName);
						StreamUtils.copy(zis, entry);
						modified = true;
					}
				} else {
					Log.d(TAG,"Extracting basemap file to " + entry.getAbsolutePath());
					StreamUtils.copy(zis, entry);
					modified = true;
				}
	        } 
		} finally {
			StreamUtils.close(zis);
		}
		// True if at least one file was written; a recovery pass that finds every file intact
		// returns false.
		return modified;
	}

    public static void unzipBasemaps()
    {
        File basemapFolder = new File(ApplicationCommonPaths.basemap);
        InputStream zipStream;

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }

        };

        // Only names ending in .zip are listed, and subfolders are not searched.
        String[] zipfiles = basemapFolder.list(filter);
        // list() returns null when the folder is missing or unreadable
        if (zipfiles == null)
            return;

        for(String zipFileName : zipfiles) {
            try {
                // The name is appended directly to ApplicationCommonPaths.basemap, so that path
                // must end with a separator for the archive to be found.
                zipStream = new FileInputStream(ApplicationCommonPaths.basemap + zipFileName);

                ZipInputStream basemapZis = new ZipInputStream(zipStream);

                // Archives are extracted into the folder they were found in and are not deleted
                // afterwards.
                if (extractZipFile(basemapZis,ApplicationCommonPaths.basemap) == false)
                    Log.e(TAG, "Error extracting basemap file:" + zipFileName);
                else
                    Log.i(TAG, "Extracted basemap file:" + zipFileName);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error extracting basemap file:" + zipFileName);
            }

        }
    }

    public static boolean extractZipFile(ZipInputStream zis, String destDirectory)
    {
        // With a null stream or a null or empty destination nothing is extracted, yet true is
        // returned.
        if (zis != null && destDirectory != null && !destDirectory.isEmpty()) {
            try {
                ZipEntry zentry;

                while ((zentry = zis.getNextEntry()) != null) {
                    String zentryName = zentry.getName();
                    File entry = resolveZipEntry(new File(destDirectory), zentryName);
                    Log.d(TAG, "Extracting basemap file to " + entry.getAbsolutePath());
                    StreamUtils.copy(zis, entry);
                }
            } catch (Exception e) {
                // Any failure, including an entry refused by resolveZipEntry, returns false; files
                // extracted before it stay on disk.
                return false;
            }
            finally {
                // The stream is closed on success and on failure alike, so callers must not reuse
                // it.
                StreamUtils.close(zis);
            }
        }
        return true;
    }

    private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File entry = new File(baseDir, entryName);
        // The trailing separator keeps a sibling from passing the prefix test: base /a/basemap
        // becomes /a/basemap/, which /a/basemap2/x does not start with.
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        // Canonical paths resolve ".." and links, so an entry named "../x.dat" resolves into the
        // parent folder and is refused.
        if (!entry.getCanonicalPath().startsWith(basePath))
            throw new IOException("Zip entry outside destination folder: " + entryName);
        return entry;
    }
}
