/*
 * Runs the install and update paths of CROSSElevated end to end against a mapped drive folder,
 * checking exit codes, files left on C:, the command log and the dialogs answered. Each test
 * starts from a cleared drive and queues the inputs its dialogs need in Answerer; tests with no
 * queued input see input dialogs cancelled. The online tests rely on the server stub that Host
 * starts at CROSS_SERVER's port.
 */
package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.solrovio.crosselevatedtaskm.CROSSElevated;

import CROSS.Answerer;
import CROSS.Host;
import CROSS.os.filesystem.File;

/** Install and update of Library 1.7, as CROSSLibraryMain runs them for CL_INSTALL.exe and CL_UPDATE.exe. */
class InstallTest {

	@BeforeEach
	void freshDrive() throws Exception {
		// Clears the C: folders and cmd.log so no file or command from an earlier test can satisfy
		// an assertion.
		Host.reset();
		// Starting again is harmless: a second call returns once the answering thread exists.
		Answerer.start();
		// What CROSSLibraryMain does before it installs:
		SystemCheck.setInstallConfig();
		File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO");
		File.safeMakeDirs("C:\\crossl17");
	}

	@Test
	void installsOffline() throws Exception {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		assertEquals(0, CROSSElevated.install(true, "", true));

		// Every file shipped in these resource folders must appear in C:\CROSSL17 under the same
		// name.
		for (String folder : new String[] { "/L17/bin", "/L17/Reports/ORIGINAL" })
			try (Stream<Path> files = Files.list(Paths.get(getClass().getResource(folder).toURI()))) {
				files.forEach(f -> assertTrue(new File("C:\\CROSSL17\\" + f.getFileName()).exists(), f.toString()));
			}
		for (String name : new String[] { "SAMPLE.L17", "exec.dat", "userdata.reg", "L17.EXE.local" })
			assertTrue(new File("C:\\CROSSL17\\" + name).exists(), name);
		assertEquals(List.of("C1234", "Test Library"), Files.readAllLines(new File("C:\\CROSSL17\\exec.dat").toPath()));
		// cmd.log holds the command lines the interpreter was given, so these show the association
		// and the Run entry were requested.
		assertTrue(Host.cmdLog().contains("ASSOC .L17=\"C:\\CROSSL17\\L17.EXE\""));
		assertTrue(Host.cmdLog().contains("REG ADD HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v \"CROSS Library\""));
	}

	@Test
	void updateUninstallsThenStagesAgain() throws Exception {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		assertEquals(0, CROSSElevated.install(true, "", true));
		Host.write("C:\\CROSSL17\\L17.ldb", "lock");

		// The runtime files staged again make a restart needed:
		assertEquals(5, CROSSElevated.reinstall("", true));
		assertFalse(new File("C:\\CROSSL17\\L17.ldb").exists());
		assertTrue(new File("C:\\CROSS_JV\\CROSS\\RESTORE\\STAGE2\\ANIBUTON.VBX").exists());
		assertTrue(new File("C:\\CROSSL17\\ANIBUTON.VBX").exists());
		assertTrue(new File("C:\\CROSSL17\\L1735.RPT").exists());
	}

	@Test
	void cancelledCustomerInformationEndsInstall() {
		// No inputs are queued, so the first input dialog is cancelled and the install answers 1.
		assertEquals(1, CROSSElevated.install(true, "", true));
		assertTrue(Answerer.answered("You are updating without a CUSTOMER INFO floppy"));
		assertFalse(new File("C:\\CROSSL17\\SAMPLE.L17").exists());
		assertEquals(1, CROSSElevated.reinstall("", true));
	}

	@Test
	void cancelledCustomerInfoFolderEndsInstall() throws Exception {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		CROSS_L17_Updater.loadIfNotLoaded(true);
		// Support mode lets the user untick "No Customer Info floppy":
		SwingUtilities.invokeAndWait(() -> CROSS_L17_Updater.cbNoFloppy.setSelected(false));
		try {
			assertEquals(1, CROSSElevated.install(true, "", true));
		} finally {
			SwingUtilities.invokeAndWait(() -> CROSS_L17_Updater.cbNoFloppy.setSelected(true));
		}
		assertTrue(Answerer.answered("Please insert your CUSTOMER INFO disk"));
	}

	@Test
	void cancelledCopyEndsInstall() throws Exception {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		// Writing inside EXEC.DAT makes it a folder, so copying a file to that path fails.
		Host.write("C:\\CROSSL17\\EXEC.DAT\\in-use", "x");
		assertEquals(1, CROSSElevated.install(true, "", true));
		assertTrue(Answerer.answered("You MUST repeat the update process"));
	}

	@Test
	void fileThatCannotBeExpandedEndsInstall() throws Exception {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		// A plain file named WORK blocks making a folder of that name.
		Host.write("C:\\CROSSUPD\\WORK", "not a folder");
		assertEquals(1, CROSSElevated.install(true, "", true));
		assertTrue(Answerer.answered("Setup could not expand the file"));
		assertFalse(new File("C:\\CROSSL17\\SAMPLE.L17").exists());
	}

	@Test
	void onlineInstallSendsCustomerInformationWithEmptyServerName() throws Exception {
		Path received = Paths.get("target", "server-data", "C1234", "CUSTINFO");
		Files.deleteIfExists(received.resolve("server.txt"));
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		// An empty file still uploads: empty data becomes an empty BASE64 part, not a 400.
		Host.write("C:\\CROSSUPD\\CUSTINFO\\server.txt", "");
		Process server = Host.startServer(Paths.get("target", "server-data"));
		try {
			assertEquals(0, CROSSElevated.install(false, "", true));
		} finally {
			// In finally so the port is freed even when the install assertion fails.
			server.destroy();
		}
		assertEquals(0, Files.size(received.resolve("server.txt")));
		assertTrue(Files.exists(received.resolve("EXEC.DAT")));
	}

	@Test
	void onlineInstallFailsWithoutServer() {
		Answerer.inputs.addAll(List.of("C1234", "Test Library"));
		// No stub is started here, so nothing listens at CROSS_SERVER's port.
		assertEquals(1, CROSSElevated.install(false, "", true));
		assertTrue(Answerer.answered("Update Process Failed!"));
	}
}
