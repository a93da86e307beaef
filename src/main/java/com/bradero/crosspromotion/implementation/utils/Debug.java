package com.bradero.crosspromotion.implementation.utils;

/**
 * Assertions log a critical message with the stack trace and never throw, so the code after a
 * failed assertion still runs.
 */
public class Debug
{
	public static void assertion(boolean condition)
	{
		assertion(condition, "Assertion failed");
	}

	public static void assertion(boolean condition, String message, Object... args)
	{
		if (!condition)
		{
			Log.logAssertion(message, args);
			Log.logCrit("%s", Log.getStackTrace());
		}
	}

	public static void assertNotNull(Object object, String name)
	{
		assertion(object != null, "'%s' is null", name);
	}

	public static void assertNull(Object object, String name)
	{
		assertion(object == null, "'%s' is not null", name);
	}
}
