package it.brinotor.backup;

/**
 * One trial counter: the feature it counts (0 map options, 1 nav plus, 2 navigation module), when
 * it was last written, when the trial started, whether it is enabled, the units used and the store
 * ID of the product on trial.
 */
public class BackedupCounter {

	int mTrialType;
	long mTime;
	long mStart;
	boolean mEnabled;
	int mCounter;
	String mProductStoreID;

	BackedupCounter(int trialType, long time, long start, boolean enabled, int counter, String productStoreID) {
		mTrialType = trialType;
		mTime = time;
		mStart = start;
		mEnabled = enabled;
		mCounter = counter;
		mProductStoreID = productStoreID == null ? "" : productStoreID;
	}

	public int getmTrialType() {
		return mTrialType;
	}

	public long getmStart() {
		return mStart;
	}

	public boolean ismEnabled() {
		return mEnabled;
	}

	public int getmCounter() {
		return mCounter;
	}

	public String getmProductStoreID() {
		return mProductStoreID;
	}
}
