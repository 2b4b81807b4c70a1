package it.brinotor.backup;

import android.app.backup.BackupManager;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Vector;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * Keeps the trial counters in NavBackupAgent.DATA_FILE_NAME, which the backup agent saves and
 * restores. The navigation module trial (feature 2) counts routes; the other trials count days
 * from their start.
 */
public class BackedupCountersManager {

	private static final String TAG = BackedupCountersManager.class.getSimpleName();

	public static int MAX_TRIAL_UNITS = 7;

	private static final int ROUTES_TRIAL = 2;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static BackedupCountersManager mInstance;

	private final Context mContext;
	private final Vector<BackedupCounter> mCounters;

	private BackedupCountersManager(Context context) {
		mContext = context;
		mCounters = readDataFile();
	}

	public static synchronized void initialize(Context context) {
		mInstance = new BackedupCountersManager(context);
	}

	public static synchronized BackedupCountersManager getInstance() {
		if (mInstance == null)
			mInstance = new BackedupCountersManager(null);
		return mInstance;
	}

	public Vector<BackedupCounter> getBackupedCounters() {
		return mCounters;
	}

	public synchronized BackedupCounter getBackedupTrialCounter(int trialType) {
		for (BackedupCounter c : mCounters)
			if (c.mTrialType == trialType)
				return c;
		return null;
	}

	public boolean isTrialStartedForFeature(int trialType) {
		return getBackedupTrialCounter(trialType) != null;
	}

	public boolean isTrialActiveForFeature(int trialType) {
		BackedupCounter c = getBackedupTrialCounter(trialType);
		return c != null && c.mEnabled && c.mCounter < MAX_TRIAL_UNITS;
	}

	public boolean isTrialActiveForProduct(InAppBillingProduct product, int trialType) {
		return isTrialActiveForFeature(trialType) && product.getmStore_ID().equals(getBackedupTrialCounter(trialType).mProductStoreID);
	}

	/**
	 * Stores a counter, replacing the one of the same feature, writes the data file and tells the
	 * backup manager that the data changed.
	 */
	public synchronized void backupTrialCounter(int trialType, long time, long start, boolean enabled, int counter, String productStoreID) {
		BackedupCounter old = getBackedupTrialCounter(trialType);
		if (old != null)
			mCounters.remove(old);
		mCounters.add(new BackedupCounter(trialType, time, start, enabled, counter, productStoreID));
		saveDataFile();
	}

	/**
	 * A nav plus trial is stored with start 0; its days start counting at the first session after.
	 */
	public synchronized void checkForTrialSession() {
		BackedupCounter c = getBackedupTrialCounter(1);
		long now = System.currentTimeMillis();
		if (c != null && c.mStart == 0)
			backupTrialCounter(1, now, now, c.mEnabled, c.mCounter, c.mProductStoreID);
		checkTrialRemainingDays(now);
	}

	/**
	 * Sets the used units of the day-counted trials to the days passed since their start. Units
	 * never go down, so a counter set past the limit stays there.
	 */
	public synchronized void checkTrialRemainingDays(long now) {
		for (BackedupCounter c : new Vector<BackedupCounter>(mCounters)) {
			if (c.mTrialType == ROUTES_TRIAL || c.mStart <= 0)
				continue;
			int days = (int) ((now - c.mStart) / DAY);
			if (days > c.mCounter)
				backupTrialCounter(c.mTrialType, now, c.mStart, c.mEnabled, days, c.mProductStoreID);
		}
	}

	/**
	 * Merges two sets by feature, keeping for each the counter with more units used (the newer one
	 * on a tie), so neither a backup nor a restore gives a trial back.
	 */
	public Vector<BackedupCounter> getComparedBackupedCountersForBackup(Vector<BackedupCounter> current, Vector<BackedupCounter> other) {
		Vector<BackedupCounter> result = new Vector<BackedupCounter>(current);
		for (BackedupCounter o : other) {
			BackedupCounter mine = null;
			for (BackedupCounter c : result)
				if (c.mTrialType == o.mTrialType)
					mine = c;
			if (mine == null) {
				result.add(o);
			} else if (o.mCounter > mine.mCounter || (o.mCounter == mine.mCounter && o.mTime > mine.mTime)) {
				result.set(result.indexOf(mine), o);
			}
		}
		return result;
	}

	public Vector<BackedupCounter> readDataFromDataInputStream(DataInputStream in) throws IOException {
		Vector<BackedupCounter> counters = new Vector<BackedupCounter>();
		int count;
		try {
			count = in.readInt();
		} catch (EOFException e) {
			return counters;
		}
		for (int i = 0; i < count; i++)
			counters.add(new BackedupCounter(in.readInt(), in.readLong(), in.readLong(), in.readBoolean(), in.readInt(), in.readUTF()));
		return counters;
	}

	public void writeDataToDataOutputStream(DataOutputStream out, Vector<BackedupCounter> counters) throws IOException {
		out.writeInt(counters.size());
		for (BackedupCounter c : counters) {
			out.writeInt(c.mTrialType);
			out.writeLong(c.mTime);
			out.writeLong(c.mStart);
			out.writeBoolean(c.mEnabled);
			out.writeInt(c.mCounter);
			out.writeUTF(c.mProductStoreID);
		}
		out.flush();
	}

	public void writeDataToFileLocked(RandomAccessFile file, Vector<BackedupCounter> counters) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		writeDataToDataOutputStream(new DataOutputStream(buf), counters);
		FileLock lock = file.getChannel().lock();
		try {
			file.seek(0);
			file.write(buf.toByteArray());
			file.setLength(buf.size());
		} finally {
			lock.release();
			file.close();
		}
	}

	private Vector<BackedupCounter> readDataFile() {
		File f = new File(NavBackupAgent.DATA_FILE_NAME);
		if (f.exists()) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				return readDataFromDataInputStream(in);
			} catch (IOException e) {
				Log.e(TAG, "Cannot read " + f, e);
			}
		}
		return new Vector<BackedupCounter>();
	}

	private void saveDataFile() {
		File f = new File(NavBackupAgent.DATA_FILE_NAME);
		f.getParentFile().mkdirs();
		try {
			synchronized (NavBackupAgent.sDataLock) {
				writeDataToFileLocked(new RandomAccessFile(f, "rw"), mCounters);
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + f, e);
		}
		if (mContext != null)
			new BackupManager(mContext).dataChanged();
	}
}
