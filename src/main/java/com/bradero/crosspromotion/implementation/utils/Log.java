/*
 * Static logging front end over android.util.Log. Level methods funnel into one filter that checks
 * a per-call switch and a shared static threshold, then format the message and print it under the
 * tag "CP/<thread name>". The exception helpers log at Error and add a stack trace only when Error
 * is enabled.
 */
package com.bradero.crosspromotion.implementation.utils;

public class Log {

	private static final String TAG = "CP";
	/**
	 * The threshold is shared by all callers, and levels declared after it in the enum are
	 * dropped, so under the Info default Debug output is silent.
	 */
	private static LogLevel logLevel = LogLevel.Info;

	public static void d(String message, Object... args) {
		d(true, message, args);
	}

	public static void d(boolean enabled, String message, Object... args) {
		log(enabled, LogLevel.Debug, message, args);
	}
	
	public static void e(String message, Object... args) {
		e(true, message, args);
	}

	public static void e(boolean enabled, String message, Object... args) {
		log(enabled, LogLevel.Error, message, args);
	}

	public static LogLevel getLogLevel() {
	  return Log.logLevel;
	}

	public static String getStackTrace() {
		try {
			// Returns the current thread's frames joined by newlines, with no trailing newline, or
			// null if reading them throws.
			final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			if (trace != null) {
				final StringBuilder builder = new StringBuilder();
				for (int i = 0; i < trace.length; i++) {
					builder.append(trace[i]);
					if (i < trace.length - 1) {
						builder.append("\n");
					}
				}
				return builder.toString();
			}
		} catch (Exception e) {
			/* Ignored; falls through to return null */
		}
		return null;
	}

	public static void i(String message, Object... args) {
		i(true, message, args);
	}

	public static void i(boolean enabled, String message, Object... args) {
		log(enabled, LogLevel.Info, message, args);
	}

	/**
	 * This raw printer skips the level filter; only the routing method and setLogLevel call it.
	 */
	private static void log(int priority, String message, Object... args) {
		final String output = StringUtils.tryFormatString(message, args);
		android.util.Log.println(priority, TAG + "/" + Thread.currentThread().getName(), output);
	}

	private static void log(boolean enabled, LogLevel logLevel, String message, Object... args) {
		if (enabled && shouldLogLevel(logLevel)) {
			if (message != null) {
				log(logLevel.getAndroidLogPriority(), message, args);
			} else {
				// A null message is printed as the literal text "null" instead of being formatted.
				log(logLevel.getAndroidLogPriority(), "null");
			}
		}
	}

	public static void logAssertion(String message, Object... args) {
		logCrit(message, args);
	}

	public static void logCrit(String message, Object... args) {
		log(true, LogLevel.Crit, message, args);
	}

	public static void logException(Throwable e) {
		if (e != null) {
			logException(e, "%s is thrown: %s", e.getClass().getName(), e.getMessage());
		} else {
			e("Exception is thrown");
		}
	}

	public static void logException(Throwable e, String message, Object... args) {
		e(message, args);
		if (shouldLogLevel(LogLevel.Error) && e != null) {
			e.printStackTrace();
		}
	}

	public static void setLogLevel(LogLevel logLevel) {
		Log.logLevel = logLevel;
		// The raw printer is used here, so the change is announced even when the new level is
		// None.
		Log.log(android.util.Log.INFO, "PlacePlay log level: %s", logLevel.toString());
	}

	private static boolean shouldLogLevel(LogLevel logLevel) {
		// This relies on the enum's declaration order (None=0, Crit=1, Error=2, Warn=3, Info=4,
		// Debug=5). At Warn, Error prints because 2 <= 3, while Info (4 > 3) does not, and None
		// silences every level.
		return logLevel.ordinal() <= Log.logLevel.ordinal();
	}

	public static void w(String message, Object... args) {
		w(true, message, args);
	}

	public static void w(boolean enabled, String message, Object... args) {
		log(enabled, LogLevel.Warn, message, args);
	}

	public enum LogLevel {
		None(-1),
		/**
		 * Crit has no Android priority of its own, so it shows as ERROR in logcat.
		 */
		Crit(android.util.Log.ERROR),
		Error(android.util.Log.ERROR),
		Warn(android.util.Log.WARN),
		Info(android.util.Log.INFO),
		Debug(android.util.Log.DEBUG);

		private int androidLogPriority;

		LogLevel(int priority) {
			this.androidLogPriority = priority;
		}

		public int getAndroidLogPriority() {
			return androidLogPriority;
		}
	}
}
