/*
 * Sends SLF4J-style logging calls to Android's Log under one fixed tag, prefixing each line with
 * the caller's class, method and line. Every public level method goes through
 * prepareMessageAndLog. That method checks the enabled flag and threshold, formats placeholders
 * with SLF4J's MessageFormatter and dispatches to the matching Log call. The caller is found by
 * scanning a fresh stack trace for the first frame whose class matches the logger's name. The
 * threshold and enabled flag are plain mutable fields read on every call.
 */
package com.bellemex.internal.logging;

import android.util.Log;

import java.util.regex.Pattern;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

public class Logger extends MarkerIgnoringBase {

	/**
	 * Fallback frame when no stack frame matches; it renders as "[::0] " before the message.
	 */
	private static final StackTraceElement NOT_FOUND = new StackTraceElement("", "", "", 0);

	private static final String LOG_TAG = "BELLEMEX SDK";
	private static final String NO_MESSAGE = "";
	/**
	 * Built from the logger name, so a logger named after a class matches that class and its
	 * nested or anonymous classes.
	 */
	private final Pattern classNamePattern;

	private LogLevel currentLoggingLevel;
	private boolean loggingEnabled = true;

	/**
	 * Declared in severity order, and each constant holds the Android priority that isLevelEnabled
	 * compares numerically.
	 */
	private enum LogLevel {
		TRACE(Log.VERBOSE),
		DEBUG(Log.DEBUG),
		INFO(Log.INFO),
		WARN(Log.WARN),
		ERROR(Log.ERROR),
		WTF(Log.ASSERT);

		private final int androidLevel;

		LogLevel(final int androidLevel) {
			this.androidLevel = androidLevel;
		}

		public int androidLogLevel() {
			return androidLevel;
		}
	}

	public Logger(final String name) {
		// TRACE maps to Log.VERBOSE, the lowest priority, so a logger built this way emits every
		// level until setLogLevel or disable changes that.
		this(name, LogLevel.TRACE);
	}

	public Logger(final String name, final LogLevel logLevel) {
		// name is the protected field inherited from SLF4J's named logger base, and getName
		// returns it.
		this.name = name;
		// For name "com.x.Foo" this matches "com.x.Foo", "com.x.Foo$1" and "com.x.Foo$Inner". Dots
		// in the name are regex wildcards, so they also match any character.
		this.classNamePattern = Pattern.compile(name + "(\\$+.*)?");
		this.currentLoggingLevel = logLevel;
	}

	/**
	 * The throwaway exception only supplies the current stack, innermost frame first. The first
	 * frame from the named class wins, so logging from another class leaves NOT_FOUND.
	 */
	private StackTraceElement determineCaller() {
		StackTraceElement caller = NOT_FOUND;
		for (final StackTraceElement element : new IllegalStateException().getStackTrace()) {
			if (this.classNamePattern.matcher(element.getClassName()).matches()) {
				caller = element;
				break;
			}
		}
		return caller;
	}

	private String formattedMessage(final String format) {
		final StackTraceElement caller = determineCaller();
		return "[" + Logger.getClassNameOnly(caller.getClassName()) + ":" + caller.getMethodName() + ":" + caller.getLineNumber() + "] " + format;
	}

	/**
	 * "com.x.Foo$1" becomes "Foo$1". With no dot the -1 is mapped to 0 so the whole name is kept,
	 * and "" stays "".
	 */
	private static String getClassNameOnly(final String fullClassName) {
		int dotIndex = fullClassName.lastIndexOf('.');
		dotIndex = (dotIndex == -1) ? 0 : (dotIndex + 1);
		return fullClassName.substring(dotIndex);
	}

	private boolean isLevelEnabled(final LogLevel logLevel) {
		// Android priorities run VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6, ASSERT 7. With the
		// threshold at WARN, ERROR (6 >= 5) passes and DEBUG (3 < 5) is dropped.
		return this.loggingEnabled && logLevel.androidLogLevel() >= this.currentLoggingLevel.androidLogLevel();
	}

	private void logAndroidDebug(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.d(LOG_TAG, resultMessage, throwable);
		} else {
			Log.d(LOG_TAG, resultMessage);
		}
	}

	private void logAndroidError(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.e(LOG_TAG, resultMessage, throwable);
		} else {
			Log.e(LOG_TAG, resultMessage);
		}
	}

	private void logAndroidInfo(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.i(LOG_TAG, resultMessage, throwable);
		} else {
			Log.i(LOG_TAG, resultMessage);
		}
	}

	private void logAndroidVerbose(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.v(LOG_TAG, resultMessage, throwable);
		} else {
			Log.v(LOG_TAG, resultMessage);
		}
	}

	private void logAndroidWarning(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.w(LOG_TAG, resultMessage, throwable);
		} else {
			Log.w(LOG_TAG, resultMessage);
		}
	}

	private void logAndroidWtf(final String message, final Throwable throwable) {
		final String resultMessage = formattedMessage(message);
		if (throwable != null) {
			Log.wtf(LOG_TAG, resultMessage, throwable);
		} else {
			Log.wtf(LOG_TAG, resultMessage);
		}
	}

	/**
	 * The enabled check comes first, so a disabled level skips both formatting and the stack walk.
	 */
	private void prepareMessageAndLog(final LogLevel logLevel, final String messagePattern, final Object... arguments) {
		if (isLevelEnabled(logLevel)) {
			FormattingTuple ft;
			// With no arguments the pattern is used as is, so a literal "{}" in a plain message
			// survives and no throwable is attached.
			if (arguments.length > 0) {
				ft = MessageFormatter.arrayFormat(messagePattern, arguments);
			} else {
				ft = new FormattingTuple(messagePattern);
			}
			final String message = ft.getMessage();
			// MessageFormatter treats a trailing Throwable argument that no placeholder consumes
			// as the throwable. The Log call then prints its stack trace after the message.
			final Throwable throwable = ft.getThrowable();
			switch (logLevel) {
				case TRACE:
					logAndroidVerbose(message, throwable);
					break;
				case DEBUG:
					logAndroidDebug(message, throwable);
					break;
				case INFO:
					logAndroidInfo(message, throwable);
					break;
				case WARN:
					logAndroidWarning(message, throwable);
					break;
				case ERROR:
					logAndroidError(message, throwable);
					break;
				case WTF:
					logAndroidWtf(message, throwable);
					break;
			}
		}
	}

	@Override
	public void debug(final String format) {
		prepareMessageAndLog(LogLevel.DEBUG, format);
	}

	@Override
	public void debug(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.DEBUG, format, argument);
	}

	@Override
	public void debug(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.DEBUG, format, argArray);
	}

	/**
	 * The throwable goes in as the only format argument, and MessageFormatter pulls it back out as
	 * the throwable when the format has no placeholder for it. The same holds for the error, info,
	 * trace, warn and wtf overloads that take a Throwable.
	 */
	@Override
	public void debug(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.DEBUG, format, throwable);
	}

	@Override
	public void debug(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.DEBUG, format, argument1, argument2);
	}

	/**
	 * Overrides every threshold: isLevelEnabled returns false for all levels until enable is
	 * called.
	 */
	public void disable() {
		this.loggingEnabled = false;
	}

	public void enable() {
		this.loggingEnabled = true;
	}

	@Override
	public void error(final String format) {
		prepareMessageAndLog(LogLevel.ERROR, format);
	}

	@Override
	public void error(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.ERROR, format, argument);
	}

	@Override
	public void error(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.ERROR, format, argArray);
	}

	@Override
	public void error(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.ERROR, format, throwable);
	}

	@Override
	public void error(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.ERROR, format, argument1, argument2);
	}

	@Override
	public void info(final String format) {
		prepareMessageAndLog(LogLevel.INFO, format);
	}

	@Override
	public void info(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.INFO, format, argument);
	}

	@Override
	public void info(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.INFO, format, argArray);
	}

	@Override
	public void info(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.INFO, format, throwable);
	}

	@Override
	public void info(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.INFO, format, argument1, argument2);
	}

	@Override
	public boolean isDebugEnabled() {
		return isLevelEnabled(LogLevel.DEBUG);
	}

	@Override
	public boolean isErrorEnabled() {
		return isLevelEnabled(LogLevel.ERROR);
	}

	@Override
	public boolean isInfoEnabled() {
		return isLevelEnabled(LogLevel.INFO);
	}

	@Override
	public boolean isTraceEnabled() {
		return isLevelEnabled(LogLevel.TRACE);
	}

	@Override
	public boolean isWarnEnabled() {
		return isLevelEnabled(LogLevel.WARN);
	}

	public boolean isWtfEnabled() {
		return isLevelEnabled(LogLevel.WTF);
	}

	/**
	 * Takes effect on the next call, since isLevelEnabled reads this field each time.
	 */
	public void setLogLevel(final LogLevel level) {
		this.currentLoggingLevel = level;
	}

	@Override
	public void trace(final String format) {
		prepareMessageAndLog(LogLevel.TRACE, format);
	}

	@Override
	public void trace(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.TRACE, format, argument);
	}

	@Override
	public void trace(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.TRACE, format, argArray);
	}

	@Override
	public void trace(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.TRACE, format, throwable);
	}

	@Override
	public void trace(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.TRACE, format, argument1, argument2);
	}

	@Override
	public void warn(final String format) {
		prepareMessageAndLog(LogLevel.WARN, format);
	}

	@Override
	public void warn(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.WARN, format, argument);
	}

	@Override
	public void warn(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.WARN, format, argArray);
	}

	@Override
	public void warn(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.WARN, format, throwable);
	}

	@Override
	public void warn(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.WARN, format, argument1, argument2);
	}

	/**
	 * WTF is outside SLF4J's levels and maps to Log.ASSERT, the highest priority, so it passes any
	 * threshold while logging is enabled.
	 */
	public void wtf(final String format) {
		prepareMessageAndLog(LogLevel.WTF, format);
	}

	public void wtf(final String format, final Object argument) {
		prepareMessageAndLog(LogLevel.WTF, format, argument);
	}

	public void wtf(final String format, final Object... argArray) {
		prepareMessageAndLog(LogLevel.WTF, format, argArray);
	}

	public void wtf(final String format, final Throwable throwable) {
		prepareMessageAndLog(LogLevel.WTF, format, throwable);
	}

	public void wtf(final String format, final Object argument1, final Object argument2) {
		prepareMessageAndLog(LogLevel.WTF, format, argument1, argument2);
	}

}
