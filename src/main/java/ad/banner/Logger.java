/*
 * Writes to the Android log under one tag, filtered by a threshold read from Settings on every
 * call. Each level method compares the threshold with its own priority and passes the message,
 * optional throwable and format arguments to logMessage. logMessage prints the throwable's message
 * and stack trace before the formatted text. JsLogBridge gives JavaScript single-string versions
 * of these methods.
 */
package ad.banner;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Simple logging facility.
 * 
 */
public class Logger {

	public static final String	TAG				= "AdKit";

	public static final int		LEVEL_VERBOSE	= Log.VERBOSE;

	public static final int		LEVEL_DEBUG		= Log.DEBUG;

	public static final int		LEVEL_INFO		= Log.INFO;

	public static final int		LEVEL_WARN		= Log.WARN;

	public static final int		LEVEL_ERROR		= Log.ERROR;

	public static final int		LEVEL_ASSERT	= Log.ASSERT;

	/**
	 * Above every Android priority (ASSERT is 7), so with a threshold of 99 every level check
	 * fails and nothing is logged.
	 */
	public static final int		LEVEL_OFF		= 99;

	static final int			DEFAULT_LEVEL	= LEVEL_OFF;

	private static JsLogBridge	bridge;

	/**
	 * A missing or non-numeric setting keeps the default, so "abc" yields 99 and silences logging.
	 */
	private static int getLogLevel() {
		int logLevel = DEFAULT_LEVEL;
		try {
			if (Settings.get(Settings.Key.LOG_LEVEL) != null)
				logLevel = Integer.parseInt(Settings.get(Settings.Key.LOG_LEVEL));
		} catch (Exception e) {
		}
		return logLevel;
	}

	private static void logMessage(int logLevel, Throwable t, String msg, Object... args) {
		if (t != null) {
			if (t.getMessage() != null)
				Log.println(logLevel, TAG, t.getMessage());
			Log.println(logLevel, TAG, Log.getStackTraceString(t));
		}
		if (msg != null) {
			// Formatting runs only when arguments are given, so a bridge message containing '%' is
			// printed unchanged.
			if (args.length > 0) {
				try {
					msg = String.format(msg, args);
				} catch (Exception e) {
					// A pattern that does not fit its arguments is still logged, raw and at error
					// level, with the original level noted.
					msg = String.format("Error formatting log message (level=%d): %s", logLevel, msg);
					logLevel = LEVEL_ERROR;
				}
			}
			Log.println(logLevel, TAG, msg);
		}
	}

	public static void wtf(String msg, Throwable t, Object... args) {
		if (getLogLevel() <= Log.ASSERT) logMessage(Log.ASSERT, t, msg, args);
	}

	public static void wtf(String msg, Object... args) {
		if (getLogLevel() <= Log.ASSERT) logMessage(Log.ASSERT, null, msg, args);
	}

	/**
	 * True when level is at or above the threshold; with the setting "4" (INFO), LEVEL_WARN passes
	 * and LEVEL_DEBUG does not.
	 */
	public static boolean isLoggable(int level) {
		return level >= getLogLevel();
	}

	public static JsLogBridge getBridge() {
		if (bridge == null)
			bridge = new JsLogBridge();
		return new JsLogBridge();
	}

	public static void debug(String message, Throwable t, Object... args) {
		if (getLogLevel() <= Log.DEBUG) logMessage(Log.DEBUG, t, message, args);
	}

	public static void debug(String message, Object... args) {
		if (getLogLevel() <= Log.DEBUG) logMessage(Log.DEBUG, null, message, args);
	}

	public static void error(String message, Throwable t, Object... args) {
		if (getLogLevel() <= Log.ERROR) logMessage(Log.ERROR, t, message, args);
	}

	public static void info(String message, Object... args) {
		if (getLogLevel() <= Log.INFO) logMessage(Log.INFO, null, message, args);
	}

	public static void info(String message, Throwable t, Object... args) {
		if (getLogLevel() <= Log.INFO) logMessage(Log.INFO, t, message, args);
	}

	public static void verbose(String message, Object... args) {
		if (getLogLevel() <= Log.VERBOSE) logMessage(Log.VERBOSE, null, message, args);
	}

	public static void verbose(String message, Throwable t, Object... args) {
		if (getLogLevel() <= Log.VERBOSE) logMessage(Log.VERBOSE, t, message, args);
	}

	@JavascriptInterface
	public static void logError(String message, Object... args) {
		if (getLogLevel() <= Log.ERROR) {
			// Writes the current threshold as a separate error line before the message.
			logMessage(Log.ERROR, null, "Log level = " + getLogLevel(), args);
			logMessage(Log.ERROR, null, message, args);
		}
	}

	public static void warn(String message, Throwable t, Object... args) {
		if (getLogLevel() <= Log.WARN) logMessage(Log.WARN, t, message, args);
	}

	public static void warn(String message, Object... args) {
		if (getLogLevel() <= Log.WARN) logMessage(Log.WARN, null, message, args);
	}

	/**
	 * Each method passes one string with no arguments to the matching Logger level; e goes through
	 * logError, so it also logs the threshold line.
	 */
	static class JsLogBridge {
		private JsLogBridge() {
		}

		@JavascriptInterface
		public void a(String msg) {
			Logger.wtf(msg);
		}

		@JavascriptInterface
		public void d(String msg) {
			Logger.debug(msg);
		}

		@JavascriptInterface
		public void e(String msg) {
			Logger.logError(msg);
		}

		@JavascriptInterface
		public void i(String msg) {
			Logger.info(msg);
		}

		@JavascriptInterface
		public void v(String msg) {
			Logger.verbose(msg);
		}

		@JavascriptInterface
		public void w(String msg) {
			Logger.warn(msg);
		}
	}

}
