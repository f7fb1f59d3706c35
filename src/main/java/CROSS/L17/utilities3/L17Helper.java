package CROSS.L17.utilities3;

import CROSS.L17.utilities.CROSS_L17_Updater;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

/**
 * The CROSS Library 1.7 Helper: loads the updater in this process and starts the elevated task
 * here. An ONLINE/OFFLINE word among the arguments is handed to the updater, which reads it even
 * when already loaded.
 */
public class L17Helper {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Hands the first "ONLINE" or "OFFLINE..." word of args (any case, passed on in upper case) to
	 * the updater, or loads the updater online when there is none. installing is only logged; both
	 * callers pass false as the last flag, which has no use here.
	 */
	public static void main(boolean installing, String[] args, boolean unused) {
		LOGGER.info("L17Helper--installing: {} args: {}", installing, Strings.aryToString(args, " "));
		String word = null;
		if (args != null) {
			for (String arg : args) {
				// A null argument is treated as an empty one.
				String upper = (arg == null ? "" : arg.toUpperCase());
				// The first match wins. An OFFLINE word with a suffix is passed on whole; for
				// example, "offline_x" becomes "OFFLINE_X".
				if (upper.equals("ONLINE") || upper.startsWith("OFFLINE")) {
					word = upper;
					break;
				}
			}
		}
		if (word != null) {
			CROSS_L17_Updater.main(new String[]{word});
		} else {
			CROSS_L17_Updater.loadIfNotLoaded(true);
		}
	}

	/** Starts the elevated task in this process. */
	public static void serviceInit() {
		LOGGER.debug("L17Helper.serviceInit--{}", Strings.shortStackTrace(10));
		// Called for its effect of starting the elevated task; the answer is not kept.
		Os.getElevator();
	}
}
