/*
 * Formats millisecond lap times for display.
 */
package com.solladex.go3;

public class Tools
{
	/**
	 * Formats a time in milliseconds as HH:MM:SS.mmm: 83456 gives "00:01:23.456". Long.MIN_VALUE (a
	 * lap not run) and Long.MAX_VALUE (no best lap yet) give "--:--:--.---".
	 */
	public static String millsecToHHMMSS(long ms)
	{
		if(ms == Long.MIN_VALUE || ms == Long.MAX_VALUE)
			return "--:--:--.---";
		// The sign is kept apart and the fields use the magnitude, so -1500 gives "-00:00:01.500".
		// Math.abs is safe here because Long.MIN_VALUE has already returned.
		String sign = (ms < 0) ? "-" : "";
		ms = Math.abs(ms);
		return String.format("%s%02d:%02d:%02d.%03d", sign, ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
