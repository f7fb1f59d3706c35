/*
 * Acts as a helper process that is either started directly through main or started once through
 * init, and then takes further requests through exec. main applies firewall or task-kill requests
 * given as arguments. It then configures the firewall for the library executable and stops an old
 * helper service if one is running. exec returns -1 when the password does not match. It sends
 * commands whose first element is "RMI" on to the install, uninstall, problem-report, updater and
 * restart helpers, and wraps any other command in a shell call and launches it. Every one of those
 * helpers first calls loadUpdaterIfNotLoaded, so the updater's main frame has finished
 * initializing before they touch it. Integer results use 0 for success and 1 or -1 for failure,
 * except that uninstall passes on the updater's own code.
 */
package com.solrovio.crosselevatedtaskm;

import CROSS.L17.utilities.CROSS_L17_Updater;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.client.Os;
import CROSS.global.Globals;
import CROSS.global.LocalProcess;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.app.AppClient;
import CROSS.global.firewall.Firewall;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.local.interf.ICROSSElevatedTask;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import CROSS.os.jar.ReadJar;
import CROSS.os.ui.ProgressCalculator;

import client.RequiredOperationClientProtocol;
import client.interf.ISystemCheck;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;

/**
 *<b>CROSSElevatedTask</b><br/>
 * <p>
 * <b>Abstract:</b><br/>
 * Runs as a separate, elevated JVM process and carries out requested work.
 * It will execute programs and watch them finish (returning their int return
 * value), shut down, configure the firewall, unjar files and install,
 * reinstall or uninstall the library.
 * </p>
 */

public final class CROSSElevated
	implements 
		ICROSSElevatedTask {
	final static Logger LOGGER = LogInit.getLogger();
	private String strAlias;
	/**
	 * Version label written to the log each time main starts.
	 */
	private static final String codeVersion = "2019-11-02 Rev. a";
	static {
		// An application client is created only when no application is initialized yet, and this
		// happens before the property lookups below read from it.
		if (!App0.app_initialized())
			new AppClient();
		LOGGER.debug("CROSSElevatedTask static init trace");
		// The five property values are joined with no separator between them.
		System.out.println("Properties: " + AppClient.getProperty("CName")
				+ AppClient.getProperty("vmSpawnType")
				+ AppClient.getProperty("vmSelection")
				+ AppClient.getProperty("exePath")
				+ AppClient.getProperty("exeName"));
		LOGGER.debug("CROSSElevatedTask static init trace");
	}
	/**
	 * Guarded by lock, so main runs at most once through init.
	 */
	private static volatile boolean initialized = false;
	private static final Object lock = new Object();

	/**
	 * @return the instance ID of this application
	 */
	@Override
	public final String getInstanceID() {
		return AppClient.getMyInstanceID();
	}

	/**
	 * Runs {@link #main(String[])} once.
	 */
	public void init() {
		// The lock is held for the whole run of main. A second caller blocks until that run ends
		// and then finds the flag already set.
		synchronized (lock) {
			if (!initialized) {
				// The flag is set before main runs, so main is not run again through init even if
				// the first run throws.
				initialized = true;
				// The single empty argument matches neither FIREWALL nor TASKKILL, and with only
				// one argument there is no INSTALLING check. Execution therefore goes straight to
				// the unconditional steps below.
				main(new String[] { "" });
			}
		}
	}

	public static void main(final String[] args) {
		LOGGER.debug("Starting CROSSElevatedTask... "+codeVersion);
		AppClient.setMode(App0.runmode.RUNNING);

		// The run mode is chosen from args[2], whatever args[0] holds. For example, {"FIREWALL",
		// "app.exe", "INSTALLING"} configures the firewall for app.exe in INSTALLING mode.
		if (args.length>2 && args[2].equals("INSTALLING"))
			AppClient.setMode(App0.runmode.INSTALLING);

		if (args.length > 0) {
			LOGGER.debug("context--{}", Strings.shortStackTrace(10));
			if (args[0].equals("FIREWALL")) {
				LOGGER.debug("Configuring Firewall...");
				// A FIREWALL argument with no path after it only logs.
				if (args.length > 1)
					Firewall.configureFirewall(args[1]);
			} else if (args[0].equals("TASKKILL")) {
				LOGGER.debug("Killing task...");
				// The task name is read from args[3], so TASKKILL needs at least four arguments.
				// With fewer, nothing is killed.
				if (args.length > 3) {
					LOGGER.debug("Killing task: {}", args[3]);
					try {
						Os.taskkill_NoElevation(args[3], null);
					} catch (final IOException e) {
						LOGGER.error("",e);
					}
				}
			}
		}

        // Runs on every start, whatever the arguments were, for the fixed updater executable path.
        Firewall.configureFirewall("C:\\CROSSUPD\\CROSSLibrary.exe");

        LOGGER.info("Starting CROSSElevatedTask... {}", codeVersion);

        LOGGER.info("CROSSElevatedTask Started... Code {}", codeVersion);

        // Each net.exe call is given 8000 as its wait limit. Any returned process is destroyed
        // afterwards, whether or not it has ended.
        if (Globals.isOldLibraryHelperServiceRunning()) {
            Process process = Os.runtimeExecAndWait(new String[] {
                "net.exe", "stop",
                "\"CROSS Library 1.7 Helper Server\"" }, 8000);
            if (process!=null) {
                process.destroy();
            }
            // The stop request is issued a second time.
            process = Os.runtimeExecAndWait(new String[] {
                "net.exe", "stop",
                "\"CROSS Library 1.7 Helper Server\"" }, 8000);
            if (process!=null) {
                process.destroy();
            }
            process = null;
        }

        // When shutdown is already under way, the application exits with 0 and the final log line
        // is skipped.
        if (Threading.isShuttingDown()) {
            AppClient.getApp().exit(0);
            return;
        }
		LOGGER.debug("After configuration...");
	}

	/**
	 * The password is checked before cmd is read at all. After that, cmd must hold at least one
	 * element, and each RMI subcommand reads further elements. The returned object is an Integer
	 * for RMI commands and for launches that wait, and the launched Process for launches that do
	 * not wait.
	 */
	public Object exec(final String psw, final String[] cmd, final boolean wait) {
		if (!Os.passwordMatch(psw))
			return -1;
		LOGGER.debug("--{}", Strings.shortStackTrace(10));
		LOGGER.debug("calling exec(" + Strings.aryToString(cmd, " ") + ")");

		// RMI Calls...
		if (cmd[0].equals("RMI")) {
			// The subcommand is upper-cased in the caller's own array, so "firewall" matches
			// FIREWALL. cmd[0] must still be exactly "RMI".
			cmd[1] = cmd[1].toUpperCase();
			if (cmd[1].equals("FIREWALL")) {
				return Firewall.configureFirewall(cmd[2]);
			} else if (cmd[1].equals("UNJARFILE")) {
				try {
					// cmd[2] and cmd[3] are passed with an empty first argument. A true result
					// gives 0, while a false result or any Throwable gives 1.
					if (ReadJar.unJarToPath("", cmd[2], cmd[3]))
						return 0;
				} catch (final Throwable e) {
					LOGGER.error("",e);
				}
				return 1;
			} else if (cmd[1].equals("SENDPROBLEMREPORT")) {
				return sendProblemReport();
			} else if (cmd[1].equals("SHOWUPDATER")) {
				return showUpdater();
			} else if (cmd[1].equals("SHUTDOWN")) {
				// The application is told to exit with 0; 0 is returned only if exit returns.
				AppClient.getApp().exit(0);
				return 0;
			} else if (cmd[1].equals("TASKKILL")) {
				// An IOException from the kill is only logged, and the application still exits
				// afterwards.
				try {
					Os.taskkill_NoElevation(cmd[2], null);
				} catch (final IOException e) {
					LOGGER.error("",e);
				}
				AppClient.getApp().exit(0);
			} else if (cmd[1].equals("CLEARCUSTOMERINFO")) {
				return clearCustomerInfo();
			} else if (cmd[1].equals("CFGPATH")) {
				return cfgPath();
			} else if (cmd[1].equals("GRANTAUTHORITY")) {
            // cmd[2] is optional and defaults to "NOPROMPT".
            return ConfigureStartupsAndAuthority.grantAuthorityForUsingAccountsAndThisOne(
                        cmd.length>2?cmd[2]:"NOPROMPT", true);
			} else if (cmd[1].equals("REINSTALL")) {
					// This branch reads cmd[2] as the instance IDs and cmd[4] as the
					// network-option flag; cmd[3] is not read here.
					return reinstall(cmd[2], cmd[4].equals("HIDE_NETWORK_MODE"));
			} else if (cmd[1].equals("INSTALL")) {
				// Before installing, an uninstall runs with no restart and no service or startup
				// restore, and its result is discarded. cmd[2] equal to "offline" in any case
				// selects offline mode. cmd[3] holds the instance IDs, and cmd[4] equal to
				// "HIDE_NETWORK_MODE" hides the network option.
				uninstall(false,cmd[3],false);
				return install(cmd[2].equalsIgnoreCase("OFFLINE"),cmd[3],cmd[4].equals("HIDE_NETWORK_MODE"));
			} else if (cmd[1].equals("UNINSTALL")) {
				// The uninstall code is returned as is. A code of 100 has already led uninstall to
				// request a restart.
				return  uninstall(true,cmd[2],true);
			} else if (cmd[1].equals("ISUPDATING")) {
				// The mapping is inverted relative to a boolean: 0 means an update is in progress
				// and 1 means it is not.
				if (CROSS_L17_Updater.isUpdating())
					return 0;
				return 1;
			} else if (cmd[1].equals("RESTART")) {
				String s=null;
				if (cmd.length>2)
					s = cmd[2];
				// cmd[2], when present, is handed to the restart call. The dialog appears only
				// when that call returns false.
				if (!CROSS_L17_Updater.forceRestartPC(s))
					SwingUtils
							.showMessageDialog(
									null,
									null,
									"When you restart your computer later, the CROSS Library installation will be completed.",
									"Restart your computer...",
									JOptionPane.INFORMATION_MESSAGE);
			}
			// Any subcommand that reaches here returns -1. That includes unrecognized names and
			// RESTART, whether or not the restart was started.
			return -1;
		}

		// Non-RMI calls...
		final String[] cmd2 = Strings.wrapWithComspecCall(cmd, true, true);
		LocalProcess rp = Os.launchWOElevationProcess(cmd2, -1, null);
		if (wait) {
			// pid only appears in the log line. If getPID throws, it stays 0.
			int result, pid = 0;
			try {
				pid = rp.getPID();
			} catch (final Throwable e) {
				LOGGER.error("",e);
			}
			// waitFor gives the process exit code, and that code is returned. An interrupt keeps
			// waiting unless shutdown is under way. An IllegalThreadStateException leads to a 750
			// sleep, and a true result from that sleep ends the wait. Leaving the loop this way
			// returns -1.
			while (rp != null) {
				try {
					result = rp.getProcess().waitFor();
					LOGGER.debug(
							"PID: {} Result: {} for exec({})--{}",
							pid, result, Strings
									.aryToString(cmd2, " "),
							Strings.shortStackTrace(10));
					return result;
				} catch (final InterruptedException e) {
					LOGGER.warn("",e);
					if (Threading.isShuttingDown())
						break;
				} catch (final IllegalThreadStateException e) {
					if (Threading.mesleep(750, false, true))
						break;
				}
			}
			return -1;
		}
		LOGGER
				.debug("Before building a remotable instance of the Process object--{}",
						Strings.shortStackTrace(10));
		// Without wait, the caller receives the Process itself rather than an exit code.
		return rp.getProcess(); // build a remotable instance of the Process
								// object
	}

	/**
	 * Turns the boolean report result into 0 for success or 1 for failure. Any Throwable also
	 * gives 1.
	 */
	private final static int sendProblemReport() {
		int ret = 0;
        loadUpdaterIfNotLoaded();
        try {
                if (!sendProblemReport_Boolean())
                    ret = 1;
        } catch (Throwable e) {
            LOGGER.error("",e);
            ret = 1;
        }
		return ret;
	}

	/**
	 * Shows a progress display and extracts and runs a report script with the L17 path and server
	 * as its arguments. If the script exits with 0, it uploads SysInfo.txt and then
	 * CROSSAllLog.txt. The result is true only when the script succeeds, both multipart bodies are
	 * built with status 200–299, and both posts return status 200–299. Any failed step leaves it
	 * false.
	 */
	public final static boolean sendProblemReport_Boolean() throws IOException {
		boolean ret = false;
		LocalProcess rp;
        final ProgressCalculator progressCalculator = new ProgressCalculator(null, 0, false);
        loadUpdaterIfNotLoaded();

        // Progress is measured by download throughput against estimates of 5*60 = 300 seconds and
        // 10*1000*1000 = 10,000,000 bits.
        SwingUtils.runNowIfDispatch(() -> {
                try {
                    // A failure to set the wait cursor is only logged, so the progress display
                    // still starts.
                    SwingUtils.ensureValidRootFrame(null).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                } catch (Throwable t) {
                    LOGGER.warn("error setting default frame", t);
                }
                progressCalculator.setCalcProgressByDownloadThroughput();
                progressCalculator.setTimeEstimateInSeconds(5*60);
                progressCalculator.setDownloadBitsEstimate(10*1000*1000);
                progressCalculator.start(
                        "Gathering system information and log data to submit to Acme Corp.",
                        "L17", null, "This operation can take several minutes...Please wait..."
                        );
            }, new SwingUtils(), false);

        // Compile the system information and log data, then upload both over HTTP.
        try {
            final String localPath = SystemCheck.getL17Path();
            File localFolder = new File(localPath);
            // The L17 folder is created before its path is handed to the script.
            localFolder.safeMakeDirs();

            // The script is extracted from dynamic.jar to a fixed location before every report,
            // and it is then launched from that path.
            ReadJar.unJarToPath2("dynamic.jar", "CompileProblemReport.cmd", "C:\\CROSSUPD\\CompileProblemReport.cmd");

            LOGGER.debug("Launching the compileProblemReport.cmd");
            // An argument that contains a space is wrapped in double quotes so the script receives
            // it as one argument. For example, C:\My Lib\ is passed as "C:\My Lib\".
            final String[] cmd = new String[] {
                "C:\\crossupd\\CompileProblemReport.cmd",
                localPath.contains(" ") ? "\"" + localPath + "\"" : localPath,
                SystemCheck.getServer().contains(" ") ? "\"" + SystemCheck.getServer() + "\""
    				    : SystemCheck.getServer()
            };

            rp = Os.launchWOElevationProcess(cmd, -1, null);
            int pid = 0;
            try {
                // If getPID throws, pid stays 0, and 0 is then passed on to pumpLogsAndResult.
                pid = rp.getPID();
            } catch (final Throwable e) {
                LOGGER.error("",e);
            }
            if (rp!=null) {
                // Logs are pumped with a time limit of 5*60*1000 = 300,000. Only a result of 0
                // goes on to the uploads.
                if (Streams.pumpLogsAndResult(pid, cmd, rp.getProcess(), true, true, 5*60*1000L) == 0) {
                    ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);
                    HttpRequest req = HttpRequest.newRequest("UPLOAD_SYSTEMINFO");
                    // A null read of SysInfo.txt skips every upload and leaves the result false.
                    final byte[] sysInfoData = File.readFileToByteArray("C:\\CROSSUPD\\SysInfo.txt");

                    if (sysInfoData!=null) {
                        req.setHeader("targetFolder", "");
                        req.setHeader("filename", "SysInfo.txt");
                        // Builds the base64 multipart body, and its returned status is checked
                        // before anything is posted.
                        final Response sysInfoResponse = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", sysInfoData, true);
                        if (sysInfoResponse.getStatus()<=299 && sysInfoResponse.getStatus()>=200) {
                            // Built once and reused for the log-file post.
                            RequiredOperationClientProtocol protocol = new RequiredOperationClientProtocol(custIDAndLicName, SystemCheck.getContext());
                            final CROSSHttpResponse postResult = SystemCheck.getContext().postRequest(req, protocol, null, false, null, false, true);
                            Response response = postResult.response;
                            if (response!=null) {
                                if (response.getStatus()<=299 && response.getStatus()>=200) {

                                    // The log file is uploaded only after the system-information
                                    // post has returned a 2xx status.
                                    req = HttpRequest.newRequest("UPLOAD_LOGFILE");
                                    final byte[] logData = File.readFileToByteArray("C:\\opt\\db\\CROSSAllLog.txt");

                                    if (logData!=null) {
                                        req.setHeader("targetFolder", "");
                                        req.setHeader("filename", "CROSSAllLog.txt");
                                        final Response logResponse = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", logData, true);
                                        if (logResponse.getStatus()<=299 && logResponse.getStatus()>=200) {
                                            CROSSHttpResponse postResult2 = SystemCheck.getContext(null).postRequest(req, protocol, null, false, null, false, true);
                                            response = postResult2.response;
                                            if (response!=null) {
                                                // The one place that sets a true result. A status
                                                // such as 204 passes, while 300 does not.
                                                if (response.getStatus()<=299 && response.getStatus()>=200)
                                                    ret = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when an exception escapes, so the progress display is closed and a result
            // dialog is shown. The exception then passes on to the caller, where sendProblemReport
            // turns it into 1.
            finished(progressCalculator, ret);
        }
		return ret;
	}

	/**
	 * Runs on the Swing thread. It closes any progress display and then shows either a thank-you
	 * message or an error message, depending on ret.
	 */
	public final static void finished(final ProgressCalculator progressCalculator, final Boolean ret) {
        SwingUtils.runNowIfDispatch(() -> {
            if (progressCalculator != null)
                progressCalculator.close();
			if (ret)
				SwingUtils
						.showMessageDialog(
								null,
								null,
								"Thank you for reporting your problem to Acme Corp.\n\nLog content and system configuration will be analyzed and used to help diagnose your situation.");
			else
				SwingUtils.showMessageDialog(null, null,
						"Error reporting your problem to Acme Corp.--please try again later...");
        }, new SwingUtils(), false);
	}

	/**
	 * Shows the updater's main frame on the Swing thread and sizes it to its preferred size. It
	 * returns 0 when that operation reports true and 1 otherwise.
	 */
	private final static int showUpdater() {
		LOGGER.debug("L17Helper -- Loading and/or Showing the Updater...");
        loadUpdaterIfNotLoaded();
        boolean ret = new Threading.DoNowOnSwingThread(
            null, true, true) {
                @Override
                public final Boolean doOperation()
                        throws Throwable {
                    CROSS_L17_Updater.mainFrame
                            .setVisible(true);
                    CROSS_L17_Updater.mainFrame
                    		.setSize(CROSS_L17_Updater.mainFrame
    								.getPreferredSize());
                    return true;
                }
            }.process();
        return ret?0:1;
	}

	/**
	 * Tries to delete USERDATA.REG and EXEC.DAT both in C:\CROSSUPD\CUSTINFO and under the L17
	 * path. Each failure sets the result to 1, is logged and shows its own dialog, and the later
	 * deletes are still tried. One summary dialog follows. For example, if only the L17 EXEC.DAT
	 * delete fails, the user sees one specific error and then the "NOT cleared" summary, and 1 is
	 * returned.
	 */
	private final static int clearCustomerInfo() {
		int ret = 0;
		try {
			loadUpdaterIfNotLoaded();

			final String localPath = SystemCheck.getL17Path();
			// crossupd location
			if (!File.safeDelete("C:\\CROSSUPD\\CUSTINFO\\USERDATA.REG")) {
				ret = 1;
				final String msg = "Error clearing C:\\CROSSUPD\\CUSTINFO\\USERDATA.REG";
				LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
				SwingUtils.showMessageDialog(null, null, msg,
						"Error Clearing Customer Information!  Please call Acme Corp. for assistance or Send a Problem Report using this utility.",
						JOptionPane.ERROR_MESSAGE);
			}
			if (!File.safeDelete("C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT")) {
				ret = 1;
				final String msg = "Error clearing C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT";
				LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
				SwingUtils.showMessageDialog(null, null, msg,
						"Error Clearing Customer Information!  Please call Acme Corp. for assistance or Send a Problem Report using this utility.",
						JOptionPane.ERROR_MESSAGE);
			}

			// The file name is appended directly to localPath, which therefore has to end with a
			// separator.
			if (!File.safeDelete(localPath+"USERDATA.REG")) {
				ret = 1;
				final String msg = "Error clearing " + localPath + "USERDATA.REG";
				LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
				SwingUtils.showMessageDialog(null, null, msg,
						"Error Clearing Customer Information!  Please call Acme Corp. for assistance or Send a Problem Report using this utility.",
						JOptionPane.ERROR_MESSAGE);
			}
			if (!File.safeDelete(localPath+"EXEC.DAT")) {
				ret = 1;
				final String msg = "Error clearing " + localPath + "EXEC.DAT";
				LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
				SwingUtils.showMessageDialog(null, null, msg,
						"Error Clearing Customer Information!  Please call Acme Corp. for assistance or Send a Problem Report using this utility.",
						JOptionPane.ERROR_MESSAGE);
			}
			if (ret != 0) {
				SwingUtils
						.showMessageDialog(
								null,
								null,
								"Your Customer Information has NOT been cleared!  \nYou may not be logged into this PC with Administrative authority.  \n\nPlease log in as Administrator or some other account with Administrative authority \nand try again.",
								"Customer Information NOT Cleared",
								JOptionPane.ERROR_MESSAGE);
			}

			else {
				SwingUtils
						.showMessageDialog(
								null,
								null,
								"Your Customer Information has been cleared.  \n\nYou may now use one of the other options shown to Install/Update, etc.",
								"Customer Information has been cleared!",
								JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (final Throwable ex) {
			// Any Throwable, including one from the updater load, returns 1 without the summary
			// dialog.
			LOGGER.error("",ex);
			ret = 1;
		}
		return ret;
	}

	/**
	 * Asks the updater's main frame to run cfgPath on the Swing thread with the flag set to true,
	 * and returns 0 regardless of its outcome.
	 */
	private static int cfgPath(){
        loadUpdaterIfNotLoaded();
        SwingUtils.runNowIfDispatch(
    		() -> CROSS_L17_Updater.mainFrame.cfgPath(),
    		new SwingUtils(), true);
		
		return 0;
	}
	
	/**
	 * ret starts at 1, so a Throwable from loading or installing gives 1.
	 */
	public static int install(boolean offline, String associatedInstanceIDs,
			boolean hideNetworkModeOption) {
		int ret = 1;
		try {
			loadUpdaterIfNotLoaded();

			// The hide flag is inverted into a show flag. For example, hideNetworkModeOption true
			// passes false.
			ret = CROSS_L17_Updater.mainFrame.install(offline,associatedInstanceIDs,!hideNetworkModeOption);
		} catch (final Throwable e) {
			LOGGER.error("",e);
		}
		LOGGER.debug("Install Return code: {}", ret);
		return ret;
	}

    /**
     * Order: load the updater and basic license information, unload L17 clients, terminate the
     * associated instances, pause, uninstall, allow L17 to run again, possibly restart, then close
     * the utility.
     */
    private final static int uninstall(boolean allowRestart, String associatedInstanceIDs, boolean restoreServiceAndStartups) {
        int ret = 0;
        loadUpdaterIfNotLoaded();
        CROSS_L17_Updater.setupBasicLicInfo();

		ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(),false);
        AppClient.terminateCROSSLibraryInstances(associatedInstanceIDs);
        // A 2000 pause separates terminating the instances from the uninstall.
        Threading.mesleep(2000,false,false);
        ret = CROSS_L17_Updater.javaUninstall(restoreServiceAndStartups, null, allowRestart);
        ConfigureStartupsAndAuthority.allowL17ToRun();

        if (allowRestart) {
            // Only the code 100 with allowRestart true leads to a forced restart; a code of 0, for
            // instance, does not.
            if (ret == 100) {
                final String msg = "Library 1.7 is now Uninstalled.  Your computer should now restart--you may then use this utility again to re-install.\n\nIf your computer does not restart after you click the OK button, you will need to restart it manually.";
                LOGGER.info(msg);
                CROSS_L17_Updater.forceRestartPC(msg);
            }
        }

        // Reached on every path, even after a restart was requested.
        CROSS_L17_Updater.closeUtility();
        return ret;
    }

	/**
	 * Uninstalls without a restart or a service and startup restore, ignoring that result, and
	 * then always installs in offline mode. Any Throwable gives 1.
	 */
	public static int reinstall(String associatedInstanceIDs,
			boolean hideNetworkInstallOption) {
		int ret;
		loadUpdaterIfNotLoaded();
		try {
			uninstall(false, associatedInstanceIDs, false);
			ret = install(true,associatedInstanceIDs,hideNetworkInstallOption);
		} catch (final Throwable e) {
			LOGGER.error("",e);
			return 1;
		}
		return ret;
	}

	/**
	 * Loads the updater and waits until its initialization has finished.
	 */
	private static void loadUpdaterIfNotLoaded() {
		// Starts the load and then polls every 250 until initialization has finished. It returns
		// early when a sleep reports true.
		CROSS_L17_Updater.loadIfNotLoaded(true);
		while (!Threading.isShuttingDown()) {
			try {
				while (!CROSS_L17_Updater.getInitFinished()) {
					if (Threading.mesleep(250, false, true))
						return;
				}
				return;
			} catch (final Throwable e) {
				// A Throwable while polling is logged and polling starts over. The outer loop ends
				// once shutdown is under way.
				LOGGER.error("",e);
			}
		}
	}
}
