package CROSS.L17.utilities;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.global.Globals;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.callers.IFinishedCaller;
import CROSS.os.filesystem.File;
import CROSS.os.jar.ReadJar;

import client.RequiredOperationClientProtocol;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;

/**
 * The updater's dealings with Windows: startup and RunOnce entries in the registry (through REG
 * commands), folder authority, the pre-start script, the running Library 1.7 clients and the
 * files sent to the CROSS server. It also holds the flags of the current operation (registry
 * updated, registry not updatable, startup not configured, restart needed) and the support and
 * offline modes.
 */
public class ConfigureStartupsAndAuthority {
	static final Logger LOGGER = LogInit.getLogger();

	private static final String RUN_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
	private static final String RUNONCE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce";
	private static final String STARTUP_VALUE = "CROSS Library";
	private static final String UPDATE_REG_CMD = "C:\\CROSSUPD\\UPDATE_REG.CMD";
	/**
	 * One token instance, shared by every caller of getEc().
	 */
	private static final IElevateCaller ec = new L17HelperTrayIcon.ec();

	/**
	 * Volatile, like the flags below, so that a value written on one thread is seen by the others
	 * without locking.
	 */
	private static volatile String localPath = "";
	private static volatile boolean supportMode, offlineMode;
	private static volatile boolean registryUpdated, winUnableToUpdateReg, startupNotConfigured, systemNeedsRestart;

	/** The CUSTINFO working folder, C:\CROSSUPD\CUSTINFO. */
	public static File dir() {
		return new File("C:\\CROSSUPD\\CUSTINFO");
	}

	/** The Library 1.7 folder, ending with a backslash; "" until initLocalPath() was called. */
	public static String localPath() {
		return localPath;
	}

	public static void initLocalPath() {
		localPath = SystemCheck.getL17Path();
	}

	/** The token passed along with each elevated command. */
	public static IElevateCaller getEc() {
		return ec;
	}

	public static boolean inSupportMode() {
		return supportMode;
	}

	public static void setSupportMode(boolean b) {
		supportMode = b;
	}

	public static void setOfflineMode(boolean b) {
		offlineMode = b;
	}

	/** True when the last word was setOfflineMode(true): the update does not reach the CROSS server. */
	public static boolean isOfflineMode() {
		return offlineMode;
	}

	/** Clears the registry flags for a new operation. */
	public static void initOperation() {
		// systemNeedsRestart is left as it is, so a restart signalled earlier outlives a new
		// operation until clearNeedSystemRestart() is called.
		registryUpdated = false;
		winUnableToUpdateReg = false;
		startupNotConfigured = false;
	}

	/** A true marks that the PC must restart; a false leaves the mark as it is. */
	public static void signalSystemNeedsRestart(boolean needsRestart) {
		systemNeedsRestart |= needsRestart;
	}

	public static boolean needSystemRestart() {
		return systemNeedsRestart;
	}

	public static void clearNeedSystemRestart() {
		systemNeedsRestart = false;
	}

	/** True when a registry value was deleted during this operation. */
	public static boolean hasRegistryBeenUpdated() {
		return registryUpdated;
	}

	/** True when a REG command failed and was written to C:\CROSSUPD\UPDATE_REG.CMD instead. */
	public static boolean getWinUnableToUpdateReg() {
		return winUnableToUpdateReg;
	}

	/** True when configureStartup could not write the startup entry. */
	public static boolean unableToConfigureStartup() {
		return startupNotConfigured;
	}

	/** Runs a Windows command through the command interpreter and answers its exit code. */
	private static int run(String[] cmd, int timeoutMs) {
		return Os.resultOf(Os.runtimeExecAndWait(Strings.wrapWithComspecCall(cmd, true, true), timeoutMs));
	}

	/**
	 * Deletes the registry value when REG QUERY finds it. A delete that worked marks
	 * hasRegistryBeenUpdated(); one that failed is appended to C:\CROSSUPD\UPDATE_REG.CMD and
	 * marks getWinUnableToUpdateReg(). Every caller passes false for the flag; it is not used.
	 */
	public static void delRegEntryIfExists(String key, String value, boolean flag) {
		// Any non-zero exit, whether the value is absent or the query itself failed, returns here
		// with no delete, no queued line and no flag change.
		if (run(new String[] {"REG", "QUERY", key, "/v", value}, 15000) != 0) {
			return;
		}
		// /f deletes without asking for confirmation, so REG does not wait for an answer until the
		// timeout.
		String[] del = new String[] {"REG", "DELETE", key, "/v", value, "/f"};
		if (run(del, 15000) == 0) {
			LOGGER.info("Registry value {} deleted from {}", value, key);
			registryUpdated = true;
		} else {
			LOGGER.error("Cannot delete registry value {} from {}: queued in {}--{}", value, key, UPDATE_REG_CMD,
					Strings.shortStackTrace(10));
			// Opened for appending, so each failed delete adds one CRLF-ended line and the lines
			// queued earlier stay.
			try (FileWriter w = new FileWriter(new File(UPDATE_REG_CMD), true)) {
				w.write(Strings.aryToStringWithProperQuoting(del, true) + "\r\n");
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			// Set even when the line could not be written to the file.
			winUnableToUpdateReg = true;
		}
	}

	/**
	 * Removes the user's old Run values L17 and RESET.EXE. An empty SID means the current user
	 * (HKEY_CURRENT_USER).
	 */
	public static void deleteOldUserRunEntries(String sid) {
		// A null SID is treated like an empty one: the current user's hive.
		String key = (sid == null || sid.isEmpty()) ? "HKEY_CURRENT_USER" : "HKEY_USERS\\" + sid;
		key += "\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
		delRegEntryIfExists(key, "L17", false);
		delRegEntryIfExists(key, "RESET.EXE", false);
	}

	/**
	 * Adds a machine RunOnce value that runs the command once at the next start of Windows. The
	 * command's quotes not escaped yet are escaped as \" so that it is one REG ADD /d value. The
	 * caller signals the restart itself; the flag is not used here.
	 */
	public static void addMachineRunOnceEntry(String command, boolean needsRestart) {
		// A fresh random name for each call, so a second entry never overwrites one queued
		// earlier.
		String name = "CROSS_" + UUID.randomUUID();
		// Only quotes without a backslash before them are escaped. For example, copy "a b" c
		// becomes "copy \"a b\" c", and an existing \" stays as it is.
		String data = "\"" + command.replaceAll("(?<!\\\\)\"", "\\\\\"") + "\"";
		// A failure is only logged. No flag is set and nothing is returned, so the caller cannot
		// tell.
		if (run(new String[] {"REG", "ADD", RUNONCE_KEY, "/v", name, "/d", data, "/f"}, 15000) != 0) {
			LOGGER.error("Cannot add RunOnce entry: {}--{}", command, Strings.shortStackTrace(10));
		}
	}

	public static boolean configureStartup(String l17Path, String user) {
		return configureStartup(l17Path, user, false);
	}

	/**
	 * Writes the machine Run value "CROSS Library" that runs "C:\crossupd\CROSSLibrary.exe"
	 * startup_entry at each logon. A failure marks unableToConfigureStartup(). The entry is the same
	 * for every path, user and mode.
	 */
	public static boolean configureStartup(String l17Path, String user, boolean muServerMode) {
		// REG turns the inner \" into quotes in the stored value, which keeps the quoted program
		// path apart from the startup_entry argument. /f overwrites an existing value.
		String[] cmd = new String[] {"REG", "ADD", RUN_KEY, "/v", STARTUP_VALUE, "/d",
				"\"\\\"C:\\crossupd\\CROSSLibrary.exe\\\" startup_entry\"", "/f"};
		// A success does not clear startupNotConfigured; only initOperation() does.
		if (run(cmd, 15000) == 0) {
			return true;
		}
		LOGGER.error("Cannot configure the startup entry--{}", Strings.shortStackTrace(10));
		startupNotConfigured = true;
		return false;
	}

	/** Removes the startup entry that configureStartup writes. */
	public static void deleteAllCurrentRegEntries() {
		delRegEntryIfExists(RUN_KEY, STARTUP_VALUE, false);
	}

	/**
	 * Copies src to dest. When the copy fails and queueRunOnce is set, a "copy /Y src dest" is
	 * queued as a RunOnce entry and a restart is signalled. False when the copy failed.
	 */
	public static boolean copySetupFile(java.io.File src, String dest, boolean queueRunOnce) {
		// When the copy works, queueRunOnce has no effect.
		if (File.copyFile(src.getPath(), dest)) {
			return true;
		}
		LOGGER.error("Cannot copy {} to {}--{}", src, dest, Strings.shortStackTrace(10));
		if (queueRunOnce) {
			// copy is a command of the command interpreter, not a program, so the queued entry
			// must run it through COMSPEC.
			String[] cmd = new String[] {"copy", "/Y", Strings.quoteIfNeeded(src.getPath(), true), Strings.quoteIfNeeded(dest, true)};
			addMachineRunOnceEntry(Strings.aryToStringWithProperQuoting(Strings.wrapWithComspecCall_ForREG(cmd, true), true), true);
			// The restart is signalled even when adding the RunOnce entry failed, because
			// addMachineRunOnceEntry reports nothing.
			signalSystemNeedsRestart(true);
		}
		return false;
	}

	/** Unpacks prestart.cmd from this program's jar to C:\CROSSUPD. */
	public static void unpackCmdScripts() {
		// runPrestartScript runs the file written here, so this must come first.
		ReadJar.unJarToPath("", "prestart.cmd", "C:\\CROSSUPD\\prestart.cmd");
	}

	/**
	 * Runs C:\CROSSUPD\prestart.cmd for the account or group: it makes the CROSSUsers group and adds
	 * the account to it. CROSS_L17_Updater passes true for the service account only; the flag is not
	 * used here.
	 */
	public static void runPrestartScript(String account, boolean serviceAccount) {
		String[] cmd = new String[] {"C:\\CROSSUPD\\prestart.cmd", account};
		// The exit code is only logged. A failing script does not stop the caller.
		int rc = Os.launchWOElevation(Strings.wrapWithComspecCall(cmd, true, true), true, false, 60000, null);
		LOGGER.info("prestart.cmd {} answered {}", account, rc);
	}

	/**
	 * Gives the CROSSUsers group and this user full control of the program's folders (icacls).
	 * Answers 0 when every grant worked, else 1, telling the user unless the mode is NOPROMPT.
	 * CROSSLibraryMain passes !installing and CROSSElevated true for the flag; it is not used here.
	 */
	public static int grantAuthorityForUsingAccountsAndThisOne(String mode, boolean notInstalling) {
		String[] folders = new String[] {"C:\\CROSSUPD", "C:\\CROSSL17", "C:\\CROSS_JV", "C:\\opt\\db"};
		String[] accounts = new String[] {"CROSSUsers", Globals.getUserName()};
		int ret = 0;
		for (String folder : folders) {
			for (String account : accounts) {
				// (OI)(CI)F is full control inherited by files and subfolders, and /T applies the
				// grant to everything already below the folder. That tree walk is why the timeout
				// is longer.
				if (run(new String[] {"icacls", folder, "/grant", account + ":(OI)(CI)F", "/T"}, 120000) != 0) {
					LOGGER.error("Cannot grant {} full control of {}--{}", account, folder, Strings.shortStackTrace(10));
					// One failed grant does not stop the rest; every folder and account pair is
					// tried.
					ret = 1;
				}
			}
		}
		// The mode is compared ignoring case. A null mode does not equal "NOPROMPT", so the
		// warning is shown.
		if (ret != 0 && !"NOPROMPT".equalsIgnoreCase(mode)) {
			SwingUtils.showMessageDialog(null, null,
					"CROSS Library could not give the CROSSUsers group and " + Globals.getUserName()
							+ " full control of its folders\n(C:\\CROSSUPD, C:\\CROSSL17, C:\\CROSS_JV and C:\\opt\\db).\n\nPlease have an administrator give them full control of these folders.",
					"CROSS Library Installer", JOptionPane.WARNING_MESSAGE);
		}
		return ret;
	}

	/**
	 * Ends the running Library 1.7 clients (L17.EXE). Every caller passes the L17 path and false;
	 * neither is needed to end them.
	 */
	public static void unloadL17clients(String l17Path, boolean flag) {
		try {
			// Ends every L17.EXE by image name. A failure is only logged and the caller carries
			// on.
			Os.taskkill_NoElevation("L17.EXE", null);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	/** The counterpart of unloadL17clients after an operation: Library 1.7 may be started again. */
	public static void allowL17ToRun() {
		// Only logs. unloadL17clients leaves no state that needs undoing.
		LOGGER.info("Library 1.7 may run again");
	}

	/**
	 * Sends one file to the CROSS server (UPLOAD_CUSTINFO) with the targetFolder and filename
	 * headers and the customer's custID and licName. True when the server took it (2xx).
	 */
	public static boolean uploadFileToCUSTINFO(String path, String targetFolder, String name, JFrame owner) {
		// A null here means the file could not be read, so nothing is sent.
		byte[] data = File.readFileToByteArray(path);
		if (data == null) {
			LOGGER.error("Cannot read {}--{}", path, Strings.shortStackTrace(10));
			return false;
		}
		HttpRequest req = HttpRequest.newRequest("UPLOAD_CUSTINFO");
		req.setHeader("targetFolder", targetFolder);
		req.setHeader("filename", name);
		// Outside 2xx, the body could not be built and the request is never posted.
		Response body = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", data, true);
		if (body.getStatus() < 200 || body.getStatus() > 299) {
			LOGGER.error("No body for {} ({})", name, body.getStatus());
			return false;
		}
		// This may prompt the user. If the user cancels, custID and licName go out as "".
		RequiredOperationClientProtocol protocol = new RequiredOperationClientProtocol(
				SystemCheck.getCustIDandLicName(owner), SystemCheck.getContext(owner));
		Response response = SystemCheck.getContext(owner).postRequest(req, protocol, null, false, null, false, true).response;
		// A null response means the server could not be reached, which counts as not taken.
		return response != null && response.getStatus() >= 200 && response.getStatus() <= 299;
	}

	/** A filename filter: the name ends with the given ending, whatever its case. */
	public static class FilterFilesBy implements FilenameFilter {
		private final String ending;

		public FilterFilesBy(String ending) {
			this.ending = ending;
		}

		@Override
		public boolean accept(java.io.File dir, String name) {
			// The name is compared ignoring case. For example, ".txt" accepts "A.TXT". An ending
			// longer than the name gives a negative offset, so the name is rejected. An empty
			// ending accepts every name.
			return name.regionMatches(true, name.length() - ending.length(), ending, 0, ending.length());
		}
	}

	/**
	 * "Configure Network Paths": single-user (this PC, the L17 path) or multi-user (a network
	 * Library 1.7 folder and a server name). OK saves the choice; OK, Cancel and closing the window
	 * all close it and call the owner's finished(3, null) when the owner is an IFinishedCaller.
	 */
	public static class CfgPath extends JFrame {
		private static final long serialVersionUID = 1L;
		private final JFrame owner;
		private final JRadioButton rbSingleUser = new JRadioButton("Single-user (this PC: " + SystemCheck.getL17Path() + ")");
		private final JRadioButton rbMultiUser = new JRadioButton("Multi-user (network configuration)");
		private final JTextField tfNetworkFolder = new JTextField(30);
		private final JTextField tfServerName = new JTextField(30);

		public CfgPath(JFrame owner) {
			super("Configure Network Paths");
			this.owner = owner;
			// Closing the window is routed through close(), so the owner is told in that case too.
			// The default close operation would only hide the frame.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					close();
				}
			});

			ButtonGroup group = new ButtonGroup();
			group.add(rbSingleUser);
			group.add(rbMultiUser);
			// Exactly one of the two buttons starts selected, following the saved usenetct.txt.
			boolean mu = SystemCheck.isCurrentlyConfiguredMU();
			rbSingleUser.setSelected(!mu);
			rbMultiUser.setSelected(mu);
			tfNetworkFolder.setText(File.readSingleLineFileNoNull(dir().getPath() + File.separator + "usenetct.txt").trim());
			tfServerName.setText(File.readSingleLineFileNoNull(dir().getPath() + File.separator + "server.txt").trim());

			JButton btOK = new JButton("OK");
			JButton btCancel = new JButton("Cancel");
			btOK.addActionListener(e -> {
				// Saves before closing, so the owner's finished() sees the new settings.
				save();
				close();
			});
			btCancel.addActionListener(e -> close());

			rbMultiUser.setName("multiUser");
			tfNetworkFolder.setName("networkFolder");
			tfServerName.setName("serverName");
			btOK.setName("ok");

			JPanel choices = new JPanel(new GridLayout(0, 1, 5, 5));
			choices.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			choices.add(rbSingleUser);
			choices.add(rbMultiUser);
			choices.add(new JLabel("Network Library 1.7 folder:"));
			choices.add(tfNetworkFolder);
			choices.add(new JLabel("Server name:"));
			choices.add(tfServerName);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			buttons.add(btOK);
			buttons.add(btCancel);
			getContentPane().add(choices, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			pack();
			// With a null owner, the frame is centred on the screen.
			setLocationRelativeTo(owner);
		}

		/** Single-user through configureSU_static; multi-user writes usenetct.txt and server.txt. */
		private void save() {
			if (rbSingleUser.isSelected()) {
				// server.txt is kept; only usenetct.txt goes.
				configureSU_static(SystemCheck.getL17Path(), false, this);
			} else {
				// The folder is made before the two files are written into it.
				File.safeMakeDirs(dir());
				// A blank network folder is written as "", which is read back as single-user mode.
				File.writeToFile("Network Library 1.7 folder", new File(dir().getPath() + File.separator + "usenetct.txt"),
						tfNetworkFolder.getText().trim());
				File.writeToFile("Server Host Name", new File(dir().getPath() + File.separator + "server.txt"),
						tfServerName.getText().trim());
				// Reads the files again at once, so defaultDBPath, driveL and the server follow
				// the new choice.
				SystemCheck.refreshSystemConfigSettings(false);
			}
		}

		private void close() {
			dispose();
			// Also false for a null owner.
			if (owner instanceof IFinishedCaller) {
				((IFinishedCaller) owner).finished(3, null);
			}
		}

		/**
		 * Single-user mode at the path: usenetct.txt removed, the folder made, the settings read
		 * again. Every caller passes false for the flag; neither it nor the frame is needed.
		 */
		public static void configureSU_static(String path, boolean flag, JFrame owner) {
			// usenetct.txt is deleted before the refresh, so the refresh reads single-user mode.
			File.safeDelete(new File(dir().getPath() + File.separator + "usenetct.txt"));
			File.safeMakeDirs(path);
			SystemCheck.refreshSystemConfigSettings(false);
		}
	}
}
