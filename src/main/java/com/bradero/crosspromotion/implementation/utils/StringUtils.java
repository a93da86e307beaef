package com.bradero.crosspromotion.implementation.utils;

public class StringUtils
{
	/**
	 * Formats with String.format when there are arguments. Without arguments, or when formatting
	 * fails, the format string is returned as it is.
	 */
	public static String tryFormatString(String format, Object... args)
	{
		if (format == null || args == null || args.length == 0)
		{
			return format;
		}

		try
		{
			return String.format(format, args);
		}
		catch (Exception e)
		{
			return format;
		}
	}
}
