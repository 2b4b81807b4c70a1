/*
 * Wraps a native tile download and install manager and keeps a Java-side Status that callers can
 * poll. Native events arrive through one proxy listener created here, which sets status back to
 * IDLE on certain status codes, finished installs and certain error codes, then forwards each
 * event to every registered listener while holding the lock on the listener list. Methods that
 * start work set DOWNLOADING, while the abort methods set IDLE before calling native code. The
 * constructor registers the proxy with init before anything else.
 */
package galberio.navnetwork;

import android.util.Log;

import it.brinotor.BrinotorApplication;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;
import galberio.navinterface.NavTile;

public class NavTileManager extends NativeObject {

    public enum Status {
        IDLE,                   // Not working.
        DOWNLOADING,    // Downloading tiles.
        INSTALLING,     // Installing tiles.
        UNINSTALLING    // Uninstalling tiles.
    }

    public enum Download_Manager_Install_Status {
        DM_RUNNING,
        DM_FINISHED,
        DM_FINISHED_WITH_PENDING,
        DM_UNKNOWN;

        /**
         * Maps native codes 0, 1 and 2 to running, finished and finished with pending; any other
         * value, e.g. -1 or 3, becomes DM_UNKNOWN instead of throwing.
         */
        public static Download_Manager_Install_Status fromInteger(int inStatus){
            Download_Manager_Install_Status status;
            switch(inStatus){
                case 0:
                    status = Download_Manager_Install_Status.DM_RUNNING;
                    break;
                case 1:
                    status = Download_Manager_Install_Status.DM_FINISHED;
                    break;
                case 2:
                    status = Download_Manager_Install_Status.DM_FINISHED_WITH_PENDING;
                    break;
                default:
                    status = Download_Manager_Install_Status.DM_UNKNOWN;
                    break;
            }
            return status;
        }
    }
    
    public enum CheckingFor {
    	NV2,
    	UGD
    }

    public enum userType {
    	BASIC_USER,
    	PREMIUM_USER
    }

    /**
     * Written by listener callbacks and request methods and read by getStatus; volatile makes each
     * write visible to readers on other threads.
     */
    private volatile Status status;

    /**
     * Passed to the native coverage call and returned unchanged, so every caller of coverage
     * receives this same vector object.
     */
    private Vector<NavGeoRect> coverage;

    private native void init(NavTileManagerListener listener, NavContext context, int width, int height);

    @Override
    protected native void free();

    private native int checkUpdates(NavGeoPoint center, int preference);
    private native int configure(String application_name,
            String application_version, String language, String destination_path,
            String[] jtoken,
            int[] productGroups,
            int userMode,
            boolean bUseBundleRegions,
            String embeddedFilePath);
    private native int requestAreaTiles(String type,
                                        NavGeoPoint lowerLeft,
                                        NavGeoPoint upperRight,
                                        boolean onlyMissing,
                                        boolean enqueueIfLoading,
                                        boolean stopAfterFirstTile);
    private native void nativeAbortRequest(int requestId);
    private native void nativeAbortAllRequests();

    private native void coverage(String type, NavGeoPoint bottomLeft, NavGeoPoint upperRight, Vector<NavGeoRect> result);

    private native void setUserMode(int mode);

    private List<NavTileManagerListener> listeners;
    
    private userType mUserType;

    /**
     * Each callback updates status first and only then forwards, so listeners already see the new
     * status when they are notified.
     */
    private final NavTileManagerListener proxyListener = new NavTileManagerListener() {

        @Override
        public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
            synchronized (listeners) {
                for (NavTileManagerListener l : listeners) {
                    l.onUpdatesInfoReceived(updatesNum, numBytes);
                }
            }
        }

        @Override
        public void onStatusUpdate(int requestID, int statusCode) {
            // Codes 2, 3, 5, 7 and 8 return the manager to IDLE; every other code leaves status as
            // it is.
            switch (statusCode) {
                case 2:
                case 3:
                case 5:
                case 7:
                case 8:
                    status = Status.IDLE;
                    break;
                default:
                    break;
            }
            synchronized (listeners) {
                for (NavTileManagerListener l : listeners) {
                    l.onStatusUpdate(requestID, statusCode);
                }
            }
        }

        @Override
        public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
            synchronized (listeners) {
                for (NavTileManagerListener l : listeners) {
                    l.onProgressUpdate(requestID, downloadedBytes, totalBytes);
                }
            }
        }

        @Override
        public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
            Download_Manager_Install_Status javaInStatus = Download_Manager_Install_Status.fromInteger(inStatus);
            // Only DM_FINISHED resets to IDLE; DM_FINISHED_WITH_PENDING and the others keep the
            // current status.
            switch (javaInStatus) {
                case DM_FINISHED:
                    status = Status.IDLE;
                    break;
                default:
                    break;
            }
            synchronized (listeners) {
                for (NavTileManagerListener l : listeners) {
                    l.onInstallTilesUpdate(installedTilesCount,inStatus);
                }
            }
        }

        @Override
        public void onErrorUpdate(int requestID, int[] errorCodes) {
            synchronized (listeners) {
                // A 17 or 18 anywhere in the array resets status to IDLE; other codes leave it
                // unchanged.
                for (int errorCode : errorCodes) {
                    if (errorCode == 17 || errorCode == 18) {
                        status = Status.IDLE;
                    }
                }
                for (NavTileManagerListener l : listeners) {
                    l.onErrorUpdate(requestID, errorCodes);
                }
            }
            // Runs after the lock is released, on every error callback whatever the codes.
            BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        }
    };

    public NavTileManager(NavContext context, int width, int height) {
        init(proxyListener, context, width, height);
        status = Status.IDLE;
        coverage = new Vector<NavGeoRect>(100);
        listeners = new LinkedList<NavTileManagerListener>();
    }

    public Status getStatus() {
        return this.status;
    }

    private boolean isConfigured = false;
    public boolean isConfigured() {
    	return isConfigured;
    }
    
    public boolean addListener(NavTileManagerListener listener) {
        synchronized (listeners) {
            // A listener already present by equals is rejected with false, so each registered
            // listener receives each event once.
            if (!listeners.contains(listener)) {
                return listeners.add(listener);
            }
            return false;
        }
    }
    
    public boolean removeListener(NavTileManagerListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }
    
    private int requestID;
	/**
	 * The parameter inUser does not update the field mUserType. Any value other than
	 * BASIC_USER, including null, maps to mode 1.
	 */
	public Integer Configure(String appName,
			String appVersion, String phoneLanguage, String destPath,
			String[] jToken,
			int[] productGroups,
			userType inUser, 
			boolean bUseBundleRegions,
			String embeddedFilePath) {
		// Uses the same numbering as setUserMode in setUserType: 0 for basic, 1 otherwise.
		int userMode = 0;
		if (inUser == userType.BASIC_USER)
            userMode = 0;
		else
			userMode = 1;

		return configure(appName, appVersion,
				phoneLanguage, destPath, 
				jToken, 
				productGroups,
				userMode,
				bUseBundleRegions, embeddedFilePath);
	}
	
	public int requestAreaTiles(NavTile.TilesType type,
            NavGeoPoint lowerLeft,
            NavGeoPoint upperRight,
            boolean onlyMissing) {
		Log.i("NavTilesManager", "requestAreaTiles llx: " + lowerLeft.getX() + " lly: " + lowerLeft.getY() + " urx: " + upperRight.getX() + " ury: " + upperRight.getY());
		// Always passes enqueueIfLoading and stopAfterFirstTile as true; only a result of 12 is
		// taken as a started download and sets DOWNLOADING.
		int err = requestAreaTiles(type.toString(), lowerLeft, upperRight, onlyMissing, true, true);
		if (err == 12)
			status = Status.DOWNLOADING;
		return err;
	}
	
	public void abortRequest(int requestId) {
		// Status becomes IDLE before the native abort runs, so getStatus already reports IDLE
		// while the abort is under way.
		status = Status.IDLE;
		nativeAbortRequest(requestId);
	}
	
	public void abortAllRequests() {
		status = Status.IDLE;
		nativeAbortAllRequests();
	}
	
	public void checkForUpdate(NavGeoPoint inCenterView,
			CheckingFor inPreference) {
		// NV2 sends preference 0 and UGD sends 1; the returned id is kept for showRequestID.
		if (inPreference == CheckingFor.NV2)
			requestID = checkUpdates(inCenterView, 0);
		else
			requestID = checkUpdates(inCenterView, 1);
			
	}
	
	public void setUserType(userType inUser) {
		this.mUserType = inUser;
		if (inUser == userType.BASIC_USER)
			setUserMode(0);
		if (inUser == userType.PREMIUM_USER)
			setUserMode(1);
	}
	
	public int showRequestID() {
		return requestID;
	}
	
	public userType getUserType() {
		return mUserType;
	}
	
	/** Request update of required tiles.
	 * @param downloadFlag If <b>true</b>, updates are downloaded as well as queried.
	 * @return A non-negative value when the update has started.
	 */
        public int update(boolean downloadFlag)
        {
            int reqId = nUpdate(downloadFlag);
            // Any non-negative id, including 0, counts as started.
            if (reqId >= 0)
                status = Status.DOWNLOADING;
    
            return reqId;
        }
	
        private native int nUpdate(boolean downloadFlag);
        
	public native void suspend();
	
	public native void resume();
	
	public native boolean loadTiles(NavGeoPoint southWest, NavGeoPoint northEast, boolean forcePanoramic);

	public boolean loadTiles(NavGeoPoint southWest, NavGeoPoint northEast) {
        boolean bResult = false;

        // When the basemap downloader is busy nothing is loaded and false is returned; otherwise
        // its mutex is held while tiles load.
        if(!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy())
        {
            try
            {
                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
                bResult = false;
                // This overload always asks for panoramic loading.
                bResult = loadTiles(southWest, northEast, true);

            }
            catch (InterruptedException e)
            {

            }
            finally
            {
                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
            }
        }
        return bResult;
	}

	private native boolean uninstallTiles(String type, NavGeoPoint southWest, NavGeoPoint northEast);

	public boolean uninstallTiles(NavTile.TilesType type, NavGeoPoint southWest, NavGeoPoint northEast) {
		boolean result = uninstallTiles(type.toString(), southWest, northEast);
		// Flushes the coverage database for BOTH tile types whatever type was uninstalled.
		NavTile.flushCoverageDB(NavTile.TilesType.BOTH);
		return result;
	}

    private native boolean unloadTiles(String type);

	public boolean unloadAllTiles(NavTile.TilesType type) {
		return unloadTiles(type.toString());
	}

    public native void shutdown();

	public Vector<NavGeoRect> coverage(NavTile.TilesType type, NavGeoPoint southWest, NavGeoPoint northEast) {
		// Returns the shared field itself, so keep a copy if the result must survive the next
		// call.
		coverage(type.toString(), southWest, northEast, coverage);
		return coverage;
	}
}
