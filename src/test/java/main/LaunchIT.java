/*
 * Each test starts a child JVM on the built jar plus the test classes, setting exePath and exeName
 * as the exe wrapper would. LaunchIT.main is the child's entry point, so its dialogs are answered
 * automatically. The exe name picks the revert or drop-in path, and the captured output is checked
 * for answers and progress text.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import CROSS.Answerer;
import CROSS.Host;

/** Revert and drop-in launches of the built jar, each in its own JVM, its dialogs answered. */
class LaunchIT {

	/** Runs the launcher as the exe wrapper starts it, answering its dialogs; ends when main returns. */
	public static void main(String[] args) {
		// The answerer starts first so that dialogs shown during launch are answered instead of
		// blocking.
		Answerer.start();
		CROSSLibraryMain.main(args);
		// Ends the child explicitly once main returns, giving the exit code 0 the parent asserts.
		System.exit(0);
	}

	@BeforeEach
	void freshDrive() throws Exception {
		Host.reset();
	}

	private static String launch(String exeName) throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				"target/test-classes" + File.pathSeparator + "target/CROSSLibrary.jar", "-DexePath=C:\\crossupd",
				"-DexeName=" + exeName, LaunchIT.class.getName()).redirectErrorStream(true).start();
		// Output, with stderr merged in, is fully read before waiting, so the child can't stall on
		// a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(1, TimeUnit.MINUTES));
		assertEquals(0, p.exitValue(), out);
		// Every launch must answer the compatibility warning.
		assertTrue(out.contains("ANSWERED: This software might not run correctly on this System."), out);
		return out;
	}

	@Test
	void revertCopiesSafetyNetBack() throws Exception {
		Host.write("C:\\crossupd\\CROSSLibrary_SafetyNet.exe", "previous");
		Host.write("C:\\crossupd\\CROSSLibrary.exe", "failed update");
		String out = launch("CL_REVERT.exe");
		// The safety-net copy replaces the failed update; the lowercase folder resolves to the
		// same file.
		assertEquals("previous", Files.readString(Host.path("C:\\CROSSUPD\\CROSSLibrary.exe")));
		assertTrue(out.contains("(software update reverted)"), out);
	}

	@Test
	void dropInUnpacksPutIconInTray() throws Exception {
		String out = launch("CL_DROPIN.exe");
		assertTrue(Files.exists(Host.path("C:\\CROSS_JV\\UTIL\\PutIconInTray.exe")));
		assertTrue(out.contains("to complete the software update..."), out);
	}
}
