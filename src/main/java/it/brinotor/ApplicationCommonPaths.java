/*
 * Builds the app's storage layout as path strings fixed at class load, rooted at the external
 * storage directory, plus the app's private data directory taken from the application context.
 * checkAndCreateAppDirs walks a fixed list of those paths and hands each one to checkAndCreateDir,
 * which makes sure a directory stands there and reports whether it does. The two deprecated copy
 * helpers check whether the proto and plani files are present under the basemap and plani
 * directories and, if not, write them out from raw resources or from assets through writefile,
 * which copies a stream to a file and closes it.
 */
package it.brinotor;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.resources.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ApplicationCommonPaths {
	/**
	 * This is evaluated at class load, so BrinotorApplication.getAppContext() must already be
	 * non-null when this class is first touched, or initialization fails.
	 */
	public static final String APPLICATION_PATH = BrinotorApplication
			.getAppContext().getApplicationInfo().dataDir;

	private static final String TAG = ApplicationCommonPaths.class
			.getSimpleName();

	/**
	 * Every path below derives from this, e.g. extPath + "/Brinotor/Boating/tiles/" for
	 * tilesPath. They are fixed at class load even if storage changes later.
	 */
	public static final String extPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Paths nest: rootPath sits under extPath, appPath under rootPath, and most later paths under
	 * appPath, so changing rootPath or appPath moves every path built on it.
	 */
	public static final String rootPath = extPath + "/Brinotor";
	public static final String appPath = rootPath + "/Boating";
	public static final String favIconsPath = appPath + "/favicons";
	public static final String resortPath = appPath + "/resorts";
	public static final String dataPath = rootPath + "/data";
	public static final String iconPath = dataPath + "/icons";
	public static final String kmzPath = dataPath + "/kmz";
	public static final String tmpPhotos = dataPath + "/tmpPhotos";
	public static final String anonymousTrack = appPath + "/anonTrackPath";
	public static final String photosPath = rootPath + "/BrinotorPhotos";
	public static final String firstDownPath = appPath + "/.firstDownload";
	public static final String firstStartMarkerPath = appPath + "/.firstStartMarker";
	

	public static final String BASEMAP_ASSET = "basemap/basemaps.zip";
	public static final String basemap = appPath + "/tiles/mbm/";
	public static final String rpd = appPath + "/rpd/";
	// res path
	public static final String res = appPath + "/res/";
	public static final String bitmaps = appPath + "/res/bitmaps/";
	public static final String fonts = appPath + "/res/fonts";

	public static final String tilesPath = appPath + "/tiles/";
	public static final String skimapsPath = appPath + "/maps/";
	public static final String goldmapsPath = appPath + "/gold3d/";
	public static final String tempmapsPath = appPath + "/tmp/";
	/**
	 * No separator is added because tilesPath already ends with one, giving extPath +
	 * "/Brinotor/Boating/tiles/image".
	 */
	public static final String photoPath = tilesPath + "image";
	public static final String downloadedTiles = appPath + "/downloadedTiles";

	public static final String planiAssets = "plani.nv2";
	public static final String protoCkAssets = "proto.ck";
	public static final String plani = appPath + "/plani";

	public static final String stagingTiles = appPath + "/stagingTiles";

	// zipped
	public static final String zippedTiles = appPath + "/zipped/";

	// UGC
	public static final String ugcRoot = appPath + "/UGC";
	public static final String ugcSpam = ugcRoot + "/spam";

	public static final String newsStandPath = appPath + "/newsstand";
	public static final String logoCachePath = newsStandPath + "/logos";
	public static final String articlesPath = newsStandPath + "/articles";
	public static final String indexesPath = newsStandPath + "/indexes";
	public static final String searchHistoryPath = appPath + "/history.ser";

	public static final String debug = rootPath + "/.debug";
	public static final String cacheNetworkLoggerPath = appPath + "/cacheNL/"; 

	/**
	 * Checks the 22 listed directories in order and stops at the first one that cannot be made,
	 * passing its name to BrinotorApplication.setStackTrace and returning false; true means all 22
	 * exist as directories. Paths not in the list, such as skimapsPath or ugcSpam, are not created
	 * here.
	 */
	public synchronized static boolean checkAndCreateAppDirs() {
		boolean finished = true;
		ArrayList<File> f = new ArrayList<File>(30);
		f.add(new File(ApplicationCommonPaths.rootPath));
		f.add(new File(ApplicationCommonPaths.appPath));
		f.add(new File(ApplicationCommonPaths.tilesPath));
		f.add(new File(ApplicationCommonPaths.ugcRoot));
		f.add(new File(ApplicationCommonPaths.stagingTiles));
		f.add(new File(ApplicationCommonPaths.zippedTiles));
		f.add(new File(ApplicationCommonPaths.basemap));
		f.add(new File(ApplicationCommonPaths.plani));
		f.add(new File(ApplicationCommonPaths.photoPath));
		f.add(new File(photosPath));
		f.add(new File(dataPath));
		f.add(new File(kmzPath));
		f.add(new File(iconPath));
		f.add(new File(tmpPhotos));
		f.add(new File(downloadedTiles));
		f.add(new File(newsStandPath));
		f.add(new File(articlesPath));
		f.add(new File(logoCachePath));
		f.add(new File(indexesPath));
		f.add(new File(res));
		f.add(new File(bitmaps));
		f.add(new File(fonts));
		

		for (File file : f) {
			if (!checkAndCreateDir(file)) {
				BrinotorApplication.setStackTrace("Caused by:\nError while creating application folders - "
						+ file.getName());
				Log.e(TAG, "Error creating folder:" + file.getName());
				finished = false;
				break;
			}
		}

		return finished;
	}

	/**
	 * The do-while(false) acts as a block that break can leave early. A plain file at the path is
	 * deleted and replaced by a directory, and mkdirs also creates any missing parents. Success is
	 * judged by checking exists and isDirectory again, not by mkdirs' result, so a directory that
	 * is present after a failed mkdirs still counts.
	 */
	public synchronized static boolean checkAndCreateDir(File f) {
		boolean finished = false;
		boolean exists = f.exists();
		do {
			if (exists && f.isDirectory())
				Log.i(TAG, "Folder exists:" + f.getName());
			else {
				// delete the file
				if (exists) {
					f.delete();
					Log.i(TAG, "Error folder is a file:" + f.getName());
				}

				if (!f.mkdirs()) {
					Log.e(TAG,
							"Cannot create directory structure for:"
									+ (f != null ? f.getName() : "null folder"));
				} else
					Log.i(TAG, "Created folder:" + f.getName());

				if (!f.exists() || !f.isDirectory())
					break;
			}

			finished = true;

		} while (false);

		return finished;
	}

	/**
	 * Writes R.raw.proto into basemap and R.raw.plani into both the plani directory and basemap,
	 * each only when its target file is missing, and returns true only if all three files exist
	 * afterwards.
	 */
	@Deprecated
	private static boolean copyRawResources(Activity activity) {
		boolean finished = false;
		do {
			// check
			File dstBasemap = new File(basemap);
			File dstPlani = new File(ApplicationCommonPaths.plani);

			File proto = new File(dstBasemap, protoCkAssets);
			// The literal equals planiAssets, so this names the same file that writefile creates
			// in the plani directory.
			File plani = new File(dstPlani, "plani.nv2");
			File planiBasemap = new File(dstBasemap, planiAssets);

			if (!proto.exists() || !plani.exists() || !planiBasemap.exists()) {

				InputStream is = null;
				Resources res = activity.getBaseContext().getResources();

				if (!proto.exists()) {
					is = res.openRawResource(R.raw.proto);
					writefile(basemap, protoCkAssets, is);
				}
				if (!plani.exists()) {
					is = res.openRawResource(R.raw.plani);
					writefile(ApplicationCommonPaths.plani, planiAssets, is);
				}

				if (!planiBasemap.exists()) {
					is = res.openRawResource(R.raw.plani);
					writefile(basemap, planiAssets, is);
				}

				finished = proto.exists() && plani.exists()
						&& planiBasemap.exists();
				break;
			} else {
				finished = true;
			}
		} while (false);

		return finished;
	}

	/**
	 * Does the same job as copyRawResources but reads the two files from the asset root by
	 * case-insensitive name match, and does not write plani into basemap.
	 */
	@Deprecated
	private static boolean copyAssets(AssetManager assets) {
		boolean finished = false;
		do {
			// read asset list
			String[] assetNames = null;
			File dstProto = new File(basemap);
			// This still refers to the static plani path because the local named plani is declared
			// only below; from there on the local shadows it, which is why the later write names
			// ApplicationCommonPaths.plani explicitly.
			File dstPlani = new File(plani);

			File proto = new File(dstProto, protoCkAssets);
			File plani = new File(dstPlani, planiAssets);

			if (!proto.exists() || !plani.exists()) {
				try {
					assetNames = assets.list("");
				} catch (IOException e) {
					e.printStackTrace();
				}

				InputStream is = null;

				for (String name : assetNames) {

					if (name.equalsIgnoreCase(protoCkAssets)) {
						if (!proto.exists()) {
							try {
								is = assets.open(name);
							} catch (IOException e) {
								e.printStackTrace();
							}

							writefile(basemap, name, is);
						} else
							continue;

					} else if (name.equalsIgnoreCase(planiAssets)) {
						if (!plani.exists()) {

							try {
								is = assets.open(name);
							} catch (IOException e) {
								e.printStackTrace();
							}

							writefile(ApplicationCommonPaths.plani, name, is);

						} else
							continue;
					}

				}

				finished = proto.exists() && plani.exists();
				break;
			} else {
				finished = true;
			}
		} while (false);
		return finished;
	}

	/**
	 * Copies the whole stream into path/name through StreamUtils; an IOException is only printed,
	 * and the stream is closed whether or not the copy succeeded.
	 */
	private static void writefile(String path, String name, InputStream is) {

		File file = new File(path, name);

		try {
			StreamUtils.copy(is, file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		StreamUtils.close(is);
	}

}
