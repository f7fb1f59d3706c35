package CROSS.L17.utilities;

import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.global.FmtUtils;
import CROSS.global.Globals;
import CROSS.global.NullSecurityManager;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App;
import CROSS.global.app.App0;
import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;
import CROSS.os.callers.IFinishedCaller;
import CROSS.os.filesystem.File;
import CROSS.os.jar.ReadJar;
import CROSS.os.ui.ProgressCalculator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import jsmooth.Native;

import org.apache.logging.log4j.Logger;

/**
 * Swing frame that drives install, update, reinstall, CD preparation and uninstall of Library 1.7.
 * Nearly all state is static because main builds only one frame per process. Operations report
 * completion back through finished().
 */
public class CROSS_L17_Updater extends JFrame implements IFinishedCaller {
	static final Logger LOGGER = LogInit.getLogger();
	private static String sUpdaterReleaseDateVersion;
	private static Date dteL17ExeLatestReleaseDate;

	static {
		// A NullSecurityManager is installed only when none is set. If the runtime refuses the
		// call, the error is swallowed so class initialisation still completes.
		if (System.getSecurityManager() == null) {
			try {
				System.setSecurityManager(new NullSecurityManager());
			} catch (Throwable t) {
			}
		}
		sUpdaterReleaseDateVersion = "Updater Utility Release: 2020-03-07  Revision A";
		dteL17ExeLatestReleaseDate = null;
	}

	private static volatile boolean alreadyLoaded;
    private static volatile boolean initFinished;

	private static ProgressCalculator progressCalculator;
	
	private static final long serialVersionUID = 9L;
	static final boolean debug = false;

	static volatile boolean offlineMode, offlineForced;
	public static volatile boolean updatedForBurnCD;
	static JLabel lblReleaseDateVersion, lblUpdatesAvailable;
	static JPanel pnButtons, pnReleaseDate;
	static JButton btExit, btCfgPath, btResetAssoc;
	static JCheckBox cbOffline, cbNoFloppy;
	static boolean systemFileDeleted;

	public static volatile CROSS_L17_Updater mainFrame;

	public static volatile boolean isInUpdateProcess;
	static volatile boolean bAskedForAnotherdisk, bAskedForVolLabel, bFormatCompleted, bBatchJobComplete;
	static int delay;
	static final int debugDelay = 120;
	static final int normalDelay = 15;

	static volatile SwingWorker worker;
	public static final File setupfolder = new File("C:\\CROSSUPD\\SETUP");

	/**
	 * Operation modes passed to DoOperation and updateProcess. UPDATE and REINSTALL are also
	 * compared against the caller ID in finished().
	 */
	private static final int INSTALL = 0, UPDATE = 1, REINSTALL = 2, BURNCD = 5;
	private static volatile boolean alreadyBuiltCustInfoOnServer;
	private static boolean processStarted;
	private static volatile String sCustInfoPath;
	
    /**
     * Each file holds one saved association line. If any of them exists, the "Reset file
     * associations" button is enabled.
     */
    private static final File fOldBatAssoc = new File("C:\\CROSSUPD\\oldbatAssoc.bat"),
    		fOldHtmAssoc = new File("C:\\CROSSUPD\\oldhtmAssoc.bat"), fOldHtmlAssoc = new File("C:\\CROSSUPD\\oldhtmlAssoc.bat");

	static {
		// Static initialisers run in source order. This block runs after the first one, so the
		// release date parsed here replaces the null set there. main compares the L17.EXE
		// timestamp against this date.
		if (!alreadyLoaded) {
            initFinished = false;
            
            updatedForBurnCD = false;
            
			pnButtons = new JPanel();
			pnReleaseDate = new JPanel();

			isInUpdateProcess = false;
			bAskedForAnotherdisk = false;
			bAskedForVolLabel = false;
			bFormatCompleted = false;
			bBatchJobComplete = false;
			systemFileDeleted = false;
			// An installed L17.EXE older than this date makes main show the "updates available"
			// label.
			dteL17ExeLatestReleaseDate = FmtUtils.dateParse("2018/04/17 00:00:00 CDT"); 
		}
	}

	private static volatile ConfigureStartupsAndAuthority.CfgPath cpFrame = null;

	/**
	 * The error is always logged with a short stack trace. The dialogs, including the tray-icon
	 * startup warning, appear only outside Wine.
	 */
	private static void promptForManualUpdate() {
		String msg = "Windows was unable to process some registry commands.\n\nPlease have an administrator or your technical staff manually process the C:\\CROSSUPD\\UPDATE_REG.CMD file \nmanually AND THEN restart the computer.\n\nNOTE:  If you do not have technical staff, please call Acme Software Ltd \n(1-800-555-0100) for assistance before continuing.";

		LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
		if (!Os.isWine()) {
			SwingUtils.showMessageDialog(null, mainframeIfVisible(),
					msg,
					"CROSS Library Installer",
					JOptionPane.WARNING_MESSAGE, true);
			if (ConfigureStartupsAndAuthority.unableToConfigureStartup()) {
				msg = "L17Helper cannot configure the CROSS Library 1.7 Helper Tray Icon to launch at startup.";
				LOGGER.warn(msg);
				SwingUtils.showMessageDialog(null, mainframeIfVisible(),
						msg,
						"CROSS Library Installer",
						JOptionPane.WARNING_MESSAGE, true);
			}

		}
	}

	/**
	 * pack() at the end of the constructor sizes the frame to this 440x510, so the earlier
	 * setSize(440, 500) does not decide the final size.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(440, 510);
	}

	public static boolean getInitFinished() {
		return initFinished;
	}

	/**
	 * When already loaded, this only marks init as finished. Otherwise main runs with "ONLINE" or
	 * "OFFLINE", never "OFFLINE_FORCED".
	 */
	public static void loadIfNotLoaded(boolean online) {
		if (alreadyLoaded) {
			initFinished = true;
			return;
		} else {
			String[] args = {(online ? "ONLINE" : "OFFLINE")};
			main(args);
		}
	}

	/**
	 * Synchronized accessors around a volatile flag. updateProcess sets it to true at the start
	 * and clears it in its outer finally.
	 */
	public static synchronized void setUpdating(boolean b) {
		isInUpdateProcess = b;
	}

	public static synchronized boolean isUpdating() {
		return isInUpdateProcess;
	}

	/** Re-enables the controls and closes the utility when an operation reports it is finished. */
	public void finished(int callerID, IFinishedCaller callbackOn) {
		// UPDATE and caller ID 3 re-enable the controls and then close the utility. REINSTALL
		// leaves the UI unchanged. The floppy option is re-enabled only in support mode.
		if (callerID == UPDATE) {
			if (ConfigureStartupsAndAuthority.inSupportMode()) {
				cbNoFloppy.setEnabled(true);
			}
			btCfgPath.setEnabled(true);
			enableResetAssocIfNeeded();
			cbOffline.setEnabled(true);
			btExit.setEnabled(true);
			CROSS_L17_Updater.closeUtility();
		} else if (callerID == REINSTALL) {
		} else if (callerID == 3) {
			if (ConfigureStartupsAndAuthority.inSupportMode()) {
				cbNoFloppy.setEnabled(true);
			}
			btCfgPath.setEnabled(true);
			enableResetAssocIfNeeded();
			cbOffline.setEnabled(true);
			btExit.setEnabled(true);
			CROSS_L17_Updater.closeUtility();
		}
	}

	/**
	 * Builds the UI on the static panels created in the static initialiser, which is why main
	 * builds the frame only once per process.
	 */
	public CROSS_L17_Updater() {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				CROSS_L17_Updater.this.dispose();
				CROSS_L17_Updater.closeUtility();
			}
		});

		JFrame.setDefaultLookAndFeelDecorated(true);

		Font f = Os.getUsableFont(null);
		if (f != null) {
			this.setFont(f);
		}
		JComponent contentPane = (JComponent) this.getContentPane();
		contentPane.setOpaque(true);
		contentPane.setLayout(new BorderLayout(10, 10));
		if (f != null) {
			contentPane.setFont(f);
		}
		this.setContentPane(contentPane);

		pnButtons.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 10));
		lblUpdatesAvailable = new JLabel("");
		lblUpdatesAvailable.setForeground(Color.RED);
		pnButtons.add(lblUpdatesAvailable);

		lblReleaseDateVersion = new JLabel(sUpdaterReleaseDateVersion);
		pnReleaseDate.add(lblReleaseDateVersion);

		pnReleaseDate.setSize(this.getWidth(), lblReleaseDateVersion.getHeight());
		pnButtons.setSize(this.getWidth(), this.getHeight() - pnReleaseDate.getHeight());
		this.getContentPane().add(pnButtons);
		this.getContentPane().add(pnReleaseDate, BorderLayout.SOUTH);

		// Assigned inside the constructor, so getCfgPathFrame, mainframeIfVisible and the handlers
		// can already see the frame.
		mainFrame = this;
		if (f != null && mainFrame != null) {
			mainFrame.setFont(f);
		}
		this.setSize(440, 500);
		this.setLocation(200, 200);
		this.setTitle("CROSS Library 1.7 Install and Update Utility");

		JPanel frmOptions = new JPanel(new FlowLayout(FlowLayout.LEADING, 10, 10));
		frmOptions.setToolTipText("Use these options under CROSS supervision");
		// Measured after setSize(440, 500), so the options panel is 440 − 30 = 410 px wide and 290
		// px high.
		frmOptions.setPreferredSize(new Dimension(this.getWidth() - 30, 290));
		frmOptions.setSize(new Dimension(this.getWidth() - 30, 290));
		pnButtons.add(frmOptions);

		TitledBorder brdrOptionsPane = new TitledBorder("Use these options under CROSS supervision");
		frmOptions.setBorder(brdrOptionsPane);

		btCfgPath = new JButton("Configure Network Paths");
		btCfgPath.setToolTipText("This option configures Library 1.7 for either single-user mode (standalone PC) or multi-user mode (network configuration).");
		frmOptions.add(btCfgPath);
		btCfgPath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cfgPath();
			}
		});

	    btResetAssoc = new JButton("Reset file associations");
	    btResetAssoc.setToolTipText("This will reset changes made to .htm, .html, and .bat associations to your original settings.");
	    
		frmOptions.add(btResetAssoc);
	    // The button starts disabled. enableResetAssocIfNeeded at the end of the constructor
	    // enables it if any saved-association file exists.
	    btResetAssoc.setEnabled(false);

	    btResetAssoc.addActionListener(new ActionListener() {
	      public void actionPerformed(ActionEvent e) {
				// The button is disabled before the files are processed, so a second click cannot
				// start another pass. Only files that exist are passed on. A file that fails to
				// reset stays on disk, but the button stays disabled until
				// enableResetAssocIfNeeded runs again.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
          btResetAssoc.setEnabled(false);
          
          if (File.safeExists(fOldBatAssoc, false)) {
        	  resetAssoc(fOldBatAssoc);
          }
          if (File.safeExists(fOldHtmAssoc, false)) {
        	  resetAssoc(fOldHtmAssoc);
          }
          if (File.safeExists(fOldHtmlAssoc, false)) {
        	  resetAssoc(fOldHtmlAssoc);
          }
          
					}
				});
	      }
	    });

		btExit = new JButton("Exit");
		pnButtons.add(btExit);
		btExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(mainframeIfVisible(),
								"Exiting Update/Install utility!", "CROSS Library Installer",
								JOptionPane.INFORMATION_MESSAGE);
						CROSS_L17_Updater.closeUtility();
					}
				});
			}
		});

		cbOffline = new JCheckBox("Offline Mode (use if no internet access)", offlineMode);
		cbOffline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LOGGER.info("Customer just selected "
						+ (!cbOffline.isSelected() ? "ONLINE" : "OFFLINE")
						+ " MODE...");

				ConfigureStartupsAndAuthority.setOfflineMode(cbOffline.isSelected());
			}
		});

		// Selected by default but disabled. Only support mode, toggled through the hidden button,
		// enables it.
		cbNoFloppy = new JCheckBox("No Customer Info floppy (previous replacement reports may be lost)", true);
		cbNoFloppy.setToolTipText("Using this option will require you to re-download any Replacement Reports which you may have previously downloaded to your Customer Info floppy.");
		cbNoFloppy.setEnabled(false);

		pnButtons.add(cbOffline);
		pnButtons.add(cbNoFloppy);

		enableResetAssocIfNeeded();
		
		JButton btSupportMode = new JButton("Support Mode");
		// Hidden button that toggles support mode. Swing runs no mnemonic of a hidden button, so
		// Alt+S anywhere in the window clicks it through a key binding on the content pane:
		btSupportMode.setVisible(false);
		btSupportMode.setEnabled(true);
		btSupportMode.setMnemonic(KeyEvent.VK_S);
		pnButtons.add(btSupportMode);
		contentPane.registerKeyboardAction(e -> btSupportMode.doClick(), KeyStroke.getKeyStroke(KeyEvent.VK_S,
				KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		btSupportMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each activation flips support mode, and the floppy option's enabled state
				// follows the new mode.
				ConfigureStartupsAndAuthority.setSupportMode(!ConfigureStartupsAndAuthority.inSupportMode());

				LOGGER.info("Customer just selected "
						+ (ConfigureStartupsAndAuthority.inSupportMode() ? "SUPPORT"
								: "NORMAL (NO SUPPORT FUNCTIONS AVAILABLE)")
						+ " MODE...");
				if (ConfigureStartupsAndAuthority.inSupportMode()) {
					cbNoFloppy.setEnabled(true);
				} else {
					cbNoFloppy.setEnabled(false);
				}
			}
		});

		this.pack();
	}

	/**
	 * All controls are disabled before the path configuration frame is shown.
	 */
	public void cfgPath() {
		LOGGER.info("Configure Network Paths screen being shown....");
		SwingUtils.runNowIfDispatch(() -> {
			btCfgPath.setEnabled(false);
			btResetAssoc.setEnabled(false);
			btExit.setEnabled(false);
			cbOffline.setEnabled(false);
			cbNoFloppy.setEnabled(false);
			ConfigureStartupsAndAuthority.initLocalPath();
			getCfgPathFrame().setVisible(true);
		}
				
		, new SwingUtils(), true);
	}

	/**
	 * Created on first use with mainFrame as owner and reused afterwards.
	 */
	private static ConfigureStartupsAndAuthority.CfgPath getCfgPathFrame() {
		if (cpFrame == null) {

			cpFrame = new ConfigureStartupsAndAuthority.CfgPath(mainFrame);
		}
		return cpFrame;
	}

	public int install(boolean offline, String associatedInstanceIDs, boolean giveNetworkOption) {
		LOGGER.info("Install Library 1.7....");

		String username = Globals.getUserName();
		// The helper tools are unpacked from this executable into C:\CROSSUPD before the scripts
		// that run below. SCHTASKS_2000.EXE is needed only on Windows 2000 by the scheduled-task
		// code.
		ReadJar.unJarToPath2("", "AutoRun.exe",
				"C:\\CROSSUPD\\autorun.exe", App.getMyExePathAndFileName(), ReadJar.Parms.FORCE_SIDE_BY_SIDE);
		ReadJar.unJarToPath2("", "reg.exe", "C:\\CROSSUPD\\reg.exe", App.getMyExePathAndFileName(),
				ReadJar.Parms.DEFAULT);
		ReadJar.unJarToPath2("", "user2sid.exe",
				"C:\\CROSSUPD\\user2sid.exe", App.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);
		ReadJar.unJarToPath2("", "tasklist.exe",
				"C:\\CROSSUPD\\tasklist.exe", App.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);
		ReadJar.unJarToPath2("", "taskkill.exe",
				"C:\\CROSSUPD\\taskkill.exe", App.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);

		if (Os.isWindows2000()) {
			ReadJar.unJarToPath2("", "schtasks_2000.exe", "C:\\CROSSUPD\\SCHTASKS_2000.EXE", 
					App.getMyExePathAndFileName(), ReadJar.Parms.DEFAULT);
		}

		ConfigureStartupsAndAuthority.unpackCmdScripts(); 
		// The pre-start script runs for the CROSSUsers group first, then for the current user. Old
		// Run entries are removed and running instances terminated before any files are replaced.
		ConfigureStartupsAndAuthority.runPrestartScript("CROSSUsers", false);

		ConfigureStartupsAndAuthority.runPrestartScript(username, false);
		LOGGER.debug("install debug 1--{}", Strings.shortStackTrace(10));
		ConfigureStartupsAndAuthority.deleteOldUserRunEntries(Globals.getSIDforUser(username, ConfigureStartupsAndAuthority.getEc()));
		LOGGER.debug("install debug 2");

		App.terminateCROSSLibraryInstances(associatedInstanceIDs);
		LOGGER.debug("install debug 3");
		offlineMode = offline;
		LOGGER.debug("Updater is INSTALLING in {}", offlineMode ? "Offline Mode" : "Online Mode");
		LOGGER.debug("install debug 4");
		btCfgPath.setEnabled(false);
		btResetAssoc.setEnabled(false);
		btExit.setEnabled(false);
		// setSelected(!offline) followed by doClick flips the box to the requested state and fires
		// the action listener, so ConfigureStartupsAndAuthority.setOfflineMode gets the same
		// value. doClick has no effect on a disabled button, which is why the box is enabled first
		// and disabled again afterwards. For example, offline=true: setSelected(false), then
		// doClick leaves it selected and logs OFFLINE.
		cbOffline.setEnabled(true);
		cbOffline.setSelected(!offline);
		cbOffline.doClick();
		cbOffline.setEnabled(false);
		cbNoFloppy.setEnabled(false);
		LOGGER.debug("install debug 5");
		return DoOperation(INSTALL, true, giveNetworkOption);
	}

	/**
	 * The DoOperation result is discarded here.
	 */
	protected void reinstall(boolean giveNetworkOption) {
		LOGGER.info("Re-install Library 1.7....");
		SwingUtils.runNowIfDispatch(() -> {
			btCfgPath.setEnabled(false);
			btResetAssoc.setEnabled(false);
			btExit.setEnabled(false);
			cbOffline.setEnabled(false);
			cbNoFloppy.setEnabled(false);
		}
				
		, new SwingUtils(), true);
		DoOperation(REINSTALL, true, giveNetworkOption);
	}

	/**
	 * The toggle runs only when onlyToggleToOff is true and bypassdc.txt is absent, so the end
	 * state is always the bypass state.
	 */
	private static void toggleDLLmgmtStatus(boolean onlyToggleToOff) {
		if (onlyToggleToOff && !File.safeExists(
				ConfigureStartupsAndAuthority.localPath() + "bypassdc.txt",
				true)) {
			toggleDLLmgmtStatus();
		}
	}

	/**
	 * Toggles the DLL management marker files (bypassdc.txt, forceoff.txt, forcedc.txt) in the local path.
	 */
	private static void toggleDLLmgmtStatus () {
		// Two states are possible: bypassdc.txt and forceoff.txt present with forcedc.txt absent,
		// or forcedc.txt present with the other two absent. Files are made writable for all users
		// before deletion.
		if (!File.safeExists(
				ConfigureStartupsAndAuthority.localPath() + "bypassdc.txt",
				true)) {
			File f = new File(ConfigureStartupsAndAuthority.localPath() + "bypassdc.txt");

			try {
				f.createNewFile();
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			File.setWritable(f,true, false);

			f = new File(ConfigureStartupsAndAuthority.localPath() + "forceoff.txt");
			try {
				f.createNewFile();
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			File.setWritable(f,true, false);

			f = new File(ConfigureStartupsAndAuthority.localPath() + "forcedc.txt");
			File.setWritable(f,true, false);
			File.safeDelete(f);
		} else {
			File f = new File(ConfigureStartupsAndAuthority.localPath() + "forcedc.txt");

			try {
				f.createNewFile();
			} catch (IOException e) {
				LOGGER.error("", e);
			}

			f = new File(ConfigureStartupsAndAuthority.localPath() + "bypassdc.txt");
			File.setWritable(f,true, false);
			File.safeDelete(f);
			f = new File(ConfigureStartupsAndAuthority.localPath() + "forceoff.txt");
			File.setWritable(f,true, false);
			File.safeDelete(f);
		}
	}

	/**
	 * This only ever enables the button. Callers disable it beforehand.
	 */
	private static void enableResetAssocIfNeeded() {
		if (File.safeExists(fOldBatAssoc, false)) {
			btResetAssoc.setEnabled(true);
		}
		if (File.safeExists(fOldHtmAssoc, false)) {
			btResetAssoc.setEnabled(true);
		}
		if (File.safeExists(fOldHtmlAssoc, false)) {
			btResetAssoc.setEnabled(true);
		}
	}

	/**
	 * The single line in the file is passed to ASSOC unchanged. An empty line does nothing. The
	 * command runs elevated with a 15000 ms limit, and the file is deleted only when elevation
	 * reports success, so a failed reset can be retried.
	 */
	private void resetAssoc(File f) {
        String line = File.readSingleLineFileNoNull(f);
        if (!line.equals("")) {
            LOGGER.info("Resetting association for: {}", line);
            try {
              String[] cmd = new String[] {"ASSOC", line};
              if (Os.elevate(cmd, ConfigureStartupsAndAuthority.getEc(), true, 15000)) {
                  File.safeDelete(f);
                  
              }
            } catch (Throwable e) {
                LOGGER.error("", e);
            }
        }
	}

    /**
     * Builds ASSOC .ext="prog". For example, ("L17", "C:\X\L17.EXE") gives ASSOC
     * .L17="C:\X\L17.EXE". An empty argument skips the call. Errors are only logged, and the
     * elevation result is ignored.
     */
    private static final void setAssoc(String fileExt, String prog) {
		if (fileExt.equals("") || prog.equals("")) {
			return;
		}
    	LOGGER.info("Setting association for: {} to {}", fileExt, prog);
		try {
			String[] cmd = new String[] {"ASSOC", "." + fileExt + "=\"" + prog + "\""};
			Os.elevate(cmd, ConfigureStartupsAndAuthority.getEc(), true, 15000);
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Cancels the SystemCheck context before disposing the frame. It does not exit the process.
	 */
	public static final void closeUtility() {
		SystemCheck.getContext().cancel();
		if (mainFrame != null) {
			try {
				mainFrame.dispose();
			} catch (Throwable e) {
				LOGGER.error("", e);
			}
		}
	}

	@SuppressWarnings("resource")
	public static final void setupBasicLicInfo() {
		int i = 0, licCount = 1;
		boolean bCreateItNow = false;
		File fUserDataReg = new File(
				ConfigureStartupsAndAuthority.dir().getPath()
						+ "\\USERDATA.REG");

		// The file is written only when it is missing or zero length. A non-empty USERDATA.REG is
		// never overwritten.
		if (!File.safeExists(fUserDataReg, false)
				|| File.length(fUserDataReg) == 0L) {
			bCreateItNow = true;
		}
		if (bCreateItNow) {
			FileOutputStream os = null;
			OutputStreamWriter osw = null;
			DataOutputStream dos = null;
			try {
				os = new FileOutputStream(fUserDataReg);
				osw = new OutputStreamWriter(os);
				dos = new DataOutputStream(os);
				// USERDATA.REG layout: a short 0, an int licCount, a short licCount+1, all written
				// least-significant byte first, then licCount+1 'X' characters. The
				// DataOutputStream is flushed before the writer writes, so the binary header comes
				// before the text. With licCount 1, the loop from 0 to 1 inclusive gives "XX".
				Util.putLSBshort(dos, 0);
				Util.putLSBINT(dos, licCount);
				Util.putLSBshort(dos, (licCount + 1));
				dos.flush();
				String strXlocks = "";
				for (i = 0; i <= licCount; i++) {
					strXlocks += "X";
				}
				osw.write(strXlocks);
				osw.flush();
			} catch (Throwable e) {
				LOGGER.error("", e);
			} finally {
				dos = Streams.close(dos);
				osw = Streams.close(osw);
				os = Streams.close(os);
			}
		}
	}

	private int DoOperation(int iWorkSelMode, boolean giveNetworkOption) {
		return DoOperation(iWorkSelMode, false, giveNetworkOption);
	}

	/**
	 * Order: updating flag, operation init, wait cursor, a basic USERDATA.REG, then the L17
	 * clients are unloaded before CUSTINFO data is gathered. Any Throwable gives result 1.
	 */
	private static final int DoOperation(int iWorkSelMode, boolean wait, boolean giveNetworkOption) {
		setUpdating(true);
		ConfigureStartupsAndAuthority.initOperation();
		try {
			if (mainFrame != null) {
				mainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			setupBasicLicInfo();

			LOGGER.debug("iWorkSelMode={}--{}", iWorkSelMode, Strings.shortStackTrace(10));
			if (iWorkSelMode == -1) {
				if (mainFrame != null) {
					try {
						mainFrame.dispose();
					} catch (Throwable e) {
						LOGGER.error("", e);
					}
				}
				if (mainFrame != null) {
					closeUtility();
				}
			}

			ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(), false);

			if ((iWorkSelMode == INSTALL || iWorkSelMode == REINSTALL || iWorkSelMode == UPDATE)) {
				SystemCheck.getCustIDandLicName(mainFrame);
				String cdDrive = File.readSingleLineFileNoNull("C:\\CROSSUPD\\CROSS_CD.cmd");
				File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO\\ReplRpts");

				// Only in offline mode with a CD drive recorded in CROSS_CD.cmd. CD CUSTINFO files
				// except SETERLEV.COM and REPLRPTS are compared with the installed copies. The
				// first CD file that is older triggers a single warning and ends the scan.
				if (cbOffline.isSelected() && cdDrive.length() != 0) {
					// Check dates on files for possible version error:
					java.io.File[] files = (new File(cdDrive + "\\CUSTINFO")).listFiles();

					if (files != null) {
						int i;
						for (i = 0; i < files.length; i++) {
							if (files[i].getName().equalsIgnoreCase("SETERLEV.COM")
									|| files[i].getName().equalsIgnoreCase("REPLRPTS")) {
								continue;
							}

							File fileCompareOnSystem = new File("C:\\CROSSUPD\\CUSTINFO\\" + files[i].getName());
							if (File.safeExists(fileCompareOnSystem, false)) {
								int dateCompare = (new Date(files[i].lastModified()))
										.compareTo(new Date(fileCompareOnSystem.lastModified()));

								if (dateCompare < 0) {
									LOGGER.warn("CROSS Updater will revert to an older version of the software or of some files than what is currently installed on your PC!  You might have installed a newer version of the software previously using the internet.--{}", Strings.shortStackTrace(10));
									JOptionPane.showMessageDialog(mainframeIfVisible(),
										"CROSS Updater will now revert to an older version of the program or of some files than what is currently installed on your PC!  \n\nYou might have installed a newer version of the software previously using the internet.  \n\nWe recommend that you install again using ONLINE MODE of this utility.",
										"Software Version Checking...", JOptionPane.INFORMATION_MESSAGE);
									break; // skip rest
								}
							}
						}

						// The copy happens even after the version warning. A failed copy is
						// reported, and processing continues.
						if (!File.copyFiles(files, ConfigureStartupsAndAuthority.dir().getPath() + File.separator)) {
							LOGGER.error("CROSS Updater failed to copy some CUSTINFO updates from "
											+ cdDrive
											+ "\\CUSTINFO to the C:\\CROSSUPD\\CUSTINFO folder--call Acme Software Ltd  (processing continued)--{}", Strings.shortStackTrace(10));
							JOptionPane.showMessageDialog(mainframeIfVisible(),
													"CROSS Updater failed to copy some CUSTINFO updates from "
													+ cdDrive
													+ "\\CUSTINFO to the C:\\CROSSUPD\\CUSTINFO folder--call Acme Software Ltd  \n\n(processing continued)",
													"Error Copying Files...", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
			}
			LOGGER.info("Starting Auto-Update...--{}", Strings.shortStackTrace(10));
			LOGGER.info("Copying Files from CUSTINFO disk and downloading from internet...");
			if (mainFrame != null)
				mainFrame.doLayout();
			return updateProcess(iWorkSelMode, giveNetworkOption);
		} catch (Throwable ex) {
			LOGGER.error("", ex);
			return 1;
		}
	}
	
	/**
	 * The frame is the dialog parent only while it is visible. Otherwise dialogs get a null
	 * parent.
	 */
	private static JFrame mainframeIfVisible() {
		if (mainFrame.isVisible()) {
			return mainFrame;
		}
		return null;
	}

	/**
	 * Replaces the static progressCalculator on the dispatch thread. The bytes-per-second estimate
	 * is truncated to an int, so 35000.0 becomes 35000.
	 */
	private static void setupProgressMonitor(IFinishedCaller parent, int callerID, boolean bAllowTermination,
			boolean calculateByThroughput, int timeEstimateInSeconds, double downloadBPSestimate, String msg, String scType, String title) {
		SwingUtils.runNowIfDispatch(() -> {
			progressCalculator = new ProgressCalculator(parent, callerID, bAllowTermination);

			if (calculateByThroughput) {
				progressCalculator.setCalcProgressByDownloadThroughput();
			} else {
				progressCalculator.setCalcProgressByDownloadedBytesSavedToFile(null, (int) downloadBPSestimate);
			}

			progressCalculator.setTimeEstimateInSeconds(timeEstimateInSeconds);
			progressCalculator.setDownloadBitsEstimate((int) downloadBPSestimate);
			progressCalculator.start(msg, scType, SwingUtils.ensureValidRootFrame(parent), title);
		}
				
		);
	}

	/**
	 * Synchronized on the class, so only one update runs at a time. Return codes: 0 means finished
	 * with no restart needed (BURNCD always returns 0), 5 means finished but the PC must restart,
	 * and 1 means failure, cancellation or any Throwable. The outer finally always closes the
	 * progress monitor and clears the updating flag.
	 */
	private static synchronized int updateProcess(int iSelectedMode, boolean giveNetworkOption) {
		setUpdating(true);
		
		ConfigureStartupsAndAuthority.clearNeedSystemRestart();
		alreadyBuiltCustInfoOnServer = false;

		setupProgressMonitor(mainFrame, 0, false, true, 30, 35000.0, "Downloading Updates for which you qualify...Please wait...", "L17", "Please wait...");
		setUpdating(true);
		processStarted = false;
		
		try {
			SystemCheck.getContext().pollCROSSTS_0(0, true, true, mainFrame);

			sCustInfoPath = "C:\\CROSSUPD\\CUSTINFO\\";
			if (cbNoFloppy.isSelected()) {
				alreadyBuiltCustInfoOnServer = true;
			} else {
				alreadyBuiltCustInfoOnServer = false;
			}
			// The value that counts comes from the marker file: only the text "true", in any case,
			// skips the CUSTINFO disk step.
			alreadyBuiltCustInfoOnServer = "true".equalsIgnoreCase(File.readSingleLineFile(L17HelperTrayIcon.fRebuiltAlreadyOnServer));

			if (!alreadyBuiltCustInfoOnServer) {
				if (cbNoFloppy.isSelected()) {
					sCustInfoPath = "C:\\CROSSUPD\\CUSTINFO\\";
				} else {
					sCustInfoPath = "A:\\";
					// Prompts again until the entered path exists. Cancelling returns null,
					// closes the utility and ends the run with result 1.
					do {
						sCustInfoPath = JOptionPane.showInputDialog(
										mainframeIfVisible(),
										"Please insert your CUSTOMER INFO disk into your A: now or specify the path to your CUSTINFO folder, then click OK.",
										sCustInfoPath);
						if (sCustInfoPath == null) {
							if (mainFrame != null) {
								try {
									mainFrame.dispose();
								} catch (Throwable e) {
									LOGGER.error("", e);
								}
							}
							closeUtility();
							return 1;
						}
					} while (!File.safeExists(sCustInfoPath, false));
					// Adds a trailing backslash so that file names can be appended directly. For
					// example, "D:\CUSTINFO" becomes "D:\CUSTINFO\".
					if (!sCustInfoPath.endsWith("\\")) {
						sCustInfoPath += "\\";
					}
				}
				String sSourcePath = sCustInfoPath;
				File dirA = new File(sSourcePath);

				java.io.File[] files = dirA.listFiles();
				// A location counts as a CUSTINFO source only when both USERDATA.REG and EXEC.DAT
				// are present in it.
				boolean isCustInfo = (File.safeExists(sSourcePath
						+ "USERDATA.REG", false) && File.safeExists(sSourcePath
						+ "EXEC.DAT", false));
				boolean isEmptyOrBadDisk = false;
				
				// Classification of a source that lacks USERDATA.REG and EXEC.DAT: a null listing
				// (unreadable or missing), an empty folder, or exactly 224 entries is treated as
				// an empty or bad disk. Any other non-empty folder ends the run with result 1.
				if (!isCustInfo) {
					if (files == null) {
						isEmptyOrBadDisk = true;
						LOGGER.error("Empty OR Bad Disk (Update could have failed before)--{}", Strings.shortStackTrace(10));
												
					} else if (files.length > 0) {
						if (files.length == 224) {
							isEmptyOrBadDisk = true;
							LOGGER.error("Empty OR Bad Disk (Update could have failed before)--{}", Strings.shortStackTrace(10));
						} else {
							isEmptyOrBadDisk = false;
							
							if (cbNoFloppy.isSelected()) {
								LOGGER.error("You are updating without a CUSTOMER INFO floppy, BUT an error was encountered.  Please call Acme Software Ltd for assistance.--{}", Strings.shortStackTrace(10));
								JOptionPane.showMessageDialog(
									mainframeIfVisible(),
									"You are updating without a CUSTOMER INFO floppy, BUT an error was encountered.  Please call Acme Software Ltd for assistance.",
									"CROSS Library Installer",
									JOptionPane.WARNING_MESSAGE);
								return 1;
							}
							
							// substring(0,1) yields the drive letter, for example "A" from "A:\".
							LOGGER.error("Please Insert your latest CUSTOMER INFO floppy into the {}: drive and try again.--{}", sSourcePath.substring(0,1), Strings.shortStackTrace(10));
							JOptionPane.showMessageDialog(mainframeIfVisible(), "Please Insert your latest CUSTOMER INFO floppy into the "
									+ sSourcePath.substring(0,1) + ": drive and try again.", "CROSS Library Installer", JOptionPane.WARNING_MESSAGE);

							return 1;
						}
					} else {
						isEmptyOrBadDisk = true;
						LOGGER.error("Empty OR Bad Disk (Update could have failed before)");
					}
				}

				// An empty or bad disk is still accepted when the working CUSTINFO folder already
				// holds both USERDATA.REG and EXEC.DAT, left there by an earlier attempt.
				if (isEmptyOrBadDisk) {
					isCustInfo = (File.safeExists(ConfigureStartupsAndAuthority.dir().getPath()
											+ File.separator
											+ "USERDATA.REG", false) && File.safeExists(ConfigureStartupsAndAuthority.dir().getPath()
											+ File.separator + "EXEC.DAT", false));

					if (isCustInfo) {
						LOGGER.warn("Ok, using this Empty OR Bad Disk since the previous update attempt seems to have failed.");
					} else {
						LOGGER.error("This PC does not have the files needed for you to use this disk.  \n\nPlease use another CUSTINFO disk (if you have another current one) OR restart this utility and click the 'Create CUSTOMER INFO Disk' button.--{}", Strings.shortStackTrace(10)); 
						JOptionPane.showMessageDialog(
							mainframeIfVisible(),
							"This PC does not have the files needed for you to use this disk.  \n\nPlease use another CUSTINFO disk (if you have another current one) OR restart this utility and click the 'Create CUSTOMER INFO Disk' button.",
							"CROSS Library Installer", JOptionPane.WARNING_MESSAGE);
						LOGGER.error("Update Process Failed!--{}", Strings.shortStackTrace(10));
						JOptionPane.showMessageDialog(mainframeIfVisible(), "Update Process Failed!", "Update Failed", JOptionPane.WARNING_MESSAGE);
						if (mainFrame != null) {
							try {
								mainFrame.dispose();
							} catch (Throwable e) {
								LOGGER.error("", e);
							}
						}
						closeUtility();
					}
				}
				// Better stop here if no test passed, i.e. not isCustInfo:
				if (!isCustInfo) {
					LOGGER.warn("The location ({}) is NOT your CUSTOMER INFO disk or folder.  Please Insert your latest CUSTOMER INFO floppy into a floppy drive or specify the correct CUSTOMER INFO folder and try again.--{}", sSourcePath, Strings.shortStackTrace(10)); 
					JOptionPane.showMessageDialog(
							mainframeIfVisible(),
							"The location ("
									+ sSourcePath
									+ ") is NOT your CUSTOMER INFO disk or folder.  Please Insert your latest CUSTOMER INFO floppy into a floppy drive or specify the correct CUSTOMER INFO folder and try again.",
							"CROSS Library Installer",
							JOptionPane.WARNING_MESSAGE);
					return 1;
				}

				File workReplRpts = new File(ConfigureStartupsAndAuthority.dir().getPath()
						+ File.separator + "ReplRpts");
				File.safeMakeDirs(workReplRpts);

				// Remove usenetct.txt if it became a 0 length file somehow:
				File fUseNetCtTxt = new File(ConfigureStartupsAndAuthority.dir().getPath()
						+ File.separator + "usenetct.txt");
				// A zero-length usenetct.txt is removed so it is not carried forward.
				if (fUseNetCtTxt.length() == 0L) {
					File.safeDelete(fUseNetCtTxt);
				}

				if (!SystemCheck.getContext().updateCROSSfromCUSTINFOFolder(mainFrame)) {
					LOGGER.error("Update Process Failed!--{}", Strings.shortStackTrace(10));
					JOptionPane.showMessageDialog(mainframeIfVisible(), "Update Process Failed!", "Update Failed", JOptionPane.WARNING_MESSAGE);
					if (mainFrame != null) {
						try {
							mainFrame.dispose();
						} catch (Throwable e) {
							LOGGER.error("", e);
						}
					}
					closeUtility();
					return 1;
				}
			} else {
				// Remove usenetct.txt if it became a 0 length file somehow:
				File fUseNetCtTxt = new File(ConfigureStartupsAndAuthority.dir().getPath()
						+ File.separator + "usenetct.txt");
				if (fUseNetCtTxt.length() == 0L) {
					File.safeDelete(fUseNetCtTxt);
				}
			}

			// From here on the run counts as started. BURNCD clears this flag again before it
			// returns, so that the finally block still queues the UI re-enable.
			processStarted = true;
			String servernameFromFile = File.readSingleLineFileNoNull(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt").trim();
			LOGGER.info("====>>  Server Hostname retrieved='{}'", servernameFromFile);
			Os.getHostName();

			try {
				// Every mode except BURNCD closes the download progress monitor and replaces it
				// with a fresh, unstarted one with no parent.
				if (iSelectedMode != BURNCD) {
					if (progressCalculator != null) {
						progressCalculator.close();
						progressCalculator = null;
					}
					
					progressCalculator = new ProgressCalculator(null, 0, false);
				}

				systemFileDeleted = false;
				// Removed before this run, so the existence check on UPDATE_REG.CMD further down
				// can only find a script written during this run.
				File.safeDelete("C:\\CROSSUPD\\UPDATE_REG.BAT");
				File.safeDelete("C:\\CROSSUPD\\UPDATE_REG.CMD");
				if (iSelectedMode != UPDATE && iSelectedMode != BURNCD) {
					SystemCheck.getCustIDandLicName(mainFrame);
				}

				// The "remove floppy" prompt appears only when the source path is a bare drive
				// root of at most three characters, such as "A:\". It does not appear for the
				// working folder or when the CUSTINFO data was already built on the server.
				if (!alreadyBuiltCustInfoOnServer && sCustInfoPath.length() <= 3) {
					if (iSelectedMode != UPDATE) {
						LOGGER.info("Please REMOVE the CUSTOMER INFO floppy from your floppy drive at this time if present.--{}", Strings.shortStackTrace(10)); 
						JOptionPane.showMessageDialog(mainframeIfVisible(),
								"Please REMOVE the CUSTOMER INFO floppy from your floppy drive at this time if present.",
								"Remove the CUSTOMER INFO floppy from the floppy drive...",
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						LOGGER.info("Please REMOVE the CUSTOMER INFO floppy from your floppy drive at this time if present.--{}", Strings.shortStackTrace(10)); 
						JOptionPane.showMessageDialog(mainframeIfVisible(),

								"Please REMOVE the CUSTOMER INFO floppy from your floppy drive at this time if present.",
								"Remove the CUSTOMER INFO floppy from the floppy drive...",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}

				if ((iSelectedMode == INSTALL || iSelectedMode == REINSTALL || iSelectedMode == UPDATE)) {
					String windir = Os.getWinDir();
					String winsys = windir + "\\SYSTEM\\";
					
					// Always select the target folder through SystemCheck:
					winsys = SystemCheck.getL17Path();
					// winsys and windir both end up as the L17 path, so each staged file goes to
					// the L17 path plus its name. getL17Path must therefore end with a separator.
					windir = winsys;

					// UPDATE refreshes only CALL32.DLL. INSTALL and REINSTALL stage the full set
					// of runtime files.
					if (iSelectedMode == UPDATE) {
						Stage2FileThenExpand(new File(winsys + "CALL32.DLL"), windir);
					}
					
					if (iSelectedMode == INSTALL || iSelectedMode == REINSTALL) {
						Stage2FileThenExpand(new File(winsys + "ANIBUTON.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "BWCC.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "CMDIALOG.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "COMMDLG.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "CRPE.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "CRXLATE.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "CALL32.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "CTL3D.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "DDEML.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "GAUGE.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "GRAPH.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "GRID.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "GSWDLL.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "KEYSTAT.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "MSABC200.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "MSAES110.DLL"), windir); 
						Stage2FileThenExpand(new File(winsys + "MSAFINX.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "MSAJT112.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "MSAJT200.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "MSCOMM.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "MSMASKED.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "PDBBND.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "PDBJET.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "PDCTJET.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "PDIRJET.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "PICCLIP.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "SPIN.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "THREED.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "TRUEGRID.VBX"), windir);
						Stage2FileThenExpand(new File(winsys + "UFLDTS.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UFLSAMP1.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXDDISK.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXDMAPI.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXDVIM.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFCR.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFDIF.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFDOC.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFREC.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFRTF.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFSEPV.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFTEXT.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFWKS.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "UXFXLS.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "WBTRCALL.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "WORDDOS.XTD"), windir);
						Stage2FileThenExpand(new File(winsys + "WORDWIN.XTD"), windir);
						Stage2FileThenExpand(new File(winsys + "WPERFECT.XTD"), windir);
						Stage2FileThenExpand(new File(winsys + "VBDB300.DLL"), windir);
						Stage2FileThenExpand(new File(winsys + "GSW.EXE"), windir);
						Stage2FileThenExpand(new File(winsys + "VBRUN300.DLL"), windir);
					}

					if ((iSelectedMode == INSTALL || iSelectedMode == REINSTALL)) {
						if (!javaL17Setup()) {
							LOGGER.error("Error during javaL17Setup()--setup not completed!--{}", Strings.shortStackTrace(10));
							return 1;
						}
						LOGGER.debug("--{}", Strings.shortStackTrace(10));
					}
					LOGGER.debug("--{}", Strings.shortStackTrace(10));

				}
				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				// Every mode first removes earlier startup entries: RESET.EXE, the per-user Run
				// entries, and the HKLM Run values "L17" and "RESET.EXE" under both the Windows
				// and Windows NT keys. Registry paths are case-insensitive, so the
				// SOFTWARE/Software spellings address the same key.
				if (iSelectedMode == UPDATE || iSelectedMode == INSTALL || iSelectedMode == REINSTALL || iSelectedMode == BURNCD) {
					Globals.displayTIMsg("Configuring startup entries...", "Removing any previously installed startup entries\n\n(Library 1.7 or earlier startup entries)", TrayIcon.MessageType.INFO);

					uninstallResetExe();
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.deleteOldUserRunEntries(Globals.getSIDforUser(Strings.quoteUserName(Globals.getUserName()),
							ConfigureStartupsAndAuthority.getEc()));
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Windows\\Run", "L17", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Windows\\Run", "L17", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run", "L17", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run", "L17", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Windows\\Run", "RESET.EXE", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Windows\\Run", "RESET.EXE", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run", "RESET.EXE", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					ConfigureStartupsAndAuthority.delRegEntryIfExists("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Windows\\Run", "RESET.EXE", false);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					LOGGER.debug("--{}", Strings.shortStackTrace(10));

					if (iSelectedMode != BURNCD) {
						toggleDLLmgmtStatus(true);
						LOGGER.debug("--{}", Strings.shortStackTrace(10));
					}
				}
				// BURNCD stops before installing updates or touching startup configuration. It
				// returns 0 and never triggers a restart.
				if (iSelectedMode == BURNCD) {
					processStarted = false;
					LOGGER.info("Test BURNCD--Before returning from Update Process");
					return 0;
				}
				if (iSelectedMode == UPDATE || iSelectedMode == INSTALL || iSelectedMode == REINSTALL) {
					LOGGER.debug("--{}", Strings.shortStackTrace(10));

					// When installing the updates fails, the user is told to repeat the process,
					// the utility is closed and the run ends with result 1.
					if (!InstallUpdates()) {
						LOGGER.debug("--{}", Strings.shortStackTrace(10));
						LOGGER.warn("You MUST repeat the update process to get the downloaded updates.--{}", Strings.shortStackTrace(10));
						JOptionPane.showMessageDialog(mainframeIfVisible(),
								"You MUST repeat the update process to get the downloaded updates.",
								"CROSS Library Installer",
								JOptionPane.WARNING_MESSAGE);
						if (mainFrame != null) {
							try {
								mainFrame.dispose();
							} catch (Throwable e) {
								LOGGER.error("", e);
							}
						}
						closeUtility();
						LOGGER.debug("--{}", Strings.shortStackTrace(10));
						return 1;
					}
				}
				if (iSelectedMode == UPDATE || iSelectedMode == INSTALL || iSelectedMode == REINSTALL) {
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
					toggleDLLmgmtStatus(true);
					LOGGER.debug("--{}", Strings.shortStackTrace(10));
				}

				// .L15 and .LIB files in the local path are moved to keepold. The originals are
				// deleted only when the whole copy succeeded; on a failed copy they stay in place.
				File workingFolder = new File(ConfigureStartupsAndAuthority.localPath());

				if (File.safeExists(workingFolder, true)) {
					java.io.File[] oldLibFiles = workingFolder
							.listFiles(new ConfigureStartupsAndAuthority.FilterFilesBy(".L15"));
					if (!File.copyFiles(oldLibFiles, ConfigureStartupsAndAuthority.localPath()
							+ File.separator + "keepold" + File.separator)) {
						LOGGER.error("Error while moving old files to a keep folder!--{}", Strings.shortStackTrace(10));
						JOptionPane.showMessageDialog(mainframeIfVisible(), "Error while moving old files to a keep folder!",
								"CROSS Library Installer", JOptionPane.WARNING_MESSAGE);
					} else {
						int fileIndex;
						for (fileIndex = 0; fileIndex < oldLibFiles.length; fileIndex++) {
							File.safeDelete(oldLibFiles[fileIndex]);
						}
					}

					oldLibFiles = workingFolder.listFiles(new ConfigureStartupsAndAuthority.FilterFilesBy(".LIB"));
					if (!File.copyFiles(oldLibFiles, ConfigureStartupsAndAuthority.localPath()
							+ File.separator + "keepold" + File.separator)) {

						LOGGER.error("Error while moving old files to a keep folder!--{}", Strings.shortStackTrace(10));
						JOptionPane.showMessageDialog(mainframeIfVisible(),
										"Error while moving old files to a keep folder!",
										"CROSS Library Installer",
										JOptionPane.WARNING_MESSAGE);
					} else {
						int fileIndex;
						for (fileIndex = 0; fileIndex < oldLibFiles.length; fileIndex++) {
							File.safeDelete(oldLibFiles[fileIndex]);
						}
					}

				}

				// exec.dat and userdata.reg are copied from the CUSTINFO working folder only when
				// the local path is not blank. A failed copy shows a message but does not fail the
				// run.
				if (ConfigureStartupsAndAuthority.localPath().trim().length() != 0) {
					File fCIExecDat = new File(ConfigureStartupsAndAuthority.dir().getPath()
							+ File.separator + "exec.dat");
					if (fCIExecDat.safeExists(false)) {
						if (fCIExecDat.copyFile(ConfigureStartupsAndAuthority.localPath()
												+ "exec.dat")) {
							LOGGER.info("'exec.dat' copied!");
						} else {
							LOGGER.error("Failure to copy 'exec.dat' into local path!");
							
							JOptionPane.showMessageDialog(null,
									"The CROSS system failed to copy 'exec.dat' to '"
											+ ConfigureStartupsAndAuthority.localPath()
											+ "exec.dat' --call Acme Software Ltd for further help.",
									"Error Copying Files...",
									JOptionPane.INFORMATION_MESSAGE);
						}
					}

					File fCIUserDataReg = new File(ConfigureStartupsAndAuthority.dir().getPath()
							+ File.separator + "userdata.reg");
					if (fCIUserDataReg.safeExists(false)) {
						if (fCIUserDataReg.copyFile(ConfigureStartupsAndAuthority.localPath()
								+ "userdata.reg")) {
							LOGGER.info("'userdata.reg' copied!");
						} else {
							LOGGER.error("Failure to copy 'userdata.reg' into local path!");
							
							JOptionPane.showMessageDialog(null,
								"The CROSS system failed to copy 'userdata.reg' to '"
									+ ConfigureStartupsAndAuthority.localPath()
									+ "userdata.reg' --call Acme Software Ltd for further help.",
								"Error Copying Files...", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}

				LOGGER.debug("--{}", Strings.shortStackTrace(10));
				// The non-short-circuit | queries all three sources every time. A restart is
				// needed if a system file was deleted, the registry was updated, or a restart was
				// flagged. A failed setupStartup also forces one.
				boolean restarting = systemFileDeleted | ConfigureStartupsAndAuthority.hasRegistryBeenUpdated() 
						| ConfigureStartupsAndAuthority.needSystemRestart();
				if (!setupStartup(ConfigureStartupsAndAuthority.localPath(), giveNetworkOption)) {
					restarting = true;
				}

				if (iSelectedMode == BURNCD) {
					// DO NOT RESTART PC for BURNCD!!
					return 0;
				} else {
					// Runs UPDATE_REG.CMD NOPAUSE through the command interpreter without
					// elevation, allowing up to 30 s. A missing script or a non-zero exit throws
					// only to reach the catch, which asks for a manual update. failureRunner is
					// handed to the launcher for its own failure path.
					if (ConfigureStartupsAndAuthority.getWinUnableToUpdateReg()) {
						LOGGER.info("Attempting to run UPDATE_REG.CMD to do registry updates in elevated mode...--{}", Strings.shortStackTrace(10));
						// Same as running C:\crossupd\UPDATE_REG.CMD NOPAUSE:
						try {
			    			final Runnable failureRunner = () -> { promptForManualUpdate(); };
							String[] cmd = new String[]{"C:\\CROSSUPD\\UPDATE_REG.CMD", "NOPAUSE"};
							if (!File.safeExists(cmd[0], false)) {
				    			LOGGER.error(cmd[0] + " DOES NOT EXIST!! or cannot be accessed--{}", Strings.shortStackTrace(10));
								throw new NullPointerException();
							}
							if (0 != Os.launchWOElevation((Strings.wrapWithComspecCall(cmd, true, true)), 
									true, false, 30000, failureRunner)) {
								throw new NullPointerException();
							}
						} catch (Throwable e) {
							LOGGER.error("", e);
							promptForManualUpdate();
						}
					}
				}

				// Give msg time to be seen if renabling UI:
				Threading.mesleep(1000, false, false);

				// Only INSTALL is reported as "INSTALL". REINSTALL and UPDATE both show "UPDATE".
				Os.displayTIMsg((iSelectedMode == INSTALL ? "INSTALL" :"UPDATE") + " COMPLETE...",
						(iSelectedMode == INSTALL ? "INSTALL" :"UPDATE") + " COMPLETED SUCCESSFULLY!\n\n" +
				(restarting ? "Library 1.7 will launch after your PC restarts." : "Library 1.7 will now be launched."),
						TrayIcon.MessageType.INFO);
				
				// Allow a little display time before proceeding back if returning to UI:
				Threading.mesleep(2000, false, false);

				if (!restarting) {
					return 0;
				} else {
					return 5;
				}
			} finally {
				// This finally runs on every exit from the inner block, including the early
				// returns for BURNCD and after a failed javaL17Setup, so allowL17ToRun is always
				// called once processing has got this far.
				LOGGER.debug("Finally clause before UI updates");
				ConfigureStartupsAndAuthority.allowL17ToRun();

				// The controls are re-enabled here only when processing never reached the point
				// where processStarted is set, or for BURNCD. After a normal INSTALL, UPDATE or
				// REINSTALL run the controls stay disabled.
				if (!processStarted || iSelectedMode == BURNCD) {
					LOGGER.debug("Finally clause queueing UI updates");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							LOGGER.debug("Test BURNCD--executing UI updates-1");
							if (progressCalculator != null) {
								LOGGER.debug("Test BURNCD--executing UI updates-2");
								progressCalculator.close();
								LOGGER.debug("Test BURNCD--executing UI updates-3");
								progressCalculator = null;
							}
							LOGGER.debug("Test BURNCD--executing UI updates-4");
							
							if (ConfigureStartupsAndAuthority.inSupportMode()) {
								cbNoFloppy.setEnabled(true);
							}
							btCfgPath.setEnabled(true);
							enableResetAssocIfNeeded();
							cbOffline.setEnabled(true);
							btExit.setEnabled(true);
							if (mainFrame != null) {
								mainFrame.setCursor(null);
							}
							LOGGER.debug("Test BURNCD--executing UI updates-5");
							
							if (iSelectedMode == BURNCD) {
								updatedForBurnCD = true;
							}
						}
					});
				}
			}
		} catch (Throwable ex) {
			LOGGER.error("UPDATE PROCESS FAILURE: ", ex);
		} finally {
			if (progressCalculator != null) {
				progressCalculator.close();
				progressCalculator = null;
			}
			setUpdating(false);
		}

		return 1;
	}

	/**
	 * Before Vista/2008, the existing target is first backed up to the STAGE2 restore folder and
	 * deleted. The file is then extracted from /L17/bin in CROSS_L17_Updater.jar into
	 * C:\CROSSUPD\WORK and copied to the target path. The work copy is always deleted, even when
	 * extraction or copying fails. A file that can't be extracted ends the run: the exception
	 * reaches updateProcess, which returns 1.
	 */
	private static void Stage2FileThenExpand(File file, String windir) {

		if (!Os.is2008Server_orBetter() && !Os.isVista_orBetter()) {
			Stage2File(file, windir, false);
		}

		File fSetupWork = new File("C:\\CROSSUPD\\WORK\\" + file.getName());

		try {
			File.safeMakeDirs(fSetupWork.getParentFile());
			ReadJar.unJarToPath2("CROSS_L17_Updater.jar", "/L17/bin/" + file.getName(), fSetupWork.getPath());

			// Verify existence:
			if (!File.safeExists(fSetupWork, false)) {
				JOptionPane.showMessageDialog(mainframeIfVisible(),
						"Setup could not expand the file " + file.getName() +
						"\n\nThe installer is terminating.  \n\nNOTE:  You may go to vendor.example/news to check for another \n update, or call Acme Software Ltd at 1-800-555-0100 for help regarding this message.",
						"CROSS Library Installer",
						JOptionPane.WARNING_MESSAGE);
				if (mainFrame != null) {
					try {
						mainFrame.dispose();
					} catch (Throwable e) {
						LOGGER.error("", e);
					}
				}
				closeUtility();
				throw new IllegalStateException("Setup could not expand the file " + file.getName());
			}

			// A failed copy is only logged; the run continues with the next file.
			if (!ConfigureStartupsAndAuthority.copySetupFile(fSetupWork, file
					.getPath(), true)) {
				LOGGER.error("Error while copying {} to {} folder!  RunOnce queued for next restart.--{}", fSetupWork.getName(), file.getPath(), Strings.shortStackTrace(10));
			}
		} finally {
			File.safeDelete(fSetupWork);
		}
	}

	/**
	 * The STAGE2 backup is taken only once. If a backup of this name already exists, the file is
	 * neither copied nor deleted, so the first original seen is the one kept. javaUninstall
	 * restores from this folder.
	 */
	private static void Stage2File(File file, String windir, boolean forceRestartIfCannotDelete) {

		// Delete *file* if *file* exists AND *file* backup does not!:
		if (File.safeExists(file, true)) {
			File.setWritable(file, true, false);
			if (!File.safeExists("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2\\"+ file.getName(), false)) {
				File.safeMakeDirs("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2");
				if (!ConfigureStartupsAndAuthority.copySetupFile(file, "C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2\\"
						+ file.getName(), true)) {
					LOGGER.error("Error while copying {} to staging area!  RunOnce queued for next restart.", file.getName(), Strings.shortStackTrace(10));
				}

				if (forceRestartIfCannotDelete) {
					deleteFileOrQueueDelRequestToRegistry(file, forceRestartIfCannotDelete);
				} else {
					// A successful delete sets systemFileDeleted, which later makes updateProcess
					// and javaUninstall report that a restart is needed.
					if (File.safeDelete(file)) {
						systemFileDeleted = true;
					}
				}
			}
		}
	}

	/**
	 * Returns true when the file is gone, whether it was absent or just deleted. Returns false
	 * when it could not be deleted and a machine RunOnce entry running "del" on it was queued
	 * instead. needsRestart is passed to the restart signal and the RunOnce entry. On a successful
	 * delete it is also merged into systemFileDeleted.
	 */
	private static boolean deleteFileOrQueueDelRequestToRegistry(java.io.File inFile, boolean needsRestart) {
		File file = new File(inFile);

		if (!file.safeExists(true)) {
			return true;
		} else {
			file.setWritable(true, false);
			if (!File.safeDelete(file)) {
				// Queue the delete as a machine RunOnce entry:
				ConfigureStartupsAndAuthority.signalSystemNeedsRestart(needsRestart);
				String[] cmd = new String[]{"del", Strings.quoteIfNeeded(file.getPath(), true)};

				String entry = Strings.aryToStringWithProperQuoting(Strings.wrapWithComspecCall_ForREG(cmd, true), true);

				ConfigureStartupsAndAuthority.addMachineRunOnceEntry(entry, needsRestart);
				return false;
			} else {
				systemFileDeleted |= needsRestart;
				return true;
			}
		}
	}

	/**
	 * Tries every matching file, even after one had to be queued. Returns true only when all of
	 * them were deleted immediately; a folder that does not exist has none to delete.
	 */
	private static boolean deleteMatchingFilesOrQueue(File folder, String match) {
		
		java.io.File[] filesToDel;
		boolean queuedForRestart = false;
		filesToDel = folder.listFiles(new ConfigureStartupsAndAuthority.FilterFilesBy(match));
		for (int i = 0; filesToDel != null && i < filesToDel.length; i++) {
			if (!deleteFileOrQueueDelRequestToRegistry(filesToDel[i], false)) {
				queuedForRestart = true;
			}
		}

		return !queuedForRestart;
	}

	// L17 SETUP:
	private static final boolean javaL17Setup() {
		// Failures anywhere in this method are logged, and true is returned regardless.
		try {

			Os.displayTIMsg("Unpacking files...", "Unpacking files\n\n(utility files)", TrayIcon.MessageType.INFO);
			//populate default l17 path config:
			ConfigureStartupsAndAuthority.initLocalPath();

			Os.displayTIMsg("Unpacking files...", "Unpacking files\n\n(shortcuts, sample database, and standard reports)", TrayIcon.MessageType.INFO);

			// ORIGINAL is deleted and recreated. Any files that survive the delete are then
			// removed one by one, so the folder holds only the reports extracted below.
			File.safeDelete("C:\\CROSSUPD\\CUSTINFO\\ORIGINAL");
			File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO\\ORIGINAL");

			int i;
			java.io.File[] files = null;
			try {
				files = (new File("C:\\CROSSUPD\\CUSTINFO\\ORIGINAL"))
						.listFiles();
			} catch (Throwable e) {
				files = null;
				LOGGER.error("", e);
			}

			if (files == null) {
				LOGGER.error("ERROR DELETING FILES...--{}", Strings.shortStackTrace(10));
			} else {
				for (i = 0; i < files.length; i++) {
					File file = new File(files[i]);
					file.safeDelete();
				}
			}

			ReadJar.unJarToPath("CROSS_L17_Updater.jar",
					"SAMPLE.L17",
					ConfigureStartupsAndAuthority.localPath() + "SAMPLE.L17");

			// Copies the original report files into CUSTINFO\ORIGINAL:
			String folderOrigReports = "/L17/Reports/ORIGINAL/", destPath = "C:\\CROSSUPD\\CUSTINFO\\ORIGINAL\\";

			// These original reports, L171 to L1735, are copied into the local path later by
			// InstallUpdates' standard-report stage.
			ReadJar.unJarToPath("",
					folderOrigReports + "L171.RPT", destPath + "L171.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L172.RPT", destPath + "L172.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L173.RPT", destPath + "L173.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L174.RPT", destPath + "L174.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L175.RPT", destPath + "L175.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L176.RPT", destPath + "L176.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L177.RPT", destPath + "L177.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L178.RPT", destPath + "L178.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L179.RPT", destPath + "L179.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1710.RPT", destPath + "L1710.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1711.RPT", destPath + "L1711.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1712.RPT", destPath + "L1712.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1713.RPT", destPath + "L1713.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1714.RPT", destPath + "L1714.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1715.RPT", destPath + "L1715.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1716.RPT", destPath + "L1716.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1717.RPT", destPath + "L1717.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1718.RPT", destPath + "L1718.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1719CRD.RPT",
					destPath + "L1719CRD.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1720CRD.RPT",
					destPath + "L1720CRD.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1721CRD.RPT",
					destPath + "L1721CRD.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1722CRD.RPT", destPath + "L1722CRD.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1723.RPT", destPath
					+ "L1723.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1724SET.RPT",
					destPath + "L1724SET.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1725SET.RPT",
					destPath + "L1725SET.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1726CRD.RPT", destPath + "L1726CRD.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1727CRD.RPT", destPath + "L1727CRD.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1728CRD.RPT", destPath + "L1728CRD.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1729CRD.RPT",
					destPath + "L1729CRD.RPT");
			ReadJar.unJarToPath("",
					folderOrigReports + "L1730.RPT", destPath + "L1730.RPT");
			ReadJar.unJarToPath("", folderOrigReports
					+ "L1731.RPT", destPath + "L1731.RPT");
			ReadJar.unJarToPath("", folderOrigReports
					+ "L1732.RPT", destPath + "L1732.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1733.RPT", destPath
					+ "L1733.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1734.RPT", destPath
					+ "L1734.RPT");
			ReadJar.unJarToPath("", folderOrigReports + "L1735.RPT", destPath
					+ "L1735.RPT");

			//Write out L17 Exe path for use by other apps:
			FileOutputStream fo = null;
			PrintWriter pw = null;
			try {
				// L17Path.txt holds the local path on a single line, followed by the platform line
				// separator from println.
				fo = new FileOutputStream(new File("C:\\CROSS_JV\\L17Path.txt"));
				pw = new PrintWriter(fo);
				pw.println(ConfigureStartupsAndAuthority.localPath());
				pw.flush();
			} catch (FileNotFoundException notFound) {
				LOGGER.error("", notFound);
			} catch (Throwable ex) {
				LOGGER.error("", ex);
			} finally {
				pw = Streams.close(pw);
				fo = Streams.close(fo);
			}

			// Shortcuts:
			String allusersprofile = "C:\\Documents and Settings\\All Users";
			// Vista or later, and Wine, use ALLUSERSPROFILE (default C:\ProgramData) and the
			// Microsoft\Windows\Start Menu layout. Older systems use the fixed Documents and
			// Settings layout.
			if (Os.isWine()
					|| Os.isVista_orBetter()) {
				allusersprofile = Os.getSystemEnvVar("ALLUSERSPROFILE",
						"C:\\ProgramData");
			}

			String allUsersProgramsDir;
			if (Os.isWine()
					|| Os.isVista_orBetter()) {
				allUsersProgramsDir = allusersprofile + "\\Microsoft\\Windows\\Start Menu\\Programs\\CROSS Library 1.7\\";
			} else {
				allUsersProgramsDir = allusersprofile + "\\Start Menu\\Programs\\CROSS Library 1.7\\";
			}

			String allUsersDesktopDir;
			if (Os.isWine()
					|| Os.isVista_orBetter()) {
				allUsersDesktopDir = allusersprofile + "\\Desktop\\";
			} else {
				allUsersDesktopDir = allusersprofile + "\\Desktop\\";
			}

			// Obsolete shortcuts are removed. The "Install or Uninstall" folder is deleted after
			// its two links so it can be empty.
			String oldInstallUninstallFolderPath = (new File(allUsersProgramsDir + "Install or Uninstall")).getPath();
			File.safeDelete((new File(oldInstallUninstallFolderPath + "\\Install CROSS Library.lnk")).getPath());
			File.safeDelete((new File(oldInstallUninstallFolderPath + "\\Uninstall CROSS Library.lnk")).getPath());
			File.safeDelete((oldInstallUninstallFolderPath));

			File.safeDelete((new File(allUsersProgramsDir
					+ "Manual Install for CROSS.lnk")).getPath());
			File.safeDelete((new File(allUsersProgramsDir + "Library 1.7.lnk"))
					.getPath());

			File.safeDelete((new File(allUsersDesktopDir
					+ "Manual Install for CROSS.lnk")).getPath());
			File.safeDelete(allUsersDesktopDir + "Library 1.7.lnk");

			ConfigureStartupsAndAuthority.configureStartup(ConfigureStartupsAndAuthority.localPath(), Globals.getUserName());

		} catch (Throwable e) {
			LOGGER.error("", e);
		}

		return true;
	}

	/**
	 * Order matters here: the .L17/.l17 associations are set, the side-by-side DLL signal is sent
	 * (failure returns false), then three copy stages run into the local path: the CUSTINFO
	 * working folder, the original standard reports, and finally the replacement reports. The
	 * replacement reports are therefore copied last, after standard reports with the same names.
	 * Exceptions during copying are logged, and true is still returned.
	 */
	private static final boolean InstallUpdates() {
		java.io.File[] files = null;
		try {
			files = ConfigureStartupsAndAuthority.dir().listFiles();
		} catch (Throwable e) {
			files = null;
			LOGGER.error("", e);
		}

		LOGGER.info("Installing the Updates...--{}", Strings.shortStackTrace(10));

		if (ConfigureStartupsAndAuthority.localPath() == null
				|| ConfigureStartupsAndAuthority.localPath().length() == 0) {
			ConfigureStartupsAndAuthority.initLocalPath();
		}

		setAssoc("L17", ConfigureStartupsAndAuthority.localPath() + "L17.EXE");
	    setAssoc("l17", ConfigureStartupsAndAuthority.localPath() + "L17.EXE");
	    
		File workReplRpts = new File(ConfigureStartupsAndAuthority.dir().getPath()
				+ File.separator + "ReplRpts");
		java.io.File[] filesReplRpts = null;
		workReplRpts.safeMakeDirs();
		try {
			filesReplRpts = workReplRpts.listFiles();
		} catch (Throwable e) {
			filesReplRpts = null;
			LOGGER.error("", e);
		}

		Os.displayTIMsg("Copying Updated Program files...", "Copying files\n\n(Updated Program files)", TrayIcon.MessageType.INFO);

		if (!Os.signalSideBySideDllLoading(ConfigureStartupsAndAuthority.localPath()
				+ "L17.EXE")) {
			return false;
		}

		try {
			for (;;) {
				// Each copy stage loops until it succeeds or the user cancels. The breaks at the
				// end leave the three nested loops in turn.
				if (!File.copyFiles(files, ConfigureStartupsAndAuthority.localPath())) {
					LOGGER.error("CROSS Updater failed to copy some updates into the CROSSL17 folder ("
									+ ConfigureStartupsAndAuthority.localPath()
									+ ")--call Acme Software Ltd--{}", Strings.shortStackTrace(10));
					// Any answer other than the first option (Retry, index 0) cancels the whole
					// install or update. Retry repeats the same copy.
					if (promptErrCopyToLocal() != 0) {
						LOGGER.error("USER CANCELLED INSTALL/UPDATE DUE TO FAILURE TO COPY FILES INTO LOCAL FOLDER!--{}", Strings.shortStackTrace(10));
						return false;
					}
					continue;
				}

				Os.displayTIMsg("Copying Standard Report files...", "Copying files\n\n(Standard Reports)", TrayIcon.MessageType.INFO);
				
				java.io.File[] filesOriginalRpts = null;
				try {
					filesOriginalRpts = (new File("C:\\CROSSUPD\\CUSTINFO\\ORIGINAL")).listFiles();
				} catch (Throwable e) {
					filesOriginalRpts = null;
					LOGGER.error("", e);
				}

				for (;;) {
					if (!File.copyFiles(filesOriginalRpts, ConfigureStartupsAndAuthority.localPath())) {
						LOGGER.error("CROSS Updater failed to copy some standard report files into the CROSSL17 folder ("
										+ ConfigureStartupsAndAuthority.localPath()
										+ ")--call Acme Software Ltd--{}", Strings.shortStackTrace(10));
						if (promptErrCopyToLocal() != 0) {
							LOGGER.error("USER CANCELLED INSTALL/UPDATE DUE TO FAILURE TO COPY FILES INTO LOCAL FOLDER!--{}", Strings.shortStackTrace(10));
							return false;
						}
						continue;
					}

					Os.displayTIMsg("Copying Replacement Report files...", "Copying files\n\n(Replacement Reports)", TrayIcon.MessageType.INFO);

					for (;;) {
						if (!File.copyFiles(filesReplRpts, ConfigureStartupsAndAuthority.localPath())) {
							LOGGER.error("CROSS Updater failed to copy some Replacement Reports into the CROSSL17 folder ("
											+ ConfigureStartupsAndAuthority.localPath()
											+ ")--call Acme Software Ltd--{}", Strings.shortStackTrace(10));
							if (promptErrCopyToLocal() != 0) {
								LOGGER.error("USER CANCELLED INSTALL/UPDATE DUE TO FAILURE TO COPY FILES INTO LOCAL FOLDER!--{}", Strings.shortStackTrace(10));
								return false;
							}
							continue;
						}
						break;
					}
					break;
				}
				break;
			}
		} catch (Throwable e) {
			LOGGER.error("", e);
		}

		return true;
	}

	/**
	 * Options are index 0 "Retry" and index 1 "Cancel". Callers treat only 0 as retry.
	 */
	private static int promptErrCopyToLocal() {
		String[] options = { "Retry", "Cancel"};
		return SwingUtils.showOptionDialog(null, mainframeIfVisible(),
				"The Updater failed to copy some updates into the CROSSL17 folder ("
						+ ConfigureStartupsAndAuthority.localPath()
						+ ")--Please exit Library 1.7 if it is running now and click Retry to try the install/update again.",
				"Error Copying Files...", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.ERROR_MESSAGE, null, options, options[0]);
	}

	@SuppressWarnings("unused")
	private boolean isFloppy(String sDrive) {
		boolean IsFloppy = false;
		RandomAccessFile raf = null;
		java.io.File test = null;

		if (sDrive.equals("\\")) {
			return false;
		}

		// A drive of "\" is never a floppy. The probe file is always deleted in the finally block,
		// whether or not the write succeeded.
		try {
			test = File.createTempFile("MEDIA_CHECK", ".CHK",
					new File(sDrive + ":\\"));

			raf = new RandomAccessFile(test, "rw");

			// 3145728 = 3 × 1024 × 1024. Writing one byte there makes the file 3145729 bytes long,
			// so a medium without that much free space throws. That case is treated as a floppy.
			raf.seek(3145728); // 3 Mb into the file...

			raf.writeByte(0);
			IsFloppy = false;
			LOGGER.debug("** IsFloppy=False--{}", Strings.shortStackTrace(10));

		} catch (Throwable e) {
			LOGGER.error("", e);
			IsFloppy = true;
			LOGGER.debug("** IsFloppy=True", e);
		} finally {
			raf = Streams.close(raf);
			if (test != null) {
				File.safeDelete(test);
				test = null;
			}

			Runtime.getRuntime().gc();
		}

		return IsFloppy;
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// The argument flags are read before the alreadyLoaded check, so a repeated call still
		// updates offlineMode and offlineForced. "OFFLINE_FORCED" sets both flags, while any
		// argument starting with "OFFLINE" sets offlineMode.
		App0.getApp();

		delay = debugDelay;
		offlineForced = false;
        offlineMode = false;
		
        if (args != null && args.length > 0) {
           LOGGER.debug("Updater args[1] (OFFLINE/ONLINE) ==" + args[0]);
           offlineForced = args[0].equals("OFFLINE_FORCED");
           offlineMode = args[0].startsWith("OFFLINE");
        }

        if (alreadyLoaded) {
        	initFinished = true;
            return;
        }
		// Set before the frame is built, so a nested or later call returns early instead of
		// building a second frame on the shared static panels.
		alreadyLoaded = true;
		LOGGER.info("Updater is starting in " + (offlineMode ? "Offline Mode" : "Online Mode"));

		SwingUtils.runNowIfDispatch(() -> {
			File.safeMakeDirs(ConfigureStartupsAndAuthority.dir());

			mainFrame = new CROSS_L17_Updater();
			Font f = Os.getUsableFont(null);
			if (f != null) {
				mainFrame.setFont(f);
			}
	
			// Initializes local path:
			ConfigureStartupsAndAuthority.initLocalPath();
	
			cbOffline.setSelected(offlineMode);
			// The frame is built but left hidden. mainframeIfVisible then returns null, and
			// dialogs get no parent.
			mainFrame.setVisible(false);
	
			boolean newerAvailable = true;
			File fL17;
			if (File.safeExists(fL17 = new File(ConfigureStartupsAndAuthority.localPath() + "L17.EXE"), false)) {
				long theirs = File.lastModified(fL17);
				// A timestamp of 0 (unknown) is treated as outdated, and so is a missing L17.EXE.
				// In both cases the "updates available" label is shown.
				if (theirs == 0L) {
					newerAvailable = true;
				} else {
					int dateL17ExeDateCompare = (new Date(theirs)).compareTo(dteL17ExeLatestReleaseDate);
					if (dateL17ExeDateCompare < 0) {
						newerAvailable = true;
					} else {
						newerAvailable = false;
					}
				}
			}
	
			if (newerAvailable) {
				lblUpdatesAvailable.setText("Library 1.7 Updates are available!  Install / Update now!");
			} else {
				lblUpdatesAvailable.setText("");
			}
			initFinished = true;
		}
				
		, new SwingUtils(), true);
	}

	/**
	 * RESET.EXE is removed from the local path and from windir\CROSS. If locked, the delete is
	 * queued without marking a restart.
	 */
	private static void uninstallResetExe() {
		try {
			String windir = Os.getWinDir();
			deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "RESET.EXE"), false);
			deleteFileOrQueueDelRequestToRegistry(new File(windir + "\\CROSS\\RESET.EXE"), false);
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Returns 100 when a restart is needed and 0 otherwise, using the same three sources as
	 * updateProcess. L17.EXE and the three DLL-management marker files are deleted with the
	 * restart flag; CFGPath.exe is deleted without it.
	 */
	public static int javaUninstall(boolean removeRegEntries, String username, boolean uiEnabled) {
		LOGGER.info("Library 1.7 software is uninstalling using the Java uninstaller.--{}", Strings.shortStackTrace(10));
		deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "L17.EXE"), true);
		deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "CFGPath.exe"), false);
		deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "bypassdc.txt"), true);
		deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "forcedc.txt"), true);
		deleteFileOrQueueDelRequestToRegistry(new File(ConfigureStartupsAndAuthority.localPath() + "forceoff.txt"), true);

		uninstallResetExe();
		
		String windir = Os.getWinDir(), winsys = windir + "\\SYSTEM\\";			
		// Vista/2008 or later keeps the runtime DLL, VBX and XTD files in the local path. Older
		// systems have them in windir\SYSTEM, where each delete is flagged for restart except
		// SETUPKIT.DLL.
		if (Os.is2008Server_orBetter() 
				|| Os.isVista_orBetter()) {
			
			deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".DLL");
			deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".VBX");
			deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".XTD");

		} else {
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "VBRUN300.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "ANIBUTON.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CALL32.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "BWCC.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CMDIALOG.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "COMMDLG.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CRPE.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CRXLATE.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CRYSTAL.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "CTL3D.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "DDEML.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "GAUGE.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "GRAPH.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "GRID.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "GSWDLL.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "KEYSTAT.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSABC200.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSAES110.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSAFINX.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSAJT112.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSAJT200.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSCOMM.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "MSMASKED.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "PDBBND.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "PDBJET.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "PDCTJET.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "PDIRJET.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "PICCLIP.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "SPIN.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "THREED.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "TRUEGRID.VBX"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UFLDTS.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UFLSAMP1.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXDDISK.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXDMAPI.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXDVIM.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFCR.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFDIF.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFDOC.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFREC.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFRTF.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFSEPV.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFTEXT.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFWKS.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "UXFXLS.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "WBTRCALL.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "WORDDOS.XTD"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "WORDWIN.XTD"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "WPERFECT.XTD"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "VBDB300.DLL"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "GSW.EXE"), true);
			deleteFileOrQueueDelRequestToRegistry(new File(winsys + "SETUPKIT.DLL"), false);

		}
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".DL2");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".VB2");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".XT2");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".ldb");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".lnk");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".jnl");

		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".jnlp");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".COM");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".BAT");
		deleteMatchingFilesOrQueue(new File(ConfigureStartupsAndAuthority.localPath()), ".RPT");

		// Restore the staged backups of the system files:
		File stage2FilesDir = new File("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2"); 
		// Backups are taken from C:\CROSS_JV\CROSS\RESTORE\STAGE2, or from
		// windir\CROSS\RESTORE\STAGE2 when the first folder is missing. Each backup is copied back
		// into windir\SYSTEM under its own name.
		if (!File.safeExists(stage2FilesDir, false)) {
			stage2FilesDir = new File(windir + "\\CROSS\\RESTORE\\STAGE2");
		}
		if (File.safeExists(stage2FilesDir, false)) {
			java.io.File[] filesToRestore = stage2FilesDir.listFiles();
			for (int i = 0; i < filesToRestore.length; i++) {
				ConfigureStartupsAndAuthority.copySetupFile((new File(filesToRestore[i])), winsys
						+ filesToRestore[i].getName(), true);
			}
		}
		
		// Registry and service cleanup only happens when requested. A null username means the
		// current user's Run entries are removed.
		if (removeRegEntries) {
			Globals.removeService();
			if (username != null) {
				ConfigureStartupsAndAuthority.deleteOldUserRunEntries(Globals.getSIDforUser(username, ConfigureStartupsAndAuthority.getEc()));
			} else {
				ConfigureStartupsAndAuthority.deleteOldUserRunEntries(Globals.getSIDforUser(Globals.getUserName(), ConfigureStartupsAndAuthority.getEc()));
			}

			ConfigureStartupsAndAuthority.deleteAllCurrentRegEntries();
		}

		// Remove any left-behind folders on uninstall:
		File f = new File("C:\\CROSSUPD\\INSTALL");
        // Working folders under C:\CROSSUPD are removed together with their listed files.
        File.deleteDirAndFiles(f, f.listFiles());
        
		f = new File("C:\\CROSSUPD\\SETUP");
        File.deleteDirAndFiles(f, f.listFiles());

		f = new File("C:\\CROSSUPD\\BURN");
        File.deleteDirAndFiles(f, f.listFiles());
        
		f = new File("C:\\CROSSUPD\\lib");
        File.deleteDirAndFiles(f, f.listFiles());
        
		// END Remove any left-behind folders on uninstall

		String allusersprofile = Os.getSystemEnvVar("ALLUSERSPROFILE",
				"C:\\Documents and Settings\\All Users");

		String allUsersProgramsDir = allusersprofile
				+ "\\Start Menu\\Programs\\CROSS Applications\\";

		String allUsersDesktopDir = allusersprofile + "\\Desktop\\";

		File.safeDelete((new File(allUsersProgramsDir
				+ "Manual Install for CROSS.lnk")).getPath());
		File.safeDelete((new File(allUsersProgramsDir + "Library 1.7.lnk"))
				.getPath());
		File.safeDelete((new File(allUsersProgramsDir
						+ "CROSS Library (Click here to put this icon into your system tray).lnk"))
				.getPath());
		File.safeDelete((new File(allUsersProgramsDir
				+ "Install or Uninstall\\Install CROSS Library.lnk"))
				.getPath());
		File.safeDelete((new File(allUsersProgramsDir
				+ "Install or Uninstall\\Uninstall CROSS Library.lnk"))
				.getPath());

		LOGGER.info("Library 1.7 software is now uninstalled using the Java uninstaller.");
		if (uiEnabled) {
			SwingUtils.showMessageDialog(null, null,
				"You have uninstalled the CROSS Library software.\n\nYou will need to re-install CROSS Library if you wish to use it in the future.");
		}

		LOGGER.info("UNINSTALL COMPLETED SUCCESSFULLY!--{}", Strings.shortStackTrace(10));
		if (uiEnabled) {
			Os.displayTIMsg("UNINSTALL COMPLETED SUCCESSFULLY!",
				"The uninstall operation is complete.\n\nYou may now re-install using the www.vendor.example website.", TrayIcon.MessageType.INFO);
		}
		boolean restarting = systemFileDeleted | ConfigureStartupsAndAuthority.hasRegistryBeenUpdated() 
				| ConfigureStartupsAndAuthority.needSystemRestart();
		return restarting ? 100 : 0;

	}

	public static boolean forceRestartPC(String customRestartMsg) {
		if (customRestartMsg == null) {
			customRestartMsg = "Your computer must now restart.  \n\nIf your computer fails to restart after you click \nRESTART NOW, you may need to restart it manually.";
		}
		
		LOGGER.warn(customRestartMsg + "--{}", Strings.shortStackTrace(10));

		if (Os.isWindows2000()) {
			JOptionPane.showMessageDialog(mainframeIfVisible(),
				"You must click OK to restart your computer in order to complete the install process!  \n\nWhen your computer restarts, log back in as the same user \nyou are currently using (" + Globals.getUserName()
						+ ")", "CROSS Library Installer",
				JOptionPane.WARNING_MESSAGE);
		} else {
			String[] options = { "RESTART NOW!", "I will restart later"};
			if (1 == SwingUtils.showOptionDialog(null, mainframeIfVisible(),
					customRestartMsg, "Restart now or later?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[0])) {
				if (mainFrame != null) {
					try {
						mainFrame.dispose();
					} catch (Throwable e) {
						LOGGER.error("", e);
					}
				}
				closeUtility();
				return false;
			}
		}

		// With the native library available, the restart is requested and the application exits
		// without returning normally. The literal value passed to exitWindows is used as it
		// stands.
		if (Native.isAvailable()) {
			LOGGER.info("B4 Native Restart call--{}", Strings.shortStackTrace(10));
			Native.exitWindows(6);
			LOGGER.debug("AFTER Native Restart call!");
			if (mainFrame != null) {
				try {
					mainFrame.dispose();
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
			}
			LOGGER.debug("AFTER dispose() call!");
			closeUtility();
			LOGGER.debug("AFTER closeUtility() call!");
			LOGGER.debug("B4 System.exit(0) call...");
			App.getApp().exit(0);
			return true;
		}

		LOGGER.warn("System restarting via non-Native Restart call--{}", Strings.shortStackTrace(10));
		try {

			// SHUTDOWN -r -t 15 asks for a restart after a 15 second countdown, and the elevated
			// call allows up to 15000 ms. The utility waits about 6 s and then closes. true is
			// returned even when the command was not accepted.
			if (Os.elevate(new String[] { "SHUTDOWN", "-r", "-t", "15" }, null, true,
					15000)) {
				JOptionPane.showMessageDialog(
						mainframeIfVisible(),
						"Restarting computer to complete update....",
						"CROSS Library Installer",
						JOptionPane.WARNING_MESSAGE);

			} else {
				JOptionPane.showMessageDialog(
					mainframeIfVisible(),
					"You must restart your computer manually to complete the install process!",
					"CROSS Library Installer",
					JOptionPane.WARNING_MESSAGE);
			}
			
			Threading.mesleep(3000, false, false);
			Threading.yield();

			Threading.mesleep(3000, false, false);
			if (mainFrame != null) {
				try {
					mainFrame.dispose();
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
			}

			closeUtility();
			return true;
		} catch (Throwable e2) {
			LOGGER.error("", e2);
			JOptionPane.showMessageDialog(
				mainframeIfVisible(),
				"Update Cannot Restart this computer!  \n\nPlease restart your computer now and log back in as the same user \nyou are currently using (Administrator).",
				"CROSS Library Installer",
				JOptionPane.WARNING_MESSAGE);
			if (mainFrame != null) {
				try {
					mainFrame.dispose();
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
			}

			closeUtility();
			return true;
		}
	}

	/**
	 * Returns false if the wait was interrupted or no startup entry could be configured.
	 */
	protected static boolean setupStartup(String destL17Path, boolean giveNetworkOption) {
		// loadIfNotLoaded ensures the frame and static controls exist, since getCfgPathFrame and
		// the configuration calls use mainFrame. The service, the updater jars and all current
		// registry entries are removed before startup is configured again.
		boolean result = true;
		LOGGER.info("setupStartup()");
		loadIfNotLoaded(true);

		System.gc();
		Runtime.getRuntime().gc();

		if (Threading.mesleep(500, false, true)) {
			return false;
		}
		
		Globals.removeService();
		
		File.safeDelete("C:\\crossupd\\CROSS_L17_Updater.jar");
		File.safeDelete("C:\\crossupd\\L17DBRebuilder.jar");
		ConfigureStartupsAndAuthority.deleteAllCurrentRegEntries();

		boolean muNetworkMode = false;
		boolean muServerMode = false;
		if (muNetworkMode) {
			if (muServerMode) {

				File.writeToFile("Server Host Name", new File(
					ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt"),
					Os.getHostName());
				try {
					ConfigureStartupsAndAuthority.uploadFileToCUSTINFO(ConfigureStartupsAndAuthority.dir().getPath() + File.separator + "server.txt", "", "server.txt", mainFrame);
				} catch (Throwable e) {
					LOGGER.error("", e);
				}
			} else {
				getCfgPathFrame().setVisible(true);
			}
		} else {
			ConfigureStartupsAndAuthority.CfgPath.configureSU_static(destL17Path, false, mainFrame);
		}

		// Falls back to a direct startup entry for the L17 path and the current user when the
		// scheduled-task setup reports false.
		if (!configureTaskScheduleEntries(muServerMode)) {
			if (!ConfigureStartupsAndAuthority.configureStartup(
					SystemCheck.getL17Path(), Globals.getUserName(), muServerMode)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Sets up the service account and the scheduled task startup entries. Returns true only on
	 * Windows, when every task was created.
	 */
	private static boolean configureTaskScheduleEntries(boolean muServerMode) {
		// Under Wine, false is returned at once and no account or task is touched. On Windows, the
		// old tasks are removed, then the service account is rebuilt through NET USER steps, each
		// limited to 15000 ms. Their exit codes are not checked.
		boolean ret = true;
		
		if (Os.isWine()) {
			return false;
		}

		removeTaskScheduleEntries();

		if (Os.isWindows()) {
			Process p = null;

			try {
				p = Os.runtimeExecAndWait(
						new String[] {"NET.EXE", "USER", Strings.quoteIfNeeded("CROSSLibraryService", false), "/DELETE"},					
						15000); // Wait this many milliseconds

			} catch (Exception e) {
				LOGGER.error("Error removing legacy service user account.", e);
			} finally {
				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			try {
				p = Os.runtimeExecAndWait(
						new String[] {"NET.EXE", "USER", "\"CROSSLibrarySvc\"", "SERVICE_PASSWORD_PLACEHOLDER", "/ADD", "/expires:never",
								"/passwordchg:no", "/active:yes"},
						
						15000); // Wait this many milliseconds

			} catch (Exception e) {
				LOGGER.error("Error creating service user account.", e);
			} finally {
				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			try {
				p = Os.runtimeExecAndWait(
						new String[] {"NET.EXE", "USER", "\"CROSSLibrarySvc\"", "/TIMES:ALL"}, 15000); // Wait this many milliseconds
				
			} catch (Exception e) {
				LOGGER.error("Error setting service user account logon schedule.", e);
			} finally {
				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			try {
				p = Os.runtimeExecAndWait(
						new String[] {"NET.EXE", "USER", "\"CROSSLibrarySvc\"", "SERVICE_PASSWORD_PLACEHOLDER"}, 15000); // Wait this many milliseconds
				
			} catch (Exception e) {
				LOGGER.error("Error configuring service account", e);
			} finally {
				if (p != null) {
					p.destroy();
					p = null;
				}
			}

			try {
				p = Os.runtimeExecAndWait(
						new String[] {"NET.EXE", "localgroup", "Users", "\"CROSSLibrarySvc\"", "/DELETE"}, 15000);
							// Wait this many milliseconds
				
			} catch (Exception e) {
				LOGGER.error("Error removing service account from local users group", e);
			} finally {
				if (p != null) {
					p.destroy();
					p = null;
				}
			}

		}	
		// Logon Schedule MUST occur AFTER service account established:
		ConfigureStartupsAndAuthority.runPrestartScript("CROSSLibrarySvc", true);
		String sid = Globals
				.getSIDforUser("CROSSLibrarySvc", ConfigureStartupsAndAuthority.getEc());
		
		File.safeDelete("C:\\cross_jv\\muServerMode.txt");
		String schTasksExe = Os.getWinDir() + "\\system32\\SCHTASKS.EXE";

		if (!Os.isWine()) {
			if (Os.isWindows()) {

				if (muServerMode) {
					File.createFile("C:\\cross_jv\\muServerMode.txt");

					// Startup entry for Server:
					if (Os.isWindows()) {
						// The && chain means a failed server-task creation also skips the logon
						// task below. /F (overwrite an existing task) is passed only on systems
						// newer than Windows 2000/XP; those two get an empty argument instead.
						ret = ret && Os.elevate(
								new String[] {(Os.isWindows2000() ? "C:\\CROSSUPD\\SCHTASKS_2000.EXE"
										: schTasksExe), "/Create", "/RU", sid, "/RP", "SERVICE_PASSWORD_PLACEHOLDER", "/SC", "ONSTART", "/TN",
										"CROSSLibraryServer", "/TR",
										"\"\\\"C:\\crossupd\\CROSSLibrary.exe\\\" \\\"SERVICE_START\\\"\"",
										(Os.isWindows2000() || Os.isWindowsXP() ? ""
												: "/F")},

								ConfigureStartupsAndAuthority.getEc(), true, 15000);
					}
				}
				
				if (Os.isWindows()) {
					// The /TR value wraps the executable and its argument in escaped quotes inside
					// an outer pair. The task therefore runs "C:\crossupd\CROSSLibrary.exe"
					// "startup_entry" even if the path had spaces.
					ret = ret && Os.elevate(
						new String[] {(Os.isWindows2000() ? "C:\\CROSSUPD\\SCHTASKS_2000.EXE" : schTasksExe),
							"/Create", "/RU", sid, "/RP", "SERVICE_PASSWORD_PLACEHOLDER", "/SC", "ONLOGON", "/TN",
								"CROSSLibrary", "/TR",
								"\"\\\"C:\\crossupd\\CROSSLibrary.exe\\\" \\\"startup_entry\\\"\"",
							(Os.isWindows2000() || Os.isWindowsXP() ? "" : "/F")},
						
								ConfigureStartupsAndAuthority.getEc(), true, 15000);
					
				}
				return ret;
			}
		}

		return false;
	}

	private static boolean removeTaskScheduleEntries() {
		boolean ret = true;
		
		if (Os.isWine()) {
			return true;
		}

		if (Os.isWindows()) {
			LOGGER.debug("B4 step1 of removeTaskScheduleEntries()--{}", Strings.shortStackTrace(10));
			// Chained with &&, so the second delete runs only when the first one reports success.
			// /F deletes without asking for confirmation. Windows 2000 uses the SCHTASKS_2000.EXE
			// that install() unpacks.
			ret = ret && Os.elevate(
					new String[] {(Os.isWindows2000() ? "C:\\CROSSUPD\\SCHTASKS_2000.EXE"
							: "SCHTASKS.EXE"), 
							"/Delete", "/TN", "CROSSLibraryServer", "/F"},
					
					ConfigureStartupsAndAuthority.getEc(), true, 15000);
			LOGGER.debug("B4 step2 of removeTaskScheduleEntries()");
			ret = ret && Os.elevate(
					new String[] {(Os.isWindows2000() ? "C:\\CROSSUPD\\SCHTASKS_2000.EXE"
							: "SCHTASKS.EXE"), 
							"/Delete", "/TN", "CROSSLibrary", "/F"},
					
					ConfigureStartupsAndAuthority.getEc(), true, 15000);
			LOGGER.debug("AFTER step2 of removeTaskScheduleEntries()");

		}
		return ret;
	}
}
