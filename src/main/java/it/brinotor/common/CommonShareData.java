package it.brinotor.common;

import android.graphics.Point;

/** State shared by the app's screens for the application's lifetime (held by BrinotorApplication). */
public class CommonShareData {

	public DistanceDataForRestore mDistanceData = new DistanceDataForRestore();

	/** The distance tool on the map: its two pins, which one shows the balloon, and whether it is on. */
	public static class DistanceDataForRestore {
		public Point mDistancePin1;
		public Point mDistancePin2;
		public int mBalloonPin;
		public boolean mVisible;

		public void storeDistanceButtonState(boolean visible) {
			mVisible = visible;
		}

		/** Keeps copies, so later moves of the pins do not change what is stored. */
		public void storePinsPosition(Point pin1, Point pin2) {
			mDistancePin1 = pin1 == null ? null : new Point(pin1);
			mDistancePin2 = pin2 == null ? null : new Point(pin2);
		}

		public void storeWhichPinHasBalloon(int pinIndex) {
			mBalloonPin = pinIndex;
		}
	}
}
