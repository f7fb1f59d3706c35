package CROSS.global.firewall;

import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.log.LogInit;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Logger;

/**
 * The Windows firewall exceptions that let a CROSS Library program take connections, through
 * netsh (both its old "firewall" and its "advfirewall" context).
 */
public class Firewall {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * @return 0 when both exceptions for the exe were added, else 1
	 */
	public static int configureFirewall(String exe) {
		LOGGER.info("Configuring firewall for {}", exe);
		int old = Os.resultOf(run("netsh firewall add allowedprogram \"" + exe + "\" \"CROSS Library\" ENABLE"));
		int adv = Os.resultOf(run("netsh advfirewall firewall add rule name=\"CROSS Library\" dir=in action=allow program=\""
				+ exe + "\" enable=yes"));
		return old == 0 && adv == 0 ? 0 : 1;
	}

	public static boolean isFirewallExceptionConfigured(String exe) {
		return outputOf(run("netsh firewall show allowedprogram")).toLowerCase().contains(exe.toLowerCase());
	}

	public static boolean isAdvFirewallExceptionConfigured(String exe) {
		return outputOf(run("netsh advfirewall firewall show rule name=all")).toLowerCase().contains(exe.toLowerCase());
	}

	/**
	 * Runs the command line through the command interpreter. It is handed over word by word, so
	 * that it reaches netsh with its quotes as written here.
	 */
	private static Process run(String line) {
		return Os.runtimeExecAndWait(Strings.wrapWithComspecCall(line.split(" "), true, true), 15000);
	}

	private static String outputOf(Process p) {
		if (p == null) {
			return "";
		}
		try (InputStream in = p.getInputStream()) {
			return new String(in.readAllBytes());
		} catch (IOException e) {
			LOGGER.error("", e);
			return "";
		}
	}
}
