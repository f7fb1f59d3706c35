/*
 * Tests drive the utility window through its public static Swing components, after opening it the
 * way the tray does with an elevated RMI SHOWUPDATER request. A one-time setup on a reset host
 * drive gives an L17.EXE with an old modification time and two saved association batch files, one
 * holding a line and one empty. Each test then shows the window again before acting on it. Clicks
 * and key events run on the event thread through SwingUtilities.invokeAndWait, and work that
 * finishes later is awaited by polling the file system in a bounded sleep loop.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import CROSS.Host;
import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.os.filesystem.File;

/** The Install and Update Utility window, as the tray's "Install / Update Utility" (RMI SHOWUPDATER) shows it. */
class UpdaterWindowTest {

	/**
	 * Runs once for the whole class, so a file one test consumes, such as oldbatAssoc.bat, is not
	 * restored for the tests after it.
	 */
	@BeforeAll
	static void oldL17ExeAndSavedAssociations() throws Exception {
		Host.reset();
		Host.write("C:\\CROSSL17\\L17.EXE", "");
		// updatesLabelShowsForAnOldL17Exe relies on this old timestamp; a freshly written L17.EXE
		// leaves the label empty, as UpdatesLabelTest checks in its own JVM.
		Files.setLastModifiedTime(Host.path("C:\\CROSSL17\\L17.EXE"), FileTime.from(Instant.parse("2017-06-01T00:00:00Z")));
		Host.write("C:\\CROSSUPD\\oldbatAssoc.bat", ".bat=batfile");
		// The empty file is the contrasting case: the reset test expects it to remain while the
		// file holding ".bat=batfile" is run and deleted.
		Host.write("C:\\CROSSUPD\\oldhtmAssoc.bat", "");
	}

	@BeforeEach
	void show() {
		// Re-showing the window before every test matters because the path-configuration test
		// closes the whole utility.
		assertTrue(Os.elevate(new String[] { "RMI", "SHOWUPDATER" }, new L17HelperTrayIcon.ec(), false, -1));
		assertTrue(CROSS_L17_Updater.mainFrame.isShowing());
	}

	@Test
	void updatesLabelShowsForAnOldL17Exe() {
		assertEquals("Library 1.7 Updates are available!  Install / Update now!", CROSS_L17_Updater.lblUpdatesAvailable.getText());
	}

	@Test
	void resetAssociationsRunsEachSavedLine() throws Exception {
		assertTrue(CROSS_L17_Updater.btResetAssoc.isEnabled());
		// doClick only starts the reset; the saved file disappears afterwards, off the event
		// thread, hence the polling loop.
		SwingUtilities.invokeAndWait(CROSS_L17_Updater.btResetAssoc::doClick);
		// Polls at most 100 times at 100 ms, about 10 seconds, and leaves the verdict to the
		// assertions that follow.
		for (int i = 0; i < 100 && new File("C:\\CROSSUPD\\oldbatAssoc.bat").exists(); i++)
			Thread.sleep(100);
		assertFalse(new File("C:\\CROSSUPD\\oldbatAssoc.bat").exists());
		assertTrue(Host.cmdLog().contains("ASSOC .bat=batfile"));
		// An association file with no line in it is not consumed.
		assertTrue(new File("C:\\CROSSUPD\\oldhtmAssoc.bat").exists());
	}

	@Test
	void altSTogglesSupportMode() throws Exception {
		// Reads the current mode instead of assuming one, so the toggle is checked whichever way
		// earlier tests left it.
		boolean before = ConfigureStartupsAndAuthority.inSupportMode();
		// Alt+S as it reaches the window's focused control:
		SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(CROSS_L17_Updater.btExit,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_S, 's')));
		// The Alt+S event is processed as if btExit had focus, and it must flip both the mode and
		// cbNoFloppy's enabled state.
		assertEquals(!before, ConfigureStartupsAndAuthority.inSupportMode());
		assertEquals(!before, CROSS_L17_Updater.cbNoFloppy.isEnabled());
	}

	@Test
	void offlineModeSendsNothing() throws Exception {
		// Forcing the box off first makes the next doClick always switch offline mode on.
		SwingUtilities.invokeAndWait(() -> CROSS_L17_Updater.cbOffline.setSelected(false));
		SwingUtilities.invokeAndWait(CROSS_L17_Updater.cbOffline::doClick);
		// In offline mode the CUSTINFO update reports success and the timestamp poll gives null,
		// even with a null argument.
		assertTrue(SystemCheck.getContext().updateCROSSfromCUSTINFOFolder(null));
		assertNull(SystemCheck.getContext().pollCROSSTS_0(0, true, true, null));
		SwingUtilities.invokeAndWait(CROSS_L17_Updater.cbOffline::doClick);
		Host.write("C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT", "C1\r\nLib\r\n");
		// With offline mode off again, an EXEC.DAT present and no server started, the update now
		// returns false.
		assertFalse(SystemCheck.getContext().updateCROSSfromCUSTINFOFolder(null));
	}

	@Test
	void configuringNetworkPathsSavesMultiUserAndClosesUtility() throws Exception {
		SwingUtilities.invokeAndWait(CROSS_L17_Updater.btCfgPath::doClick);
		// The button stays disabled while the path dialog is open and is enabled again once OK
		// closes it.
		assertFalse(CROSS_L17_Updater.btCfgPath.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			// If several CfgPath windows are showing, the last one in getWindows order is used.
			Window cfgPath = null;
			for (Window w : Window.getWindows())
				if (w instanceof ConfigureStartupsAndAuthority.CfgPath && w.isShowing())
					cfgPath = w;
			((AbstractButton) find(cfgPath, "multiUser")).doClick();
			((JTextField) find(cfgPath, "networkFolder")).setText("L:\\CROSSL17");
			((JTextField) find(cfgPath, "serverName")).setText("libserver");
			((AbstractButton) find(cfgPath, "ok")).doClick();
		});
		// Pressing OK persists the network folder, the multi-user flag and the server name, and it
		// also hides the main window.
		assertEquals("L:\\CROSSL17", File.readSingleLineFileNoNull("C:\\CROSSUPD\\CUSTINFO\\usenetct.txt"));
		assertTrue(SystemCheck.isCurrentlyConfiguredMU());
		assertEquals("libserver", SystemCheck.getServer());
		assertTrue(CROSS_L17_Updater.btCfgPath.isEnabled());
		assertFalse(CROSS_L17_Updater.mainFrame.isShowing());
	}

	/**
	 * Depth-first search by component name that returns the first match in child order, or null
	 * when nothing matches.
	 */
	private static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container && find((Container) child, name) != null)
				return find((Container) child, name);
		}
		return null;
	}
}
