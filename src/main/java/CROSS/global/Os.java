package CROSS.global;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.local.interf.ICROSSElevatedTask;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import com.solrovio.crosselevatedtaskm.CROSSElevated;

import java.awt.Font;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.apache.logging.log4j.Logger;

/**
 * The operating system as CROSS Library sees it: which Windows it is, its environment, and the
 * running of programs and Windows commands, elevated through this process's elevated task or not.
 * A .cmd or .bat program is run through the command interpreter; anything else is started as it
 * is.
 */
public class Os {
	static final Logger LOGGER = LogInit.getLogger();
	/**
	 * Random for each run; the elevated task's exec is handed it, and passwordMatch compares
	 * against it.
	 */
	private static final String password = UUID.randomUUID().toString();
	private static ICROSSElevatedTask elevator;
	/**
	 * Null until isWine first asks, then cached.
	 */
	private static Boolean wine;

	/**
	 * os.version as major * 100 + minor (Windows 2000 is 500, XP 501, Vista 600), 0 when unknown.
	 */
	private static int version() {
		// E.g. "6.1" gives 601 and "10.0.19041" gives 1000. An empty or non-numeric major part
		// gives 0.
		String[] parts = System.getProperty("os.version", "").split("\\.");
		try {
			return Integer.parseInt(parts[0]) * 100 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isWindows2000() {
		return isWindows() && version() == 500;
	}

	public static boolean isWindowsXP() {
		return isWindows() && version() == 501;
	}

	public static boolean isVista_orBetter() {
		return isWindows() && version() >= 600;
	}

	public static boolean is2008Server_orBetter() {
		// Needs os.name to name Server, because version 600 and up alone covers desktop editions
		// too.
		return isVista_orBetter() && System.getProperty("os.name", "").contains("Server");
	}

	/**
	 * A Windows JVM under Wine: the HKCU\Software\Wine key answers REG QUERY. Asked once.
	 */
	public static synchronized boolean isWine() {
		if (wine == null) {
			// REG exits 0 only when the key is found. A start failure or a timeout gives -1, and
			// so false.
			wine = isWindows() && resultOf(runtimeExecAndWait(
					Strings.wrapWithComspecCall(new String[] {"REG", "QUERY", "HKCU\\Software\\Wine"}, true, true), 15000)) == 0;
		}
		return wine;
	}

	public static boolean isUbuntu() {
		try {
			// Any read failure, a missing file included, counts as not Ubuntu.
			return new String(Files.readAllBytes(Paths.get("/etc/os-release"))).contains("Ubuntu");
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isInvalidOS() {
		// An unparsable version (0) counts as invalid too.
		return !isWindows() || version() < 500;
	}

	public static String invalidOSreason() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " is not Windows 2000 or later";
	}

	public static String getComSpec() {
		return getSystemEnvVar("COMSPEC", "C:\\Windows\\system32\\cmd.exe");
	}

	public static String getWinDir() {
		return getSystemEnvVar("windir", "C:\\Windows");
	}

	public static String getSystemEnvVar(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return "";
		}
	}

	public static Font getUsableFont(Font f) {
		return f != null ? f : UIManager.getFont("Label.font");
	}

	private static Process start(String[] cmd) throws IOException {
		// The extension test ignores case, so "SETUP.CMD" also goes through the command
		// interpreter, which batch files need to run.
		String program = cmd[0].toLowerCase();
		if (program.endsWith(".cmd") || program.endsWith(".bat")) {
			cmd = Strings.wrapWithComspecCall(cmd, true, true);
		}
		LOGGER.debug("starting {}", Strings.aryToString(cmd, " "));
		return new ProcessBuilder(cmd).start();
	}

	/**
	 * Runs cmd and waits up to timeoutMs (no limit when <= 0), logging its output.
	 *
	 * @return its exit code; -1 (and failureRunner run, when given) when it can't start or times out
	 */
	public static int launchWOElevation(String[] cmd, boolean debug, boolean flag, int timeoutMs, Runnable failureRunner) {
		int result = -1;
		try {
			Process p = start(cmd);
			// A timeout also yields -1, so a command that itself exits -1 runs failureRunner as
			// well.
			result = Streams.pumpLogsAndResult((int) p.pid(), cmd, p, true, true, timeoutMs);
		} catch (IOException e) {
			LOGGER.error("can't start " + Strings.aryToString(cmd, " "), e);
		}
		if (result == -1 && failureRunner != null) {
			failureRunner.run();
		}
		return result;
	}

	/**
	 * @return the started process, null when it can't start
	 */
	public static LocalProcess launchWOElevationProcess(String[] cmd, int timeoutMs, Object ec) {
		try {
			// Returns at once; the process is not waited for.
			return new LocalProcess(start(cmd));
		} catch (IOException e) {
			LOGGER.error("can't start " + Strings.aryToString(cmd, " "), e);
			return null;
		}
	}

	/**
	 * @return the ended process (destroyed when it ran past timeoutMs), null when it can't start
	 */
	public static Process runtimeExecAndWait(String[] cmd, int timeoutMs) {
		try {
			return runtimeExec0(cmd, timeoutMs, true);
		} catch (IOException e) {
			LOGGER.error("can't start " + Strings.aryToString(cmd, " "), e);
			return null;
		}
	}

	/**
	 * Starts cmd and, when asked, waits for it up to timeoutMs (no limit when <= 0), logging its
	 * output meanwhile and destroying it when it runs longer.
	 */
	public static Process runtimeExec0(String[] cmd, int timeoutMs, boolean wait) throws IOException {
		Process p = start(cmd);
		if (wait) {
			// The exit code is dropped here; callers read it from the process with resultOf.
			Streams.pumpLogsAndResult((int) p.pid(), cmd, p, true, true, timeoutMs);
		}
		return p;
	}

	/**
	 * @return the exit code, -1 for null or a process still running
	 */
	public static int resultOf(Process p) {
		try {
			return p == null ? -1 : p.exitValue();
		} catch (IllegalThreadStateException e) {
			return -1;
		}
	}

	public static void taskkill_NoElevation(String image, Object ec) throws IOException {
		Process p = runtimeExec0(Strings.wrapWithComspecCall(new String[] {"taskkill", "/F", "/IM", image}, true, true),
				15000, true);
		LOGGER.debug("taskkill {}: {}", image, resultOf(p));
	}

	/**
	 * Ends every process of that image, the same way as taskkill_NoElevation (the elevated task's
	 * TASKKILL would end the elevated task too).
	 */
	public static void taskkill_ElevateIfNeeded(String image, IElevateCaller ec, boolean returnEarlyOnShutdown) {
		// Skipped once shutdown has begun, when the caller asks for that.
		if (returnEarlyOnShutdown && Threading.isShuttingDown()) {
			return;
		}
		try {
			taskkill_NoElevation(image, ec);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * @return the elevated task of this process, made and started on first call
	 */
	public static synchronized ICROSSElevatedTask getElevator() {
		if (elevator == null) {
			// Stored before init(); if init() throws, this instance stays stored and init() is not
			// called again.
			CROSSElevated e = new CROSSElevated();
			elevator = e;
			e.init();
		}
		return elevator;
	}

	public static boolean passwordMatch(String psw) {
		return password.equals(psw);
	}

	/**
	 * Has the elevated task run cmd. An RMI command is true when it answered 0; any other command
	 * is true when it started (no wait) or exited 0 within timeoutMs (wait; -1 = no limit).
	 */
	public static boolean elevate(String[] cmd, IElevateCaller ec, boolean wait, int timeoutMs) {
		try {
			if (cmd[0].equals("RMI")) {
				Object r = getElevator().exec(password, cmd, wait);
				// The RMI answer may be an Integer or a Boolean. 0 or TRUE is success; anything
				// else, null included, is failure.
				return Integer.valueOf(0).equals(r) || Boolean.TRUE.equals(r);
			}
			// Always asked without a wait; the wait happens below, so that timeoutMs can bound it.
			Object r = getElevator().exec(password, cmd, false);
			if (!(r instanceof Process)) {
				return false;
			}
			Process p = (Process) r;
			if (!wait) {
				return true;
			}
			// Any negative timeout waits without limit, while 0 only checks once. A timeout
			// answers false and leaves the process running.
			if (timeoutMs < 0) {
				return p.waitFor() == 0;
			}
			return p.waitFor(timeoutMs, TimeUnit.MILLISECONDS) && p.exitValue() == 0;
		} catch (Throwable t) {
			LOGGER.error("elevate " + Strings.aryToString(cmd, " "), t);
			return false;
		}
	}

	/**
	 * Creates the empty exe + ".local" file that makes Windows load the program's DLLs from its own
	 * folder.
	 *
	 * @return true when it exists
	 */
	public static boolean signalSideBySideDllLoading(String exe) {
		File f = new File(exe + ".local");
		// The folder is made first so that createNewFile can succeed in a new location.
		File.safeMakeDirs(f.getParentFile());
		try {
			// An existing file makes createNewFile return false without an error, which still
			// counts as success below.
			f.createNewFile();
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		return f.exists();
	}

	public static void displayTIMsg(String title, String msg, TrayIcon.MessageType type) {
		L17HelperTrayIcon.displayTrayIconMsg(title, msg, type);
	}
}
