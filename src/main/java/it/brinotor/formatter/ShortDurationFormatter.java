package it.brinotor.formatter;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * A duration in short form, numbers in a big size and unit letters in a small one: "2h 15m", or
 * with days "1d 3h" (minutes are left out once there are days).
 */
public class ShortDurationFormatter {

	private final boolean useDays;
	private final boolean showMinutes;
	private final float bigSize;
	private final float smallSize;

	public ShortDurationFormatter(boolean useDays, boolean showMinutes, float bigSize, float smallSize) {
		this.useDays = useDays;
		this.showMinutes = showMinutes;
		this.bigSize = bigSize;
		this.smallSize = smallSize;
	}

	/** E.g. 8100 s gives "2h 15m", 97200 s "1d 3h", 30 s "0m" (without minutes "0h"). */
	public SpannableStringBuilder getFormattedShortTimeString(long seconds) {
		SpannableStringBuilder b = new SpannableStringBuilder();
		long days = useDays ? seconds / 86400 : 0, hours = (seconds - days * 86400) / 3600, minutes = seconds % 3600 / 60;
		if (days > 0)
			append(b, days, "d");
		if (hours > 0 || (days == 0 && !showMinutes))
			append(b, hours, "h");
		if (showMinutes && days == 0 && (minutes > 0 || hours == 0))
			append(b, minutes, "m");
		return b;
	}

	private void append(SpannableStringBuilder b, long value, String unit) {
		if (b.length() > 0)
			b.append(' ');
		int start = b.length();
		b.append(String.valueOf(value));
		b.setSpan(new AbsoluteSizeSpan((int) bigSize), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = b.length();
		b.append(unit);
		b.setSpan(new AbsoluteSizeSpan((int) smallSize), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
