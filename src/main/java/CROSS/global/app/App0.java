package CROSS.global.app;

import CROSS.global.Os;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsmooth.Native;

import org.apache.logging.log4j.Logger;

/**
 * The running CROSS Library application: one per process, registered by its constructor. Holds
 * this instance's ID, the exe it was launched from, and the shutdown handling. Other instances are
 * ended by writing their spared IDs to C:\CROSSUPD\terminate.txt; each instance's watcher exits
 * when that file is written and does not name it.
 */
public class App0 {
	static final Logger LOGGER = LogInit.getLogger();
	public enum runmode { RUNNING, INSTALLING }

	private static final String TERMINATE_TXT = "C:\\CROSSUPD\\terminate.txt";
	/**
	 * The PID plus a random hex part, in angle brackets, so that one ID is never found inside
	 * another when terminate.txt is searched.
	 */
	private static final String myInstanceID = "<" + ProcessHandle.current().pid() + "-"
			+ Integer.toHexString(new SecureRandom().nextInt()) + ">";
	private static volatile App0 app;
	private static volatile runmode mode = runmode.RUNNING;
	private static volatile boolean shutdownDetectorDisabled;

	public App0() {
		// The last instance made replaces any earlier one.
		app = this;
	}

	public static synchronized App0 getApp() {
		if (app == null) {
			// The AppClient constructor stores itself in app through this class's constructor.
			new AppClient();
		}
		return app;
	}

	public static boolean app_initialized() {
		return app != null;
	}

	public void exit(int status) {
		LOGGER.info("exit({})--{}", status, Strings.shortStackTrace(10));
		Threading.setShuttingDown();
		System.exit(status);
	}

	/**
	 * Exits as {@link #exit(int)} does; main passes true once the install has succeeded.
	 */
	public void exit(int status, boolean installed) {
		exit(status);
	}

	public boolean isDebuggingEnabled() {
		return Boolean.getBoolean("debug");
	}

	/**
	 * Runs the caller when the JVM shuts down. When asked (and not disabled), a watcher exits this
	 * app once terminate.txt is written after the watcher started without holding this instance's
	 * ID.
	 */
	public void initShutdownDetection(boolean watchTerminateTxt, SignalHandledCaller caller, boolean installing) {
		// The hook is added on every call, even when watching is off.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> caller.run(), "CROSS shutdown"));
		if (!watchTerminateTxt || shutdownDetectorDisabled) {
			return;
		}
		// Only writes after this moment count, so a terminate.txt left from an earlier run does
		// not end this app.
		final long started = System.currentTimeMillis();
		Threading.getExecutor().execute(() -> {
			// Checks once a second and stops once shutdown begins.
			while (!Threading.mesleep(1000, false, true)) {
				File f = new File(TERMINATE_TXT);
				// The instance exits unless its ID appears in the file, so a writer must list
				// every instance that is to be spared.
				if (File.lastModified(f) > started && !File.readEntireFileNoNull(f).contains(myInstanceID)) {
					LOGGER.info("terminate.txt does not spare {}: exiting", myInstanceID);
					exit(0);
					return;
				}
			}
		});
	}

	public static void disableShutdownDetector() {
		shutdownDetectorDisabled = true;
	}

	public static String getMyInstanceID() {
		return myInstanceID;
	}

	/**
	 * Every other instance whose ID is not in sparedIDs exits.
	 */
	public static void terminateCROSSLibraryInstances(String sparedIDs) {
		LOGGER.info("Terminating CROSS Library instances, sparing {}", sparedIDs);
		File f = new File(TERMINATE_TXT);
		File.safeMakeDirs(f.getParentFile());
		File.writeToFile("terminate", f, sparedIDs);
	}

	public static void terminateCROSSLibraryInstancesExcludingMyElevator(String sparedIDs) {
		// The IDs are joined with no separator; the angle brackets around each ID keep them apart
		// for contains().
		terminateCROSSLibraryInstances(Os.getElevator().getInstanceID() + sparedIDs);
	}

	public static String getProperty(String name) {
		return System.getProperty(name);
	}

	/**
	 * The launching exe (folder and file name set by the exe wrapper), "" without them.
	 */
	public static String getMyExePathAndFileName() {
		String path = System.getProperty("exePath", ""), name = System.getProperty("exeName", "");
		if (path.isEmpty() || name.isEmpty()) {
			return "";
		}
		// Adds a backslash between folder and name only when the folder does not end in one.
		return path.endsWith("\\") ? path + name : path + "\\" + name;
	}

	public static String getMyExePathAndFileNameEXPANDED() {
		// Each %NAME% is replaced by its environment value, and an unset name stays as written.
		Matcher m = Pattern.compile("%([^%]+)%").matcher(getMyExePathAndFileName());
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = System.getenv(m.group(1));
			// quoteReplacement keeps '$' and '\' in paths from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(sb).toString();
	}

	public static boolean inRunningLocation() {
		// Compared after expansion, ignoring case.
		return getMyExePathAndFileNameEXPANDED().equalsIgnoreCase("C:\\CROSSUPD\\CROSSLibrary.exe");
	}

	public static boolean isJsmoothNativeAvailable() {
		return Native.isAvailable();
	}

	public static void setMode(runmode m) {
		LOGGER.debug("mode {} -> {}", mode, m);
		mode = m;
	}
}
