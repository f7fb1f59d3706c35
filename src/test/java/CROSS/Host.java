package CROSS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import CROSS.os.filesystem.File;

/** The test's view of this machine: drive paths, the command log, and the server stand-in. */
public final class Host {

	/** @return the host path of a Windows path */
	public static Path path(String windowsPath) {
		// Uses the program's own mapping, so test and program agree on every path.
		return Paths.get(File.Drives.map(windowsPath));
	}

	/** Removes what the program left on drive C: but its log. */
	public static void reset() throws IOException {
		// Folders are deleted content first, so the log under C:\opt\db survives.
		for (String folder : new String[] { "C:\\CROSSUPD", "C:\\CROSSL17", "C:\\CROSS_JV", "C:\\Windows" }) {
			Path p = path(folder);
			if (Files.exists(p))
				try (Stream<Path> walk = Files.walk(p)) {
					// Reverse order deletes children before their folders. Failed deletes are
					// ignored.
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
		}
		// cmd.log sits directly in CROSS_DRIVES, not under a drive; CROSS_DRIVES must be set.
		Files.deleteIfExists(Paths.get(System.getenv("CROSS_DRIVES"), "cmd.log"));
	}

	/** @return the command lines the command interpreter was given */
	public static String cmdLog() throws IOException {
		Path log = Paths.get(System.getenv("CROSS_DRIVES"), "cmd.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}

	public static void write(String windowsPath, String text) throws IOException {
		Path p = path(windowsPath);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	/** Starts stubs/CROSSServer.java at CROSS_SERVER's port, storing into folder; returns its process. */
	public static Process startServer(Path folder) throws Exception {
		// The port comes from the CROSS_SERVER URI, which must name one.
		int port = java.net.URI.create(System.getenv("CROSS_SERVER")).getPort();
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/CROSSServer.java", String.valueOf(port), folder.toString()).inheritIO().start();
		// Waits up to 100 × 200 ms, about 20 s, until the server accepts a connection.
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket("localhost", port)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("server did not start");
	}
}
