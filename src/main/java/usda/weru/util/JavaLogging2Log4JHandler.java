/*
 * Bridges java.util.logging into log4j. install() swaps every handler on the root logger for one
 * instance of this class. publish() then passes each record to the log4j logger of the record's
 * name, mapping its level by threshold. Records are passed on as they arrive, so flush and close
 * are left empty.
 */
package usda.weru.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/** Hands java.util.logging records to the log4j logger of the same name. */
public class JavaLogging2Log4JHandler extends Handler {

	/**
	 * Guards install so that a second call neither stacks a second bridge nor removes the first
	 * one.
	 */
	private static boolean c_installed = false;

	/** Puts this handler on the java.util.logging root logger in place of its handlers, once. */
	public static synchronized void install() {
		if (c_installed) {
			return;
		}
		java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new JavaLogging2Log4JHandler());
		c_installed = true;
	}

	@Override
	public void publish(LogRecord record) {
		String name = record.getLoggerName();
		// A record with no logger name goes to the log4j root logger.
		Logger logger = name != null ? Logger.getLogger(name) : Logger.getRootLogger();
		logger.log(toPriority(record.getLevel()), record.getMessage(), record.getThrown());
	}

	/**
	 * Maps by thresholds, so levels in between fall into a band. For example, 850 (between INFO at
	 * 800 and WARNING at 900) becomes INFO, CONFIG (700) becomes DEBUG, and FINER or lower becomes
	 * TRACE.
	 */
	private static Priority toPriority(Level level) {
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return org.apache.log4j.Level.ERROR;
		} else if (value >= Level.WARNING.intValue()) {
			return org.apache.log4j.Level.WARN;
		} else if (value >= Level.INFO.intValue()) {
			return org.apache.log4j.Level.INFO;
		} else if (value >= Level.FINE.intValue()) {
			return org.apache.log4j.Level.DEBUG;
		}
		return org.apache.log4j.Level.TRACE;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
