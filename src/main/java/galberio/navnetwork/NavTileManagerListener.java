/*
 * Callbacks from the engine's tile manager, reporting available updates, per-request status,
 * progress and errors, and tile installs.
 */
package galberio.navnetwork;

/** Events of the engine's tile manager. */
public interface NavTileManagerListener {

	void onUpdatesInfoReceived(long updatesNum, long numBytes);

	void onStatusUpdate(int requestID, int statusCode);

	void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes);

	void onInstallTilesUpdate(long installedTilesCount, int inStatus);

	void onErrorUpdate(int requestID, int[] errorCodes);
}
