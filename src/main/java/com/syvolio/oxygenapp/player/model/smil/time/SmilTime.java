/*
 * Holds one static master time, which starts at class-load time until setMasterTime first runs.
 * The two parse helpers turn ISO strings into Joda local values that carry no time zone.
 */
package com.syvolio.oxygenapp.player.model.smil.time;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * The player's master clock, in milliseconds since the epoch. The stage sets it once per tick, so
 * every playlist item of that tick sees the same time.
 */
public class SmilTime
{
	private static long _masterTime = System.currentTimeMillis();

	public static void setMasterTime(long timeInMs)
	{
		_masterTime = timeInMs;
	}

	public static long getMasterTime()
	{
		return _masterTime;
	}

	/**
	 * Parses an ISO date-time as used by SMIL, e.g. "2016-09-19T00:00:00".
	 */
	public static LocalDateTime getLocalDateTimeFromString(String dateTime)
	{
		return LocalDateTime.parse(dateTime);
	}

	/**
	 * Parses an ISO time of day, e.g. "07:00:00".
	 */
	public static LocalTime getLocalTimeFromString(String time)
	{
		return LocalTime.parse(time);
	}
}
