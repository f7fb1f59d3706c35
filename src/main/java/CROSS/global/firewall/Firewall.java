package CROSS.global.firewall;

import CROSS.global.Globals;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.log.LogInit;

import org.apache.logging.log4j.Logger;

/**
 * The Windows firewall exceptions that let a CROSS Library program take connections, through
 * netsh (both its old "firewall" and its "advfirewall" context).
 */
public class Firewall {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Adds both exceptions for the exe; the advfirewall rule only when none names the exe yet, so
	 * that a call at every start makes no duplicate rules.
	 *
	 * @return 0 when both exceptions for the exe were added or the advfirewall rule was there, else 1
	 */
	public static int configureFirewall(String exe) {
		LOGGER.info("Configuring firewall for {}", exe);
		int old = Os.resultOf(Os.runtimeExecAndWait(
				netsh("netsh firewall add allowedprogram \"" + exe + "\" \"CROSS Library\" ENABLE"), 15000));
		// When a rule already names the exe, no rule is added and adv is 0.
		int adv = isAdvFirewallExceptionConfigured(exe) ? 0 : Os.resultOf(Os.runtimeExecAndWait(
				netsh("netsh advfirewall firewall add rule name=\"CROSS Library\""
						+ " dir=in action=allow program=\"" + exe + "\" enable=yes"), 15000));
		return old == 0 && adv == 0 ? 0 : 1;
	}

	public static boolean isFirewallExceptionConfigured(String exe) {
		return Globals.outputOf(netsh("netsh firewall show allowedprogram")).toLowerCase().contains(exe.toLowerCase());
	}

	public static boolean isAdvFirewallExceptionConfigured(String exe) {
		// Any rule whose verbose text contains the exe path matches, ignoring case, whatever the
		// rule's name or direction.
		return Globals.outputOf(netsh("netsh advfirewall firewall show rule name=all verbose")).toLowerCase().contains(exe.toLowerCase());
	}

	/**
	 * The command line, wrapped for the command interpreter. It is handed over word by word, so
	 * that it reaches netsh with its quotes as written here.
	 */
	private static String[] netsh(String line) {
		// Split on single spaces, so a quoted path with spaces is split too. quoteIfNeeded leaves
		// each piece as it is, since none holds a space, and the join restores the line.
		return Strings.wrapWithComspecCall(line.split(" "), true, true);
	}
}
