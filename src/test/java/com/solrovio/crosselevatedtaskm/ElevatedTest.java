/*
 * Each test resets the host drive, starts the dialog answerer, and sends commands through
 * Os.elevate with the tray's callback. It then checks the files left on the drive and the dialog
 * texts the answerer recorded. The report test starts a local server process that stores uploads
 * under target/server-data, and it destroys that process in a finally block even when the send
 * throws. Shell commands issued on the elevated side are checked through Host.cmdLog.
 */
package com.solrovio.crosselevatedtaskm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import CROSS.Answerer;
import CROSS.Host;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities2.L17HelperTrayIcon;
import CROSS.client.Os;
import CROSS.global.app.AppClient;
import CROSS.os.filesystem.File;

/** The elevated task's commands, sent as the tray menu sends them (Os.elevate). */
class ElevatedTest {

	/**
	 * Runs before every test, so each test starts from an empty drive with the answerer running.
	 */
	@BeforeEach
	void freshDrive() throws Exception {
		Host.reset();
		Answerer.start();
	}

	private static boolean elevate(String... cmd) {
		// Returns Os.elevate's success flag, which each test asserts on.
		return Os.elevate(cmd, new L17HelperTrayIcon.ec(), true, -1);
	}

	private static void awaitAnswer(String text) throws InterruptedException {
		// Waits at most 100 times 100 ms, about 10 seconds, then fails with the awaited text as
		// the message.
		for (int i = 0; i < 100 && !Answerer.answered(text); i++)
			Thread.sleep(100);
		assertTrue(Answerer.answered(text), text);
	}

	@Test
	void problemReportReachesServer() throws Exception {
		Path received = Paths.get("target", "server-data");
		Host.write("C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT", "C42\r\nTest Library\r\n");
		Process server = Host.startServer(received);
		// Offline mode is ticked, yet the report must still reach the server.
		ConfigureStartupsAndAuthority.setOfflineMode(true); // Offline Mode ticked in the utility
		try {
			assertTrue(elevate("RMI", "SENDPROBLEMREPORT"));
		} finally {
			server.destroy();
		}
		// Uploads land under the customer ID from EXEC.DAT's first line, C42.
		assertTrue(Files.readString(received.resolve("C42/SysInfo.txt")).contains("C:\\CROSSL17\\"));
		assertTrue(Files.size(received.resolve("C42/CROSSAllLog.txt")) > 0);
		awaitAnswer("Thank you for reporting your problem");
	}

	@Test
	void problemReportFailsWithoutServer() throws Exception {
		Host.write("C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT", "C42\r\nTest Library\r\n");
		// With no server started, the send returns false and the error dialog is shown.
		assertFalse(elevate("RMI", "SENDPROBLEMREPORT"));
		awaitAnswer("Error reporting your problem");
	}

	@Test
	void clearsCustomerInformation() throws Exception {
		// Customer files are written in both folders, and the checks below use different letter
		// case than the written names.
		for (String f : new String[] { "C:\\CROSSUPD\\CUSTINFO\\USERDATA.REG", "C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT",
				"C:\\CROSSL17\\userdata.reg", "C:\\CROSSL17\\exec.dat" })
			Host.write(f, "x");
		assertTrue(elevate("RMI", "CLEARCUSTOMERINFO"));
		assertFalse(new File("C:\\CROSSUPD\\CUSTINFO\\EXEC.DAT").exists());
		assertFalse(new File("C:\\CROSSL17\\USERDATA.REG").exists());
		assertTrue(Answerer.answered("Your Customer Information has been cleared."));
	}

	@Test
	void customerInformationThatStaysIsReported() throws Exception {
		// Makes USERDATA.REG a folder holding a file; with that in place the clear fails and says
		// so.
		Host.write("C:\\CROSSUPD\\CUSTINFO\\USERDATA.REG\\locked", "x");
		assertFalse(elevate("RMI", "CLEARCUSTOMERINFO"));
		assertTrue(Answerer.answered("Your Customer Information has NOT been cleared!"));
	}

	@Test
	void uninstallRemovesLibraryAndAsksForRestart() throws Exception {
		Host.write("C:\\CROSSL17\\L17.EXE", "x");
		Host.write("C:\\CROSSL17\\L171.RPT", "x");
		Host.write("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2\\CTL3D.DLL", "original");
		File.safeMakeDirs("C:\\Windows\\SYSTEM");

		// The return value isn't asserted; only the effects are, including the restart prompt.
		elevate("RMI", "UNINSTALL", AppClient.getMyInstanceID());
		assertFalse(new File("C:\\CROSSL17\\L17.EXE").exists());
		assertFalse(new File("C:\\CROSSL17\\L171.RPT").exists());
		// The saved CTL3D.DLL from the restore folder is copied back into the SYSTEM folder
		// created above.
		assertEquals("original", Files.readString(Host.path("C:\\Windows\\SYSTEM\\CTL3D.DLL")));
		assertTrue(Host.cmdLog().contains("REG QUERY HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v \"CROSS Library\""));
		assertTrue(Answerer.answered("You have uninstalled the CROSS Library software."));
		assertTrue(Answerer.answered("Your computer should now restart"));
	}

	@Test
	void uninstallWithoutLibraryFolderRestoresSystemFiles() throws Exception {
		Host.write("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2\\CTL3D.DLL", "original");
		File.safeMakeDirs("C:\\Windows\\SYSTEM");

		// Even with no C:\CROSSL17 folder, uninstall still restores system files.
		elevate("RMI", "UNINSTALL", AppClient.getMyInstanceID());
		assertEquals("original", Files.readString(Host.path("C:\\Windows\\SYSTEM\\CTL3D.DLL")));
	}

	@Test
	void wrongPasswordIsRefused() {
		// A wrong password makes exec return -1.
		assertEquals(-1, Os.getElevator().exec("wrong", new String[] { "RMI", "ISUPDATING" }, true));
	}

	@Test
	void commandsAnswerAsExecSays() throws Exception {
		assertTrue(elevate("RMI", "FIREWALL", "C:\\CROSSUPD\\CROSSLibrary.exe"));
		assertTrue(elevate("RMI", "UNJARFILE", "prestart.cmd", "C:\\CROSSUPD\\prestart.cmd"));
		assertTrue(new File("C:\\CROSSUPD\\prestart.cmd").exists());
		// ISUPDATING returns false on a fresh drive.
		assertFalse(elevate("RMI", "ISUPDATING"));
		assertTrue(elevate("RMI", "GRANTAUTHORITY"));
		assertTrue(elevate("ASSOC", ".txt=txtfile"));
		// Sent with a null callback; its logged command shows up later, so the loop below polls
		// for at most about 5 seconds.
		assertTrue(Os.elevate(new String[] { "SHUTDOWN", "-r", "-t", "15" }, null, false, -1));
		for (int i = 0; i < 50 && !Host.cmdLog().contains("SHUTDOWN -r -t 15"); i++)
			Thread.sleep(100);
		assertTrue(Host.cmdLog().contains("ASSOC .txt=txtfile"));
		assertTrue(Host.cmdLog().contains("SHUTDOWN -r -t 15"));
		// GRANTAUTHORITY appears as a recursive icacls grant for CROSSUsers on C:\CROSSL17.
		assertTrue(Host.cmdLog().contains("icacls C:\\CROSSL17 /grant CROSSUsers:(OI)(CI)F /T"));
	}
}
