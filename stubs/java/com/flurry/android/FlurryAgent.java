package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the analytics SDK (not available): the members the app calls. It sends nothing and
 * keeps nothing: events, timed-event durations and errors are written to the log.
 */
public final class FlurryAgent {

	private static final String TAG = FlurryAgent.class.getSimpleName();
	private static final Map<String, Long> timedEvents = new HashMap<String, Long>();

	public static synchronized void onStartSession(Context context) {
		record("session start");
	}

	public static synchronized void onEndSession(Context context) {
		record("session end");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, false);
	}

	public static synchronized void logEvent(String eventId, boolean timed) {
		if (timed)
			timedEvents.put(eventId, SystemClock.elapsedRealtime());
		record(eventId);
	}

	/** Ends a timed event, recording its duration; an event not started is ignored. */
	public static synchronized void endTimedEvent(String eventId) {
		Long start = timedEvents.remove(eventId);
		if (start != null)
			record(eventId + " ended after " + (SystemClock.elapsedRealtime() - start) + " ms");
	}

	public static synchronized void onError(String errorId, String message, Throwable error) {
		record("error " + errorId + ": " + message);
	}

	private static void record(String entry) {
		Log.d(TAG, entry);
	}
}
