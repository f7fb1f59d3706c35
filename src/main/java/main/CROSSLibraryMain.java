/*
 * Picks an operation from the path or name of the launching executable (revert, update, install,
 * drop-in, or normal startup entry) and runs the matching launch sequence. main works out op, then
 * handles drop-in and revert. For installs it switches to install config, purges leftover files
 * through configureFiles, creates the working folders and shows a splash window. Before the
 * installer runs, install and update launches keep a safety-net copy of the executable. A failed
 * install calls revert, which launches the safety-net copy and exits; a successful one writes a
 * marker file and exits. Paths that fall through reach startup, which starts the helper and its
 * tray icon. The static block sets the file constants and elevateCaller that main reads
 * throughout.
 */
package main;

import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.L17.utilities3.L17Helper;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Os;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.app.AppClient;
import CROSS.global.classloaders.ClassLoading;
import CROSS.global.firewall.Firewall;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.ICROSSElevatedTask;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import com.solrovio.crosselevatedtaskm.CROSSElevated;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.Logger;

public class CROSSLibraryMain {
   static final Logger LOGGER = LogInit.getLogger();
   /**
    * Passed to every task-kill, file copy and elevate call that may need raised privileges; built
    * once in the static block.
    */
   private static final IElevateCaller elevateCaller;
   /**
    * Captured once at class init; the splash frame's setVisible override reads it to centre
    * itself.
    */
   private static final Dimension SCREEN_SIZE;
   /**
    * fRevert, fInstall, fPatchUpdate and fDropIn are launcher paths that main compares, ignoring
    * case, with the running executable's path to choose op.
    */
   static final File fRevert;
   static final File fInstall;
   static final File fPatchUpdate;
   static final File fDropIn;
   /**
    * Overwritten by main; after the install branch it is set to STARTUP_ENTRY so the run continues
    * into normal startup.
    */
   static String op;
   /**
    * main sets this to true only when the current configuration is not MU, and to false otherwise.
    */
   private static boolean hideNetworkModeOptionFromUserDuringInstall;

   /**
    * First asks other instances, excluding this one, to terminate. Then it sweeps the top level of
    * C:\CROSSUPD, deleting script files, jar and jnlp files, and most executables. A jar or jnlp
    * that will not delete is retried once after java, javaw and javaws are killed, elevating if
    * needed. returnEarlyOnShutdown is passed through to those kills.
    */
   private static void configureFiles(boolean returnEarlyOnShutdown) {
      LOGGER.debug("configureFile()", Strings.shortStackTrace(5));
      
      try {
         // A failure here is only logged, so the file sweep still runs.
         AppClient.terminateCROSSLibraryInstances(AppClient.getMyInstanceID());         
      } catch (Throwable t) {
         LOGGER.error("", t);
      }
      
      File f = new File("C:\\CROSSUPD");
      // listFiles gives null when the folder is missing or unreadable, and then nothing is
      // deleted.
      java.io.File[] ary = f.listFiles();
      if(ary != null) {
         for(int i = 0; i < ary.length; ++i) {
            // Rewrapped so the project File's safeDelete can be used on each entry.
            f = new File(ary[i]);
            // Lowercasing makes the suffix and keyword checks case-insensitive, e.g. "SETUP.BAT"
            // still matches ".bat".
            String sName = f.getName().toLowerCase();
            if(sName.endsWith(".bat")) {
               f.safeDelete();
            }
            
            if(sName.endsWith(".cmd")) {
               // A .cmd file survives only if its name contains "doure_".
               if(!sName.contains("doure_")) {
                  f.safeDelete();
               }
            }
            
            if(sName.endsWith(".jar")) {
               if(!f.safeDelete()) {
                  Os.taskkill_ElevateIfNeeded("java.exe",             elevateCaller, returnEarlyOnShutdown);
                  Os.taskkill_ElevateIfNeeded("javaw.exe",            elevateCaller, returnEarlyOnShutdown);
                  Os.taskkill_ElevateIfNeeded("javaws.exe",           elevateCaller, returnEarlyOnShutdown);
                  f.safeDelete();
               }
            }
            if(sName.endsWith(".jnlp")) {
               if(!f.safeDelete()) {
                  Os.taskkill_ElevateIfNeeded("java.exe",             elevateCaller, returnEarlyOnShutdown);
                  Os.taskkill_ElevateIfNeeded("javaw.exe",            elevateCaller, returnEarlyOnShutdown);
                  Os.taskkill_ElevateIfNeeded("javaws.exe",           elevateCaller, returnEarlyOnShutdown);
                  f.safeDelete();
               }
            }
            if(sName.endsWith(".exe")) {
               // A zero-length .exe is deleted even if its name is on the keep list. A non-empty
               // one is kept when its name contains any listed substring, e.g.
               // "crosslibrary_safetynet.exe" survives because of "crosslibrary".
               if(f.length() == 0L) {
                  f.safeDelete();
               }
               else if(!sName.contains("crosslibrary") && !sName.contains("user2sid.exe") && !sName.contains("tasklist.exe") && !sName.contains("taskkill.exe") && !sName.contains("pskill.exe") && !sName.contains("reg.exe") && !sName.contains("autorun.exe") && !sName.contains("schtasks_2000.exe")) {
                  f.safeDelete();
               }
            }
         }
      }
      
   }

   /**
    * Runs the helper's main first. serviceInit runs only for a normal start. When installing,
    * system settings are refreshed, then the tray icon is hidden and restarted with op as its only
    * argument. Otherwise the tray icon gets the original args.
    */
   private static void startup(boolean installing, String[] args, String op) {
      LOGGER.info("startup--installing: {})", installing);
      L17Helper.main(installing, args, false);
      if(!installing) {
         L17Helper.serviceInit();
      }

      LOGGER.debug("After CROSSLibraryMain's serviceInit() call");
      
      if(installing) {
         LOGGER.debug("B4 CROSSLibraryMain's SystemCheck.refreshSystemConfigSettings() call");
         SystemCheck.refreshSystemConfigSettings(true);
         LOGGER.debug("After CROSSLibraryMain's SystemCheck.refreshSystemConfigSettings() call");
      }

      if(installing) {
         LOGGER.debug("B4 CROSSLibraryMain's L17HelperTrayIcon.hideTrayIcon_local() call");
         L17HelperTrayIcon.hideTrayIcon_local(false);
         LOGGER.debug("B4 CROSSLibraryMain's L17HelperTrayIcon.main() call");
         L17HelperTrayIcon.main(new String[]{op}, true);
         LOGGER.debug("After CROSSLibraryMain's L17HelperTrayIcon.main() call");
      } else {
         LOGGER.debug("Before L17HelperTrayIcon.main(startup_entry)");
         L17HelperTrayIcon.main(args, false);
         LOGGER.debug("AFTER L17HelperTrayIcon.main(startup_entry)");
      }
   }

 /**
  * Terminates other instances, then launches the extracted tray executable without elevation. A
  * non-zero launch result or any exception shows a dialog asking the user to relaunch by hand. The
  * finally block calls exit(0) on every path, so callers should not expect to continue.
  */
 private static void relaunchPIIT(File fPutIconInTray) {
    App0.terminateCROSSLibraryInstances(App0.getMyInstanceID());
    
    try {
       String[] cmd = new String[1];
       cmd[0] = fPutIconInTray.getPath();
       String[] cmdAry = new String[7];        
       cmdAry[0] = CROSS.client.Os.getComSpec();
       cmdAry[1] = "/D";
       cmdAry[2] = "/E:ON";
       cmdAry[3] = "/V:ON";
       cmdAry[4] = "/S";
       cmdAry[5] = "/C";
       cmdAry[6] = "\"START \"CROSS Library Restart\" /B " + Strings.wrapWithComspecCall_String(Strings.aryToStringWithProperQuoting(cmd, true), true, false) + "\"";
       // The timeout argument 1200000 ms is 20 minutes.
       if(CROSS.client.Os.launchWOElevation(cmd, AppClient.getApp().isDebuggingEnabled(), true, 1200000, null) != 0) {
          SwingUtils.showMessageDialog(null, null, "Please relaunch CROSS Library using the 'Books' icon on your desktop\n to complete the software update...");
       }
    } catch (Throwable t) {
       LOGGER.error("Update Error!", t);
       SwingUtils.showMessageDialog(null, null, "Please relaunch CROSS Library using the 'Books' icon on your desktop\n to complete the software update...");
    } finally {
       AppClient.getApp().exit(0);
    }
 }
   
   @SuppressWarnings("deprecation")
	public static void main(String[] args){
      LOGGER.info("Starting CROSSLibrary");
      // Lets HttpURLConnection send headers it normally refuses, such as Host; set first so it is
      // in place before any HTTP code runs.
      System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

    String pathfn = App0.getMyExePathAndFileNameEXPANDED();
      op = "default";
      // The name of the launching executable (CL_<OP>.exe) selects the operation
      String opFn = pathfn.replaceFirst(".*CL_(.*)\\.exe", "$1").toUpperCase();
      LOGGER.debug("Launch mode: {}", opFn);
      // Checks run in the order REVERT, UPDATE, INSTALL, DROPIN. Each matches either the fixed
      // file path (ignoring case) or the opFn token. For example, "...\CL_UPDATE.exe" gives opFn
      // "UPDATE". The regex is case-sensitive, so a lowercase "cl_" name leaves opFn as the whole
      // uppercased path, and only the fixed-path comparison can match it.
      if(!pathfn.equalsIgnoreCase(fRevert.getPath()) && !opFn.equals("REVERT")) {
         if(!pathfn.equalsIgnoreCase(fPatchUpdate.getPath()) && !opFn.equals("UPDATE")) {
            if(!pathfn.equalsIgnoreCase(fInstall.getPath()) && !opFn.equals("INSTALL")) {
               if(!pathfn.equalsIgnoreCase(fDropIn.getPath()) && !opFn.equals("DROPIN")) {
                  op = "STARTUP_ENTRY";
               } else {
                  op = "DROPIN";
               }
            } else {
               op = "INSTALL";
            }
         } else {
            op = "UPDATE";
         }
      } else {
         op = "REVERT";
      }
      
      String[] terminatecontinue = new String[]{"Terminate", "Continue"};
      boolean offline;
      // Except for the normal startup entry, an unsupported OS shows a Terminate/Continue choice.
      // Only index 1 (Continue) goes on; any other result exits with 999.
      if(!"STARTUP_ENTRY".equalsIgnoreCase(op) && Os.isInvalidOS() && 1 != SwingUtils.showOptionDialog(null, null, "This software might not run correctly on this System.\n\n(" + Os.invalidOSreason() + ")", "Non-supported System Configuration...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, terminatecontinue, terminatecontinue[0])) {
         try {
            System.exit(999);
         } catch (Throwable t) {
               LOGGER.error("", t);
               return;
         }
      }

      offline = false;
      // A one-shot argument file: the text "OFFLINE" selects an offline install, and the file is
      // deleted so it affects only this launch.
      if(L17HelperTrayIcon.fArgs.safeExists(false)) {
         String sOffline = File.readSingleLineFileNoNull(L17HelperTrayIcon.fArgs);
         offline = sOffline.trim().equalsIgnoreCase("OFFLINE");
         L17HelperTrayIcon.fArgs.safeDelete();
      }

      LOGGER.info("Startup Operation: op==" + op);
      // Later decides between reinstall and install, and adds update-only steps such as the
      // safety-net copy.
      boolean updating = op.equals("UPDATE") || op.equals("REINSTALL");
      boolean isDROPINUpdate = false;
      // Drop-in extracts PutIconInTray.exe from the jar into C:\CROSS_JV\UTIL. It calls
      // relaunchPIIT only when the copy reports success and the file exists. Every other outcome
      // falls through to exit(0) below.
      if(op.equals("DROPIN")) {
    	  isDROPINUpdate = true;
         ClassLoader cl = ClassLoading.getJarClassLoader();
         InputStream is = cl.getResourceAsStream("/PutIconInTray.exe");
         File fPutIconInTray = File.createOutFile("C:\\CROSS_JV\\UTIL\\PutIconInTray.exe", "/PutIconInTray.exe");
         if(fPutIconInTray == null) {
            LOGGER.error("DROP-IN Update Error--failed to create file!");
         } else {
            boolean result = false;
            try {
               // The stream is closed in the finally block whether or not the copy succeeds.
               result = File.copyStream(is, "/PutIconInTray.exe", -1L, fPutIconInTray);
            } catch (Throwable e) {
               LOGGER.error("Copy Process Cancelled!  (Copying {} to {}", "/PutIconInTray.exe", fPutIconInTray.getPath());
               LOGGER.error("CRITICAL ERROR during DROPIN update...", e);
               result = false;
            } finally {
               is = Streams.close(is);
            }

            if(result && fPutIconInTray.safeExists(false)) {
               relaunchPIIT(fPutIconInTray);
            }
         }

                  AppClient.getApp().exit(0);
      }

      boolean reverting = op.equals("REVERT");
      boolean installing = op.equals("INSTALL") || op.equals("UPDATE") || op.equals("REINSTALL");
      // Done before configureFiles and the instance terminations that follow on these paths.
      if(installing || reverting) {
         AppClient.disableShutdownDetector();
      }

      // In a normal run outside Wine, a running InstallOnline.exe is killed, elevating if needed.
      if(!Os.isWine() && !installing && !reverting && Globals.foundInTaskList("InstallOnline\\.exe")) {
         Os.taskkill_ElevateIfNeeded("InstallOnline.exe", elevateCaller, true);
      }

      if(installing || reverting) {
         LOGGER.debug("Configuring files--{}", Strings.shortStackTrace(10));
         LOGGER.debug("trace--{}", Strings.shortStackTrace(10));
         hideNetworkModeOptionFromUserDuringInstall = false;
         // An MU configuration is only logged as a warning before setInstallConfig resets the
         // settings; the hide flag stays false in that case.
         if(SystemCheck.isCurrentlyConfiguredMU()) {
            LOGGER.warn("MU CONFIG FOUND!  Resetting to SU--MUST ensure .L17 database files are relocated to C:\\CROSSL17! MU DEFAULT DB PATH WAS: {}, DriveL was: {} Server was: {}", SystemCheck.defaultDBPath, SystemCheck.driveL, SystemCheck.getServer());
         } else {
        	 hideNetworkModeOptionFromUserDuringInstall = true;
         }

         SystemCheck.setInstallConfig();
         LOGGER.trace("trace--{}", Strings.shortStackTrace(10));
         // true makes the task kills inside configureFiles honour shutdown.
         configureFiles(true);
      }

      LOGGER.trace("trace--{}", Strings.shortStackTrace(10));
      // RUNNING is the default, replaced by INSTALLING for install and revert; main sets RUNNING
      // again after the install branch.
      AppClient.setMode(App0.runmode.RUNNING);
      if(installing || reverting) {
         AppClient.setMode(App0.runmode.INSTALLING);
      }

      // Copies the safety-net executable back over the main one and tells the user to relaunch.
      // main does not exit here; it continues into folder setup and startup(true, ...).
      if(reverting) {
         App0.terminateCROSSLibraryInstances(App0.getMyInstanceID());
         File.copyFileWithShutdownOption("C:\\crossupd\\CROSSLibrary_SafetyNet.exe", "C:\\crossupd\\CROSSLibrary.exe", true, elevateCaller);
         SwingUtils.showMessageDialog(null, null, "Please relaunch CROSS Library using the 'Books' icon on your desktop...(software update reverted)");
      }

      LOGGER.debug("B4 verify dirs");
   
      // These folders are created on every path that reaches this point.
      File.safeMakeDirs("C:\\opt\\db");
      File.safeMakeDirs("C:\\crossupd");
      File.safeMakeDirs("C:\\crossl17");
      File.safeMakeDirs("C:\\l17db");
      File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO");
      File.safeMakeDirs("C:\\CROSSUPD\\Original");
      File.safeMakeDirs("C:\\CROSSUPD\\ReplRpts");
      File.safeMakeDirs("C:\\CROSSUPD\\SETUP");
      File.safeMakeDirs("C:\\CROSSUPD\\WORK");
      LOGGER.debug("dirs created");
      // Cleared only when the install/revert grant below returns 0. It later decides whether an
      // elevated GRANTAUTHORITY request is sent.
      boolean failedToTakeOwnership = true;
      if(installing || reverting) {
         startup(true, args, op);
         LOGGER.debug("Granting authority to selected users...");
         LOGGER.debug("Current User Account: " + Globals.getUserName());
         // The second argument is true when reverting rather than installing.
         if(ConfigureStartupsAndAuthority.grantAuthorityForUsingAccountsAndThisOne("INIT", !installing) == 0) {
            failedToTakeOwnership = false;
         }

         ConfigureStartupsAndAuthority.CfgPath.configureSU_static(SystemCheck.getL17Path(), false, null);
      }

      LOGGER.debug("After config and B4 splash");
      JFrame splash = null;

      // Uses the jar class loader. If that is null and the running executable's name contains
      // "crosslibrary" or "installonline.exe", the app exits with 10000; otherwise it falls back
      // to this class's own loader.
      try {
         ClassLoader cl = ClassLoading.getJarClassLoader();
         if(cl == null) {
            if(!AppClient.getMyExePathAndFileNameEXPANDED().toLowerCase().contains("crosslibrary") && !AppClient.getMyExePathAndFileNameEXPANDED().toLowerCase().contains("installonline.exe")) {
               cl = CROSSLibraryMain.class.getClassLoader();
            } else {
               LOGGER.debug("Error -- Exiting--{}", Strings.shortStackTrace(10));
               AppClient.getApp().exit(10000);
            }
         }

         ImageIcon imgSplash = null;
         if(cl != null) {
            URL iconUrl;
            if((iconUrl = cl.getResource("CROSS Library.gif")) != null) {
               imgSplash = new ImageIcon(iconUrl);
            }
         }

         if(imgSplash == null) {
            LOGGER.error("NULL IMAGE!--{}", Strings.shortStackTrace(10));
         } else {
            LOGGER.debug("SETTING UP SPLASH");
            // setVisible(true) centres the frame with integer division. On a 1920x1080 screen, a
            // 639x600 frame lands at (960-319, 540-300) = (641, 240).
            splash = new JFrame("CROSS Library") {
               @Override
				public void setVisible(boolean b) {
                  if(b) {
                     this.setLocation(CROSSLibraryMain.SCREEN_SIZE.width / 2 - this.getWidth() / 2, CROSSLibraryMain.SCREEN_SIZE.height / 2 - this.getHeight() / 2);
                  }

                  super.setVisible(b);
               }
            };
            // The size must be set before setVisible(true) so the centring reads 639x600 rather
            // than zero.
            splash.setSize(639, 600);
            splash.getContentPane().setSize(639, 600);
            JLabel lSplash = new JLabel(imgSplash);
            lSplash.setBounds(0, 0, 639, 600);
            splash.add(lSplash);
            splash.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // Must come before setVisible(true): Swing rejects setUndecorated once the frame is
            // displayable.
            splash.setUndecorated(true);
            splash.setVisible(true);
            splash.setTitle("Loading CROSS Library...");
            splash.repaint();
            lSplash.setLocation(0, 0);
            lSplash.setText("Loading CROSS Library...");
            lSplash.repaint();
         }
      } catch (Throwable e) {
         LOGGER.error("", e);
      }

      LOGGER.debug("After splash screen...");
      // The install branch calls this again before running the installer.
      Threading.setupExecutors();
      
      if(Os.isWine()) {
         LOGGER.debug("WINE==true");
      }
      
      if(Os.isWindows()) {
          LOGGER.debug("WINDOWS==true");
      	}

      if(!Os.isWine()) {
         if(AppClient.inRunningLocation()) {
            boolean checkFirewall = false;
            // Outside Wine and only from the running location: the check always runs except on
            // Windows 2000 or Ubuntu, where it runs only when installing.
            if(!Os.isWindows2000() && !Os.isUbuntu()) {
               checkFirewall = true;
            } else if(installing) {
               checkFirewall = true;
            }

            if(checkFirewall) {
               try {
                  String pgm = AppClient.getMyExePathAndFileNameEXPANDED();
                  if(!Firewall.isFirewallExceptionConfigured(pgm) || installing || !Firewall.isAdvFirewallExceptionConfigured(pgm)) {
                	  LOGGER.debug("loading CROSSElevatedTask.exe to configure firewall--{}", Strings.shortStackTrace(10));
                  }
               } catch (Exception e) {
                  LOGGER.error("Firewall checking error", e);
               }
            }
         }
         LOGGER.debug("Debug-AFTER FIREWALL");
   
        // Sent when this launch is an install, update or drop-in and the earlier grant did not
        // return 0; it asks the elevated task to grant authority without prompting.
        if((installing || updating || isDROPINUpdate) && failedToTakeOwnership) {          
            try {
               L17HelperTrayIcon.displayTrayIconMsg("CROSS Library Update in-progress...", "CROSS Library is installing updates...please wait...", java.awt.TrayIcon.MessageType.INFO);
               LOGGER.debug("Granting authority to selected users...");
               LOGGER.debug("Current User Account: {}", Globals.getUserName());
               String[] params = new String[]{"RMI", "GRANTAUTHORITY", "NOPROMPT"};
               Os.elevate(params, elevateCaller, false, -1);
            } catch (Exception e) {
               LOGGER.error("Firewall checking error", e);
            }
         }
      
   }

      // Stops other instances, then refreshes the safety-net copy whenever it differs from the
      // current executable. revert() and the REVERT launch copy back from that file. The runtime
      // DLLs are then copied next to the executable.
      if(installing || updating || isDROPINUpdate) {
        LOGGER.debug("Debug");
        AppClient.terminateCROSSLibraryInstancesExcludingMyElevator(AppClient.getMyInstanceID());
        LOGGER.debug("Debug");
        L17HelperTrayIcon.displayTrayIconMsg("CROSS Library is updating...", "CROSS Library is installing updates...", java.awt.TrayIcon.MessageType.INFO);
        App0.terminateCROSSLibraryInstances(App0.getMyInstanceID());
        LOGGER.debug("Debug--UPDATE FROM {}", AppClient.getMyExePathAndFileName());
        if(!File.filesMatch("C:\\CROSSUPD\\CROSSLibrary.exe", "C:\\CROSSUPD\\CROSSLibrary_SafetyNet.exe")) {
           File.copyFileWithShutdownOption("C:\\CROSSUPD\\CROSSLibrary.exe", "C:\\CROSSUPD\\CROSSLibrary_SafetyNet.exe", true, elevateCaller);
        }

        LOGGER.debug("Debug--COPYING INTO RUNNING LOCATION...");
        String path = "C:\\CROSSUPD\\CROSSLibrary.exe";
        Os.signalSideBySideDllLoading(path);
        File.copyFile("C:\\CROSS_JV\\UTIL\\msvcp71.dll", "C:\\crossupd\\msvcp71.dll");
        File.copyFile("C:\\CROSS_JV\\UTIL\\msvcr71.dll", "C:\\crossupd\\msvcr71.dll");
        File.copyFile("C:\\CROSS_JV\\UTIL\\msvcr100.dll", "C:\\crossupd\\msvcr100.dll");
        File.copyFile("C:\\CROSS_JV\\UTIL\\msvcrt.dll", "C:\\crossupd\\msvcrt.dll");
        LOGGER.debug("Debug");
        LOGGER.debug("Debug");
        if(Globals.isOldLibraryHelperServiceRunning()) {
          LOGGER.debug("Debug");
          // Stops the old helper service through the elevator with an 8000 ms timeout.
          Os.elevate(new String[]{"net.exe", "stop", "\"CROSS Library 1.7 Helper Server\""}, elevateCaller, true, 8000);
        }

        LOGGER.debug("Debug");
      }

      LOGGER.debug("Debug");
      boolean startTerminateTxtMonitor = true;
      // A first argument of "uninstall", ignoring case, turns off the terminate-file monitor
      // passed to initShutdownDetection.
      if(args != null && args.length > 0 && args[0].toLowerCase().equals("uninstall")) {
         startTerminateTxtMonitor = false;
      }

      LOGGER.debug("Debug");
      AppClient.getApp().initShutdownDetection(startTerminateTxtMonitor, new SignalHandledCaller(), installing);
      // Wildcard process-name patterns that are terminated on every run that reaches here.
      String[] blacklist = new String[]{"FixInstall*", "FixLevel*", "L17Tools*", "L17Helper*", "prestart*", "startup*", "elevate*", "ntvdm*", "Setup1.exe", "MDAC_TYP*", "sleep*", "taskkill*", "streams*", "CertMgr*", "pskill*", "uninst*"};
      Globals.terminateThese(blacklist);
      int myPID = 0;
      int myElevatedTaskPID = 1;
      if(!installing && !reverting) {
         // Outside install and revert, InstallOnline and 2CROSS processes are also terminated,
         // with the given PID list passed as exclusions.
         Globals.terminateThese(new String[]{"InstallOnline*", "2CROSS*"}, new int[]{myPID, myElevatedTaskPID});
      }

      LOGGER.debug("Debug");
      if(!AppClient.isJsmoothNativeAvailable()) {
         LOGGER.warn("jSmooth cannot configure Native Functions!.");
      }

      // A .java.policy in the user's profile is deleted only if it mentions "crossl17helper" and
      // is at most 300 bytes; an empty USERPROFILE skips this check.
      String userFolder = Os.getSystemEnvVar("USERPROFILE", "");
      if(!userFolder.isEmpty()) {
         File fpolicy = new File(userFolder + "\\.java.policy");
         String policy = File.readEntireFileNoNull(fpolicy);
         if(policy.contains("crossl17helper") && fpolicy.length() <= 300L) {
            File.safeDelete(fpolicy);
         }
      }

      if(splash != null) {
         // Retries dispose after any exception until it succeeds or shutdown starts.
         while(!Threading.isShuttingDown()) {
            try {
               splash.dispose();
               break;
            } catch (Throwable e) {
               LOGGER.error("", e);
            }
         }

         splash = null;
      }
   
      LOGGER.info("op == " + op);
      if(installing) {
        LOGGER.debug("Debug");
     	 Threading.setupExecutors();
         // Preset to 1 so an exception from the installer is treated as a failure in the finally
         // block.
         int iReturnCode = 1;

         try {
            ICROSSElevatedTask elevator = null;
            // With an elevator, its instance ID is joined directly in front of this instance's ID;
            // without one, only this instance's ID is passed.
            AppClient.terminateCROSSLibraryInstances(((elevator = Os.getElevator()) != null ? elevator.getInstanceID() : "") + AppClient.getMyInstanceID());
         } catch (Throwable e) {
            LOGGER.error("", e);
         }

         // Removed first so that only a successful install below recreates the marker.
         File.safeDelete("C:\\CROSSUPD\\installed.txt");
        LOGGER.debug("Debug");

         // Offline or online comes from the one-shot argument file read earlier.
         L17Helper.main(installing, new String[]{"INSTALL", offline?"OFFLINE":"ONLINE"}, false);
        LOGGER.debug("Debug");
         L17HelperTrayIcon.main(new String[]{"started_from_service"}, true);
        LOGGER.debug("Debug");

         try {
            L17HelperTrayIcon.displayTrayIconMsg("Installing Library 1.7...please wait...", "The CROSS Library Helper is Installing Library 1.7--Library 1.7 will launch when finished--Please Wait...", java.awt.TrayIcon.MessageType.INFO);
            if(updating) {
               iReturnCode = CROSSElevated.reinstall("", true);
            } else {
               iReturnCode = CROSSElevated.install(offline, "", true);
            }
         } catch (Throwable e) {
            LOGGER.error("INSTALLER ERROR!", e);
         } finally {
            LOGGER.info("Install Return Code: {}--{}", iReturnCode, Strings.shortStackTrace(10));
            // Return codes 0 and 5 mean success; anything else reverts the install
            if(iReturnCode != 0 && iReturnCode != 5) {
               LOGGER.debug("Debug");

               try {
                  AppClient.terminateCROSSLibraryInstances(AppClient.getMyInstanceID());
               } catch (Throwable e) {
                  LOGGER.error("", e);
               }

               // Only a fresh install reverts here; a failed update is logged and does not revert.
               // revert itself exits.
               if(!updating) {
                  revert();
               }
            }

            // Code 4 is a failure, so a fresh install has already gone through revert before this
            // message and exit.
            if(iReturnCode == 4) {
               SwingUtils.showMessageDialog(null, null, "CROSS Library is exiting due to an installation error!", "Error during install--exiting...", JOptionPane.INFORMATION_MESSAGE);
               AppClient.getApp().exit(0);
            }

            // Code 5 also requests an elevated restart before exiting; code 0 exits through
            // exit(0, true).
            if(iReturnCode == 0 || iReturnCode == 5) {
               try {
                  (new File("C:\\CROSSUPD\\installed.txt")).createNewFile();
               } catch (Throwable e) {
                  LOGGER.error("Error: Could not create 'installed' signal file!", e);
               }

               if(iReturnCode == 5) {
                  Os.elevate(new String[]{"RMI", "RESTART"}, elevateCaller, true, -1);
                  AppClient.getApp().exit(0);
               }

               AppClient.getApp().exit(0, true);
            } else {
               LOGGER.error("iReturnCode=={}--{}", iReturnCode, Strings.shortStackTrace(10));
            }

         }

         // Reached only if the exit calls above return; main then continues into normal startup
         // with installing still true.
         op = "STARTUP_ENTRY";
      } else if(op.equals("UNINSTALL")) {
         try {
            // Hands the uninstall to the elevated task along with this instance's ID, then exits
            // even if the request throws.
            Os.elevate(new String[]{"RMI", "UNINSTALL", AppClient.getMyInstanceID()}, elevateCaller, false, -1);
         } catch (Throwable e) {
            LOGGER.error("UNINSTALL ERROR", e);
         }

         AppClient.getApp().exit(0);
         return;
      }
   
      AppClient.setMode(App0.runmode.RUNNING);
      // Switches settings back to the running configuration before startup.
      SystemCheck.setRunningConfig();
      LOGGER.info("running config is ready... op: {} from: {}", op, AppClient.getMyExePathAndFileName());

      try {
         // Only the STARTUP_ENTRY path calls startup. It first gets the UI singleton and removes
         // any leftover terminate.txt.
         if(op.equals("STARTUP_ENTRY")) {
            SingletonHelper.getUIInstance();
            LOGGER.debug("before startup()");
            File.safeDelete("C:\\CROSSUPD\\terminate.txt");
            startup(installing, args, op);
         }
      } catch (Throwable t) {
         LOGGER.error("PROBLEMS--{}", t);
      } finally {
         LOGGER.warn("exit main");
      }

   }

   /**
    * Stages the safety-net executable as CROSSLibrary_REVERT.exe, falling back to copying the
    * current executable if that copy fails. It warns the user, launches the staged file through
    * the command interpreter with a 60000 ms timeout, then exits with 999.
    */
   private static void revert() {
      LOGGER.warn("Install reverted to previous version...");
      String fToLaunch = "C:\\CROSSUPD\\CROSSLibrary_REVERT.exe";
      if(!File.copyFile("C:\\CROSSUPD\\CROSSLibrary_SafetyNet.exe", fToLaunch)) {
         fToLaunch = "C:\\CROSSUPD\\CROSSLibrary_REVERT.exe";
         File.copyFile("C:\\CROSSUPD\\CROSSLibrary.exe", fToLaunch);
      }

      SwingUtils.showMessageDialog(null, null, "CROSS Library is reverting to your previous version\n due to an update error!\n\nPlease call CROSS at 1-800-555-0100 for assistance to resolve the problem.", "Error during install or update...", JOptionPane.WARNING_MESSAGE);

      // Launch the previous version
      String[] cmd = new String[1];
      cmd[0] = fToLaunch;
      String[] cmdAry = new String[7];
      cmdAry[0] = Os.getComSpec();
      cmdAry[1] = "/D";
      cmdAry[2] = "/E:ON";
      cmdAry[3] = "/V:ON";
      cmdAry[4] = "/S";
      cmdAry[5] = "/C";
      // START treats its first quoted argument as the window title, so an explicit title is given
      // to keep the quoted program path from being taken as the title.
      cmdAry[6] = "\"START \"CROSS Library Installer\" " + Strings.wrapWithComspecCall_String(Strings.aryToStringWithProperQuoting(cmd, true), true, false) + "\"";

      try {
         Os.runtimeExec0(cmdAry, 60000, false);
      } catch (Exception e) {
         LOGGER.error("Install Failed--failed to revert to safe version for customer to continue using!", e);
      }
      AppClient.getApp().exit(999);
      
      try {
         System.exit(999);
      } catch (Throwable t) {
         LOGGER.error("PROBLEMS--{}", Strings.shortStackTrace(t, 8));
      }
   }
   
   static {
       // Static initialisers run in textual order, so LOGGER is already set here. This block
       // assigns every final static field that main, configureFiles and revert read.
       App0.getApp();
      LOGGER.debug("static init trace");
      elevateCaller = new L17HelperTrayIcon.ec();
      SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();
   
      fRevert = new File("C:\\crossupd\\CL_REVERT.exe");
      fInstall = new File("C:\\crossupd\\CL_INSTALL.exe");
      fPatchUpdate = new File("C:\\crossupd\\CL_UPDATE.exe");
      fDropIn = new File("C:\\crossupd\\CL_DROPIN.exe");
      op = "default";
   }
}
