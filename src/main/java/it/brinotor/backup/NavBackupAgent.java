/*
 * Backs up and restores a list of counters through the Android key/value backup service as one
 * entity under NAV_DATA_KEY. The current counter list comes from the BackedupCountersManager
 * singleton in onCreate. Both callbacks merge incoming counters with it through
 * getComparedBackupedCountersForBackup and write the merged list to the state descriptor, so the
 * next pass compares against what was last handled. Restore also rewrites the counter file on
 * external storage while holding sDataLock.
 */
package it.brinotor.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class NavBackupAgent extends BackupAgent {

	static final String NAV_DATA_KEY = "nav_data";
	/**
	 * Zero-length array used only as a monitor; onRestore holds it while rewriting the data file,
	 * and it is public so other classes can synchronize on the same object.
	 */
	public static final Object[] sDataLock = new Object[0];
	/**
	 * Computed once, at class load, from the external storage root.
	 */
	public static final String DATA_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/.conf" + "it.brinotor.singleAppMarineLakes".hashCode() + ".sys";

	File mDataFile;

	static final String TAG = NavBackupAgent.class.getSimpleName();

	private BackedupCountersManager bcManager;
	private Vector<BackedupCounter> mBackupedCounter;

	@Override
	public void onCreate() {
		mDataFile = new File(DATA_FILE_NAME);
		bcManager = BackedupCountersManager.getInstance();
		// The merges in both callbacks compare against this vector, which is fetched once per
		// agent instance.
		mBackupedCounter = bcManager.getBackupedCounters();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.i(TAG,"onBackup");

		Vector<BackedupCounter> fromOldStateCounters = new Vector<BackedupCounter>();
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);
		// oldState holds what the previous onBackup wrote to newState, so it is decoded with the
		// same format.
		fromOldStateCounters = bcManager.readDataFromDataInputStream(in);
		/** update stored counter with old state counter and current counter
		* to detect backup needed
		*/
		Vector<BackedupCounter> toBackupCounters = bcManager.getComparedBackupedCountersForBackup(mBackupedCounter, fromOldStateCounters);
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		DataOutputStream outWriter = new DataOutputStream(bufStream);
		bcManager.writeDataToDataOutputStream(outWriter, toBackupCounters);

		byte[] buffer = bufStream.toByteArray();
		int len = buffer.length;
		// The header must carry the exact byte count before writeEntityData, so the counters are
		// first serialized to memory to learn their length.
		data.writeEntityHeader(NAV_DATA_KEY, len);
		data.writeEntityData(buffer, len);

		FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		// Writing the same merged list to newState makes it the oldState of the next backup pass.
		bcManager.writeDataToDataOutputStream(out, toBackupCounters);
	}


	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Vector<BackedupCounter> toRestoreCounters = new Vector<BackedupCounter>();

		synchronized (sDataLock) {
			// Each entity must be either read or skipped before readNextHeader can move to the
			// next one.
			while (data.readNextHeader()) {
				String key = data.getKey();
				int dataSize = data.getDataSize();

				if (NAV_DATA_KEY.equals(key)) {
					byte[] dataBuf = new byte[dataSize];
					data.readEntityData(dataBuf, 0, dataSize);
					ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
					DataInputStream in = new DataInputStream(baStream);
					Vector<BackedupCounter> fromDataCounters = bcManager.readDataFromDataInputStream(in);
					/** update stored counter with restored counter and current counter
					* to detect restore needed
					*/
					toRestoreCounters = bcManager.getComparedBackupedCountersForBackup(mBackupedCounter, fromDataCounters);
					// update data
					RandomAccessFile file = new RandomAccessFile(mDataFile, "rw");
					// The file is truncated first so a shorter merged list leaves no stale bytes
					// from the old content.
					file.setLength(0);
					bcManager.writeDataToFileLocked(file, toRestoreCounters);
				} else {
					data.skipEntityData();
				}
			}
		}

		// If no nav_data entity was found, an empty list is written as the new state.
		FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		bcManager.writeDataToDataOutputStream(out, toRestoreCounters);
	}

}
