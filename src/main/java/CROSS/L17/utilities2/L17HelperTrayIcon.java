package CROSS.L17.utilities2;

import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.app.App0;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.Logger;

/**
 * The "CROSS Library 1.7 Helper" tray icon, one per process. Its menu is the user's way to the
 * elevated task's commands; each is sent with Os.elevate on a thread of its own, never on the
 * event thread. Without a tray on the desktop nothing is shown and messages are only logged.
 */
public class L17HelperTrayIcon {
	static final Logger LOGGER = LogInit.getLogger();

	/** One line, "OFFLINE" or "ONLINE", read and deleted by CROSSLibraryMain at its start. */
	public static final File fArgs = new File("C:\\CROSSUPD\\args.txt");
	/** Holds "true" once the customer information was rebuilt on the server; read by the updater. */
	public static final File fRebuiltAlreadyOnServer = new File("C:\\CROSSUPD\\CUSTINFO\\rebuilt.txt");

	/**
	 * Volatile, so displayTrayIconMsg can read it without the lock.
	 */
	private static volatile TrayIcon trayIcon;

	/** The elevate token of the tray icon and of CROSSLibraryMain. */
	public static class ec implements IElevateCaller {
	}

	/**
	 * Shows the tray icon unless this process already shows it. The callers pass the operation or
	 * "startup_entry"/"started_from_service" as args, and installing is true while installing;
	 * both are only logged.
	 */
	public static synchronized void main(String[] args, boolean installing) {
		LOGGER.info("Tray icon--args: {} installing: {}", Strings.aryToString(args, " "), installing);
		// Together with synchronized, this makes every call after the first do nothing.
		if (trayIcon != null) {
			return;
		}
		if (!SystemTray.isSupported()) {
			LOGGER.info("This desktop has no system tray--the CROSS Library 1.7 Helper tray icon is not shown.");
			return;
		}

		URL iconUrl = L17HelperTrayIcon.class.getClassLoader().getResource("CROSS Library.gif");
		if (iconUrl == null) {
			LOGGER.error("NULL IMAGE!--{}", Strings.shortStackTrace(10));
			return;
		}

		PopupMenu menu = new PopupMenu();
		addItem(menu, "Install / Update Utility", "SHOWUPDATER");
		addItem(menu, "Configure Network Paths", "CFGPATH");
		addItem(menu, "Send Problem Report", "SENDPROBLEMREPORT");
		addItem(menu, "Clear Customer Information", "CLEARCUSTOMERINFO");
		addItem(menu, "Uninstall Library 1.7", "UNINSTALL");
		addItem(menu, "Exit", "SHUTDOWN");

		TrayIcon icon = new TrayIcon(new ImageIcon(iconUrl).getImage(), "CROSS Library 1.7 Helper", menu);
		icon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(icon);
			// Set only after the add worked, so after a failed add a later call tries again.
			trayIcon = icon;
		} catch (AWTException e) {
			LOGGER.error("", e);
		}
	}

	/** A menu item that sends "RMI command" (UNINSTALL with this instance's ID) when chosen. */
	private static void addItem(PopupMenu menu, String label, String command) {
		MenuItem item = new MenuItem(label);
		item.addActionListener(e -> {
			// Only UNINSTALL carries this instance's ID.
			String[] cmd = command.equals("UNINSTALL")
					? new String[]{"RMI", command, App0.getMyInstanceID()}
					: new String[]{"RMI", command};
			// Menu actions arrive on the event thread. The elevated call runs on its own thread so
			// that it does not hold up the UI, and anything it throws is logged there.
			new Thread(() -> {
				try {
					LOGGER.info("Tray icon: {} -> {}", label, Strings.aryToString(cmd, " "));
					boolean ok = Os.elevate(cmd, new ec(), false, -1);
					LOGGER.debug("Tray icon: {} answered {}", label, ok);
				} catch (Throwable t) {
					LOGGER.error("", t);
				}
			}, "Tray icon " + command).start();
		});
		menu.add(item);
	}

	/** Shows a balloon on the tray icon when it is shown; the message is always logged. */
	public static void displayTrayIconMsg(String title, String msg, TrayIcon.MessageType type) {
		LOGGER.info("{}: {}", title, msg);
		// A local copy, so that hideTrayIcon_local clearing the field between the check and the
		// call cannot cause a NullPointerException.
		TrayIcon icon = trayIcon;
		if (icon != null) {
			icon.displayMessage(title, msg, type);
		}
	}

	/**
	 * Removes this process's tray icon, if shown. The one caller passes false; the flag has no use
	 * here.
	 */
	public static synchronized void hideTrayIcon_local(boolean unused) {
		if (trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
			trayIcon = null;
		}
	}
}
