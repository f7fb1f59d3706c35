package CROSS.global;

import CROSS.log.LogInit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Date parsing for release dates written as "2018/04/17 00:00:00 CDT".
 */
public class FmtUtils {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * The date of a "yyyy/MM/dd HH:mm:ss z" string, null when it does not parse.
	 */
	public static Date dateParse(String s) {
		try {
			// A new SimpleDateFormat per call, since the class is not thread-safe; Locale.US keeps
			// zone names like CDT parseable.
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.US).parse(s);
		} catch (Throwable t) {
			LOGGER.error("", t);
			return null;
		}
	}
}
