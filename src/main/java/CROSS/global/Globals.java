package CROSS.global;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * The user, the running tasks and the old Library 1.7 helper service, as the Windows commands
 * (tasklist, taskkill, sc, user2sid.exe) tell them.
 */
public class Globals {
	static final Logger LOGGER = LogInit.getLogger();
	private static final String OLD_SERVICE = "\"CROSS Library 1.7 Helper Server\"";

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * @return the SID that user2sid.exe (in C:\CROSSUPD) prints for the user, "" when none
	 */
	public static String getSIDforUser(String user, IElevateCaller ec) {
		// Takes the first whitespace-separated token starting with "S-1-", so any other text that
		// user2sid.exe prints is skipped.
		for (String token : outputOf(new String[] {new File("C:\\CROSSUPD\\user2sid.exe").getPath(), user}).split("\\s+")) {
			if (token.startsWith("S-1-")) {
				return token;
			}
		}
		return "";
	}

	/**
	 * @return true when the image name of a running task matches the regex
	 */
	public static boolean foundInTaskList(String regex) {
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		for (String[] task : tasks()) {
			// matches() needs the whole image name to match the regex, not just a part of it.
			if (p.matcher(task[0]).matches()) {
				return true;
			}
		}
		return false;
	}

	public static void terminateThese(String[] patterns) {
		terminateThese(patterns, new int[0]);
	}

	/**
	 * Ends each running task whose image name matches a pattern ('*' any characters, case
	 * ignored) and whose PID is not spared.
	 */
	public static void terminateThese(String[] patterns, int[] sparedPIDs) {
		for (String[] task : tasks()) {
			for (String pattern : patterns) {
				// Each pattern is quoted literally between \Q and \E, and each '*' closes the
				// quote, adds ".*" and reopens it. E.g. "cross*.exe" becomes
				// (?i)\Qcross\E.*\Q.exe\E.
				String regex = "(?i)\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E";
				if (task[0].matches(regex) && !isSpared(task[1], sparedPIDs)) {
					LOGGER.info("terminating {} (PID {})", task[0], task[1]);
					Os.runtimeExecAndWait(Strings.wrapWithComspecCall(new String[] {"taskkill", "/F", "/PID", task[1]}, true, true), 15000);
					// One taskkill per task, even when several patterns match it.
					break;
				}
			}
		}
	}

	private static boolean isSpared(String pid, int[] sparedPIDs) {
		for (int spared : sparedPIDs) {
			// PIDs are compared as decimal strings, the form tasklist prints.
			if (pid.equals(Integer.toString(spared))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return {image name, PID} of each running task, from tasklist's CSV lines
	 */
	private static String[][] tasks() {
		String out = outputOf(Strings.wrapWithComspecCall(new String[] {"tasklist", "/FO", "CSV", "/NH"}, true, true));
		// Only lines that start with a quote are task rows. Dropping that first quote and
		// splitting on "," leaves the image name at 0 and the PID at 1. Rows with fewer than two
		// fields are dropped.
		return out.lines().filter(line -> line.startsWith("\""))
				.map(line -> line.substring(1).split("\",\"")).filter(fields -> fields.length > 1)
				.toArray(String[][]::new);
	}

	public static boolean isOldLibraryHelperServiceRunning() {
		return outputOf(Strings.wrapWithComspecCall(new String[] {"sc", "query", OLD_SERVICE}, true, true)).contains("RUNNING");
	}

	public static void removeService() {
		// Stopped before it is deleted. Each step waits up to 15 seconds, and neither result is
		// checked.
		Os.runtimeExecAndWait(Strings.wrapWithComspecCall(new String[] {"sc", "stop", OLD_SERVICE}, true, true), 15000);
		Os.runtimeExecAndWait(Strings.wrapWithComspecCall(new String[] {"sc", "delete", OLD_SERVICE}, true, true), 15000);
	}

	public static void displayTIMsg(String title, String msg, TrayIcon.MessageType type) {
		L17HelperTrayIcon.displayTrayIconMsg(title, msg, type);
	}

	/**
	 * Reads what cmd prints while it runs, to its end; cmd is destroyed when it runs past 15
	 * seconds.
	 *
	 * @return what cmd printed, "" when it can't start
	 */
	public static String outputOf(String[] cmd) {
		try {
			Process p = Os.runtimeExec0(cmd, 15000, false);
			// The timeout runs on its own, so a command that never ends is destroyed and
			// readAllBytes below returns instead of blocking.
			p.onExit().orTimeout(15000, TimeUnit.MILLISECONDS).whenComplete((ended, timedOut) -> {
				if (timedOut != null) {
					LOGGER.warn("timed out after 15000 ms: {}", Strings.aryToString(cmd, " "));
					p.destroy();
				}
			});
			try (InputStream in = p.getInputStream()) {
				// Decoded with the platform's default charset.
				return new String(in.readAllBytes());
			}
		} catch (IOException e) {
			LOGGER.error("can't run " + Strings.aryToString(cmd, " "), e);
			return "";
		}
	}
}
