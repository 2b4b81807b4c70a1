/*
 * Bridges Java code and a native basemap download module: it configures the native side with
 * paths, a token and server addresses, collects region codes and asks the native side to download
 * them. Callback methods relay progress, status and error reports to registered listeners, and
 * answer whether a zip is already embedded. The install callback swaps files into the installation
 * folder under a mutex, unloading and reloading charts through the nav manager and rolling back if
 * a rename fails. mBasemapInstalledCount counts zips that still need installing: the embedded
 * check increments it and each install callback decrements it. Whether basemaps count as installed
 * depends on a stored version string matching the app version.
 */
package galberio.navnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.Mutex;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavBasemapsDownloader extends NativeObject 
{
	private static final String TAG= "NavBasemapsDownloader";

	/**
	 * Set only by addBasemaps; while it is null, basemapsModuleIsBasemapEmbedded reports no zip as
	 * embedded and counts every zip as pending.
	 */
	String mEmbeddedBasemapPath;
	/**
	 * Joined directly to file names and "temp/", so paths only resolve inside the folder if this
	 * ends with a separator; while null, the install callback does nothing and returns false.
	 */
	String mBasemapsInstallationPath;

	private userType mUserType;
	
	public enum userType{
		BASIC_USER,
		PREMIUM_USER
	}
	
	public enum Status{
		IDLE,
		DOWNLOADING,
		INSTALLING,
		UNINSTALLING
	}
	
	private volatile Status status;

	
	/**
	 * Serializes install callbacks; the getter exposes it as a Semaphore so other code can hold
	 * installs off while it works on the basemap folder.
	 */
	private Mutex mNavBasemapDownloaderMutex = new Mutex("basemaps");
	public Semaphore getNavBasemapDownloaderMutex() { return mNavBasemapDownloaderMutex;}
	
	/**
	 * Pending install count, e.g. two non-embedded zips raise it to 2, the first install drops it
	 * to 1 with no notification, and the second drops it to 0 and fires basemapInstalled.
	 */
	private int mBasemapInstalledCount = 0;

	public static final String PREFS_BASEMAP_VERSION = "basemap_version";

	public static final String BASEMAP_ASSET = "basemap/basemaps.zip";
	public static final String RPD_ASSET = "basemap/RPDs.zip";


	private List<onDownloadBasemapListener> listeners = new LinkedList<onDownloadBasemapListener>();
	/**
	 * Becomes true only when native Configure returns 0 and is never reset.
	 */
	private boolean mConfigured=false;
	
	/**
	 * True for the whole install callback, including the wait for the mutex.
	 */
	private boolean mModuleBusyFlag=false;

	private Context mAppContext;
	/**
	 * Keys are basemap names without extension (as addBasemaps stores them); values are date
	 * strings.
	 */
	private HashMap<String, String> mEmbeddedDictionary=new HashMap<String,String>();
	
	public static final String EMBEDDED_BASEMAPS_DATE = "2014-11-19T00:01:01Z";

	/**
	 * A set, so a region requested twice is downloaded once; it accumulates across calls and is
	 * never cleared.
	 */
	private HashSet<String> mDownloadedRegions=new HashSet<String>();
	
	/**
	 * Returns null when no version has been stored yet.
	 */
	protected String getBasemapVersion() {
		SharedPreferences preferences = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		return preferences.getString(PREFS_BASEMAP_VERSION, null);
	}

	public void setBasemapVersion(String version) {
		SharedPreferences preferences = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the value is on disk when this returns.
		preferences.edit().putString(PREFS_BASEMAP_VERSION, version).commit();
	}

	
	public void addListener(onDownloadBasemapListener listener){
		synchronized (listeners){
			// Duplicates are ignored, but a null listener can be added (the constructor passes its
			// argument straight here), which is why every dispatch loop skips nulls.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}
	public void removeListener(onDownloadBasemapListener listener){
	synchronized (listeners) {
			listeners.remove(listener);
		}
	}


	public NavBasemapsDownloader(Context appContext,NavContext navContext,onDownloadBasemapListener listener) {
		// Binds the native peer before any other field is set or native method is called.
		init(this, navContext);
		mAppContext=appContext;
		addListener(listener);
	}

	
	
	private native void init(NavBasemapsDownloader self, NavContext context);

	@Override
	protected native void free();

	public Status getStatus(){return status;}
	public boolean isModuleBusy(){return mModuleBusyFlag;}
	public boolean isConfigured(){return mConfigured;}

	
	private native int Configure(String bundleName,
			String bundleVersion,
			String appToken,
			String downloadPath,
			String installationPath,
			int	   appGroup,
			String[] serversAddresses);


	public int configureWithRequestParameters(String bundleName,
			String bundleVersion,
										   String appToken,
										   String downloadPath,
										   String installationPath,
										   int appGroup,
										   String[] serversAddresses){
		// Cached before the native call, so the path stays set even when configuration fails.
		mBasemapsInstallationPath=installationPath;
		int retCode=Configure(bundleName,
				bundleVersion,
				appToken,
				downloadPath,
				installationPath,
				appGroup,
				serversAddresses);
		
		// Zero is the native success code; any other value is returned unchanged.
		if(retCode==0)
		{
			mConfigured=true;
		}
		
		return retCode;
	}



	public void DownloadBasemapsForRegions(Vector<String> regionCodes){

		// Only records codes; nothing is requested until RefreshDownloadedRegions.
		for ( int i = 0; i < regionCodes.size(); i++ ) {

			mDownloadedRegions.add(regionCodes.elementAt(i));
		}
	}   

	public void DownloadBasemapsForRegions(String[] regionCodes){
		Log.i(TAG, "Downloading basemaps " + regionCodes);
		for ( int i = 0; i < regionCodes.length; i++ ) {
			mDownloadedRegions.add(regionCodes[i]);
		}
	}

	private native int downloadBasemapsForRegions(String[] regionCodes);

	
	//requests the download of all the regions collected so far
	public int RefreshDownloadedRegions(){
		// Copies the set into an array in HashSet iteration order, which is unspecified, and
		// returns the native call's code.
		Iterator<String> iter = mDownloadedRegions.iterator();
		String[] regionCodesArray = new String[mDownloadedRegions.size()];
		Vector<String> regionCodes=new Vector<String>();
		int i=0;
		while(iter.hasNext()){
			String regionCode=iter.next();
			regionCodes.add(regionCode);
			regionCodesArray[i++]=regionCode;
		}
		return downloadBasemapsForRegions(regionCodesArray);
	}
	
	public int configure(String token)
	{
		String installationPath=ApplicationCommonPaths.basemap;
		
		// Downloads land in a tmpBM folder under the app path, separate from the installation
		// folder.
		String downloadPath=ApplicationCommonPaths.appPath+ "/tmpBM";
		File tmpBaseMapFolder= new File(downloadPath);
		
		if(!tmpBaseMapFolder.exists())
		{
			tmpBaseMapFolder.mkdir();
		}
		else if(tmpBaseMapFolder.exists() && tmpBaseMapFolder.isFile()){
			// A plain file holding the folder's name is deleted so the directory can be made.
			tmpBaseMapFolder.delete();
			tmpBaseMapFolder.mkdir();
		}
		
		// The same base URL is passed twice as the server list.
		String[] serversAddresses={TargetCostants.BASE_URL,TargetCostants.BASE_URL};
		
		int	   retCode=configureWithRequestParameters(
				BrinotorApplication.getAppConfig().getApplicationName(), 
				BrinotorApplication.getSimpleAppVersion(), 
				token,
				downloadPath,
				installationPath, 
				1,
				serversAddresses);
		
		if(retCode!=0)
		{
			Log.e(TAG, "Error configuring BasemapsDownloader");
		}
		
		return retCode;
	}
	
	
	private native void setUserMode(int user);
	
	void addEmbeddedBasemapWithFileName(String basemapFileName, String inDateTime)
	{
		mEmbeddedDictionary.put(basemapFileName, inDateTime);
	}
	
	/**
	 * An existing folder yields true only if it has entries; a missing one yields false unless
	 * create is set, when it is true if the folder was made or is already a directory.
	 */
	public boolean checkBasemapDir(boolean create){
		File basemapFolder = new File(ApplicationCommonPaths.basemap);

		if (basemapFolder.exists()) {
			Log.d(TAG,ApplicationCommonPaths.basemap + "exists");
			return (basemapFolder.list().length > 0);
		} else {
			if (!create) {
				Log.d(TAG, "checkBasemapDir directory doesn't exist:");
				return (false);
			} else {
				Log.d(TAG, "checkBasemapDir creating");
				return (basemapFolder.mkdirs() || basemapFolder.isDirectory());
			}
		}
	}

	
	//SECTION: listeners code	
	
	public interface onDownloadBasemapListener{		
		public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloaded, int total);	
		public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status);
		public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorCode);
		
		public void basemapInstalled();
	}

	/**
	 * Returns true only when every file in filesFolder was moved into place; imageStatus 1 or 2
	 * skips installation and returns false, yet the pending count is still decremented.
	 */
	boolean basemapsModuleDidReceiveInstallUpdateWithPath(String filesFolder, int imageStatus) {
		
		mModuleBusyFlag=true;
		
		try {
			
			mNavBasemapDownloaderMutex.acquire();
			
			//there's one basemap less to be installed now
			mBasemapInstalledCount--;

			if (mBasemapsInstallationPath != null && imageStatus != 1) {
				if (mBasemapsInstallationPath != null && imageStatus != 2) {

					File basemapsInstallationFolder = new File(mBasemapsInstallationPath);

					// 1) first checks if basemaps folder exists
					if (!basemapsInstallationFolder.exists())
						FileUtils.createDir(basemapsInstallationFolder);

					// 2) creates a "temp" directory in which to move currently installed basemaps
					String tempFolderPath = mBasemapsInstallationPath + "temp/";
					File tempFolder = new File(tempFolderPath);
					if (tempFolder.exists())
						FileUtils.cleanupDir(tempFolder);
					FileUtils.createDir(tempFolder);

					// 3) now lists already installed files and saved items in the "tempFolder"
					Vector<String> installedFiles = new Vector<String>();
					Vector<String> removedFiles = new Vector<String>();

					File basemapFilesDir = new File(filesFolder);
					File[] basemapFilesList = basemapFilesDir.listFiles();

					// 4) free memory from map
					for (File basemapFile : basemapFilesList) {
						String currentBasemapPath = mBasemapsInstallationPath + basemapFile.getName();
						if (basemapFile.getName().endsWith("nv2")) {
							File currentFile = new File(currentBasemapPath);
							if (currentFile.exists()) {
								BrinotorApplication.getAppConfig().getNavManager().navRemoveChart(basemapFile.getName());
								removedFiles.add(currentBasemapPath);
							}
						}
					}

					// 5) first moves current chart files to a "temp" folder
					// in case something goes wrong, then I can restore the file's initial state
					for (File basemapFile : basemapFilesList) {
						// filesFolder is also joined without a separator, so it must end with one.
						String oldBasemapPath = filesFolder + basemapFile.getName();

						String currentBasemapPath = mBasemapsInstallationPath + basemapFile.getName();
						String oldPath = tempFolderPath + basemapFile.getName();

						File oldFile = new File(oldBasemapPath);
						File currentFile = new File(currentBasemapPath);
						File tempFile = new File(oldPath);

						// The existing file is moved aside before the new one takes its name, so a
						// failure can restore it.
						if (currentFile.exists()) {
							currentFile.renameTo(tempFile);
						}

						boolean renameSuccess = false;

						renameSuccess = oldFile.renameTo(currentFile);

						if (renameSuccess)
							installedFiles.add(currentBasemapPath);
						else {

							Log.e(TAG,"basemapsModuleDidReceiveInstallUpdateWithPath failed to rename" + oldFile.getAbsolutePath() + " to:"
									+ currentFile.getAbsolutePath());

							//restore state before this function execution
							for (String fileToRemove : installedFiles) {
								File file = new File(fileToRemove);
								file.delete();

							}

							File[] filesToInstall = tempFolder.listFiles();

							for (File fileToRestore : filesToInstall) {
								File currentFileToRename = new File(mBasemapsInstallationPath + fileToRestore.getName());
								fileToRestore.renameTo(currentFileToRename);
							}
							//add files that were removed from the mem
							for (String basemapToAdd : removedFiles) {

								BrinotorApplication.getAppConfig().getNavManager().navAddChart(basemapToAdd);
							}
							return false;
						}
					}

					//adding new basemaps to mem
					for (String basemapFile : installedFiles) {
						if (basemapFile.endsWith("nv2")) {
							File basemapFileToInstall = new File(basemapFile);
							BrinotorApplication.getAppConfig().getNavManager().navAddChart(
									basemapFileToInstall.getAbsolutePath());
						}

					}


					// Listeners hear about installation only when the last pending zip has been
					// installed.
					if(mBasemapInstalledCount==0){
						synchronized (listeners) {
							for (onDownloadBasemapListener basemapDownloadListener : listeners) {
								if(basemapDownloadListener!=null)
									basemapDownloadListener.basemapInstalled();
							}
						}
					}

					return true;
				}
			}
		} catch (Exception e) {
			// No rollback runs on this path, so files moved before the exception stay where they
			// are.
			Log.e(TAG, "Exception in basemap downloader"+e.toString(), e);
			return false;
		}finally{
			// Runs on every return path, including the early skip, so the mutex and busy flag are
			// always released.
			mNavBasemapDownloaderMutex.release();
			mModuleBusyFlag=false;
		}
		return false;
	}
	
	void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloaded, int total) {

		//listeners
		synchronized (listeners) {
			// Listeners run while the list lock is held, so a slow listener delays addListener and
			// removeListener on other threads.
			for (onDownloadBasemapListener basemapDownloadListener : listeners) {
				if(basemapDownloadListener!=null)
					basemapDownloadListener.basemapsModuleDidReceiveProgressUpdateWithReqID(reqID, downloaded,total);;
			}
		}

	}

	void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
		//call UI
		synchronized (listeners) {
			for (onDownloadBasemapListener basemapDownloadListener : listeners) {
				if(basemapDownloadListener!=null)
					basemapDownloadListener.basemapsModuleDidReceiveStatusUpdateWithReqID(reqID, status);
			}
		}

	}

	void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorCode) {


		//call UI
		synchronized (listeners) {
			for (onDownloadBasemapListener basemapDownloadListener : listeners) {
				if(basemapDownloadListener!=null)
					basemapDownloadListener.basemapsModuleDidReceiveErrorUpdateWithReqID(reqID, errorCode);
			}
		}
	}
	
	/**
	 * Strips the extension to find the key, e.g. "A1.zip" looks up "A1"; on a hit it fills outPath
	 * with the embedded folder plus the zip name and outDateTime with the stored date and returns
	 * true, otherwise it counts one more pending install.
	 */
	boolean basemapsModuleIsBasemapEmbedded(String zipFileName, StringRef outPath, StringRef outDateTime)
	{
		boolean ret=false;
		
		// A count driven below zero by install callbacks is clamped back to zero before counting
		// resumes.
		if(mBasemapInstalledCount<0)
		{
			mBasemapInstalledCount=0;
		}
		
		//is this basemap list to be embedded? 

		if(mEmbeddedBasemapPath!=null)
		{
			if(mEmbeddedDictionary != null)
			{
				String basemap= zipFileName.substring(0, zipFileName.lastIndexOf('.'));

				String date = mEmbeddedDictionary.get(basemap);


				if (date != null) { //embedded
					outDateTime.string = date;
					outPath.string = mEmbeddedBasemapPath+zipFileName;
					ret = true;
					Log.i(TAG, "basemapsModuleIsBasemapEmbedded " + zipFileName + " YES, with date " + date);
				}
				//not embedded
				else { 
					ret = false;
					Log.i(TAG, "basemapsModuleIsBasemapEmbedded " + zipFileName + " NO");

					mBasemapInstalledCount++;
				}
			}
			else
			{
				mBasemapInstalledCount++;
			}
		
		}
		else
		{
			mBasemapInstalledCount++;
		}
		
		return ret;
	}

	
	//SECTION: initialization

	public void addBasemaps(){
		// Embedded basemaps are the nv2 files already present in the installation basemap folder.
		mEmbeddedBasemapPath = ApplicationCommonPaths.basemap;
		File basemapFolderPath = new File(mEmbeddedBasemapPath);
		for (File basemapPath : basemapFolderPath.listFiles()) {
			String baseMap = basemapPath.getName();
			if(baseMap.endsWith("nv2")){
				// Drops the last four characters, e.g. "A1.nv2" becomes "A1", matching the key the
				// embedded check builds from "A1.zip".
				baseMap = baseMap.substring(0, baseMap.length() - 4);
				Log.i(TAG, "Found basemap: " + baseMap);
				addEmbeddedBasemapWithFileName(baseMap, EMBEDDED_BASEMAPS_DATE);
			}
		}
	}

	
	/**
	 * True only when a stored version exists and equals the current app version string exactly; a
	 * different or missing version yields false.
	 */
	public boolean areBasemapsInstalled(){
		boolean ret=false;
		String versionBM=getBasemapVersion();
		String currentVersion=BrinotorApplication.getSimpleAppVersion();
		
		if(versionBM==null)
		{
			ret=false;
		}
		else if(versionBM.equals(currentVersion))
		{
			ret=true;
		}

		return ret;
	}
}
