package com.sysara.framework.util;

/**
 * This class contains utility methods used for validating
 * input parameters, return values, etc.
 */
public class CheckUtil
{
	public static boolean ignoreAsserts = false;

	/**
	 * Throws only when condition is false; msg is appended after the fixed prefix, so it should
	 * make sense on its own.
	 */
	public static void checkArg(boolean condition, String msg)
	{
		if (!condition)
		{
			throw new IllegalArgumentException("Argument does not fulfill required condition! " + msg);
		}
	}

	public static void checkArg(boolean condition)
	{
		if (!condition)
		{
			throw new IllegalArgumentException("Argument does not fulfill required condition!");
		}
	}
}
