package CROSS.log;

import CROSS.os.filesystem.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands each class its log4j logger. Before log4j reads log4j2.xml, the log file's place is set in
 * the system property CROSS.logFile: C:\opt\db\CROSSAllLog.txt, placed on this machine by
 * File.Drives.
 */
public class LogInit {
	static {
		// Runs before any logger of this class is made, so log4j2.xml finds CROSS.logFile already
		// set.
		System.setProperty("CROSS.logFile", File.Drives.map("C:\\opt\\db\\CROSSAllLog.txt"));
	}

	/**
	 * The logger named after the class that calls this method.
	 */
	public static Logger getLogger() {
		// getCallerClass throws unless the walker retains class references.
		return LogManager.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
