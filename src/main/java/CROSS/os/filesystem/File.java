package CROSS.os.filesystem;

import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.local.interf.IElevateCaller;
import CROSS.log.LogInit;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * A java.io.File whose path may be written the Windows way: off Windows, File.Drives places it on
 * this machine. The safe and read helpers never throw; they log and answer.
 */
public class File extends java.io.File {
	static final Logger LOGGER = LogInit.getLogger();
	private static final long serialVersionUID = 1L;

	public File(String path) {
		super(Drives.map(path));
	}

	/**
	 * Keeps f's path when it is already a path of this machine (its parts are only matched
	 * whatever their case).
	 */
	public File(java.io.File f) {
		super(Drives.map(f.getPath()));
	}

	/**
	 * Places a Windows path on this machine (on Windows, the path as it is): \ and / separate, a
	 * drive X: is the folder x under CROSS_DRIVES (default: drives in the working folder), a path
	 * starting with \ or / and no drive stays absolute, and each part matches an existing file or
	 * folder whatever its case (the given spelling when none exists). No logger here: LogInit
	 * uses this before log4j starts.
	 */
	public static final class Drives {
		/**
		 * Resolved once, at class load, against the working folder then; later changes to
		 * CROSS_DRIVES or the folder do not move it.
		 */
		private static final String ROOT = new java.io.File(
				System.getenv("CROSS_DRIVES") != null ? System.getenv("CROSS_DRIVES") : "drives").getAbsolutePath();

		public static String map(String path) {
			// Null passes through unchanged; so does every path on Windows, where the separator is
			// '\'.
			if (path == null || java.io.File.separatorChar == '\\') {
				return path;
			}
			java.io.File at = null;
			String rest = path;
			// Example: "C:\opt\db\CROSSAllLog.txt" becomes <ROOT>/c/opt/db/CROSSAllLog.txt. The
			// drive letter is always lower case.
			if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
				at = new java.io.File(ROOT, path.substring(0, 1).toLowerCase());
				// "C:foo" is treated like "C:\foo"; there is no current folder per drive.
				rest = path.substring(2);
			} else if (path.startsWith("\\") || path.startsWith("/")) {
				at = new java.io.File("/");
			}
			// Runs of separators count as one; the empty part before a leading separator is
			// skipped.
			for (String part : rest.split("[\\\\/]+")) {
				if (!part.isEmpty()) {
					at = child(at, part);
				}
			}
			// at stays null only for a relative path with no parts, such as "", which maps to "".
			// Other relative paths stay relative.
			return at == null ? "" : at.getPath();
		}

		private static java.io.File child(java.io.File dir, String part) {
			java.io.File f = new java.io.File(dir, part);
			// An existing spelling is kept as given; "." and ".." are never matched against a
			// listing.
			if (f.exists() || part.equals(".") || part.equals("..")) {
				return f;
			}
			// A relative path's first part is looked up in the working folder.
			String[] names = (dir == null ? new java.io.File("").getAbsoluteFile() : dir).list();
			if (names != null) {
				for (String name : names) {
					// When several names differ only by case, the first one the listing gives
					// wins.
					if (name.equalsIgnoreCase(part)) {
						return new java.io.File(dir, name);
					}
				}
			}
			// With no match, the given spelling is used, so new files and folders get the caller's
			// case.
			return f;
		}
	}

	private static File of(java.io.File f) {
		// Our File is already mapped; mapping it again is skipped.
		return f instanceof File ? (File) f : new File(f);
	}

	/**
	 * True when the file or folder is gone (a folder is deleted only when empty).
	 */
	public static boolean safeDelete(String path) {
		return path != null && safeDelete(new File(path));
	}

	public static boolean safeDelete(java.io.File f) {
		if (f == null) {
			return false;
		}
		try {
			File file = of(f);
			// delete's result is ignored; success is judged by absence afterwards, so a file
			// already missing counts as deleted.
			file.delete();
			return !file.exists();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		}
	}

	public boolean safeDelete() {
		return safeDelete(this);
	}

	public static boolean safeExists(String path, boolean unused) {
		return path != null && safeExists(new File(path), unused);
	}

	public static boolean safeExists(java.io.File f, boolean unused) {
		try {
			return f != null && of(f).exists();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		}
	}

	public boolean safeExists(boolean unused) {
		return safeExists(this, unused);
	}

	/**
	 * True when the folder exists afterwards.
	 */
	public static boolean safeMakeDirs(String path) {
		return path != null && safeMakeDirs(new File(path));
	}

	public static boolean safeMakeDirs(java.io.File f) {
		if (f == null) {
			return false;
		}
		try {
			File dir = of(f);
			// mkdirs' result is ignored; a folder that already existed also answers true.
			dir.mkdirs();
			return dir.isDirectory();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		}
	}

	public boolean safeMakeDirs() {
		return safeMakeDirs(this);
	}

	public static boolean setWritable(java.io.File f, boolean writable, boolean ownerOnly) {
		try {
			return f != null && of(f).setWritable(writable, ownerOnly);
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		}
	}

	private static boolean copy(java.io.File src, java.io.File dest) {
		try {
			// The destination's folder must already exist; a missing one makes the copy fail and
			// get logged.
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Throwable t) {
			LOGGER.error("Copying {} to {} failed: {}", src, dest, t.toString());
			return false;
		}
	}

	/**
	 * True when src was copied to dest (replacing it).
	 */
	public static boolean copyFile(String src, String dest) {
		return src != null && dest != null && copy(new File(src), new File(dest));
	}

	public boolean copyFile(String dest) {
		return dest != null && copy(this, new File(dest));
	}

	/**
	 * Copies the files (not the folders) into folder, which is made. True when all were copied; a
	 * null array copies nothing and is true.
	 */
	public static boolean copyFiles(java.io.File[] files, String folder) {
		if (files == null) {
			return true;
		}
		File dir = new File(folder);
		// The result is ignored; when the folder can't be made, each copy below fails and is
		// logged.
		safeMakeDirs(dir);
		boolean ok = true;
		for (java.io.File f : files) {
			if (f != null && !f.isDirectory()) {
				// ok &= keeps copying after a failure. Files with the same name overwrite each
				// other, and the later one wins.
				ok &= copy(of(f), new java.io.File(dir, f.getName()));
			}
		}
		return ok;
	}

	/**
	 * copyFile, which copies nothing (false) once the app is shutting down when
	 * returnEarlyOnShutdown is set. The caller token is not used here.
	 */
	public static boolean copyFileWithShutdownOption(String src, String dest, boolean returnEarlyOnShutdown, IElevateCaller ec) {
		if (returnEarlyOnShutdown && Threading.isShuttingDown()) {
			return false;
		}
		return copyFile(src, dest);
	}

	/**
	 * The first line, null when the file is missing or can't be read.
	 */
	public static String readSingleLineFile(java.io.File f) {
		// A folder or a missing file answers null without logging.
		if (f == null || !of(f).isFile()) {
			return null;
		}
		// FileReader decodes with the platform's default charset.
		try (BufferedReader r = new BufferedReader(new FileReader(of(f)))) {
			return r.readLine();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return null;
		}
	}

	public static String readSingleLineFileNoNull(String path) {
		return path == null ? "" : readSingleLineFileNoNull(new File(path));
	}

	public static String readSingleLineFileNoNull(java.io.File f) {
		String line = readSingleLineFile(f);
		return line == null ? "" : line;
	}

	public static String readEntireFileNoNull(java.io.File f) {
		byte[] data = f == null ? null : readFileToByteArray(f.getPath());
		// The bytes are decoded with the platform's default charset.
		return data == null ? "" : new String(data);
	}

	/**
	 * The file's bytes, null when it is missing or can't be read.
	 */
	public static byte[] readFileToByteArray(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Throwable t) {
			LOGGER.error("", t);
			return null;
		}
	}

	public static long length(java.io.File f) {
		return f == null ? 0L : of(f).length();
	}

	/**
	 * 0 when the file is missing.
	 */
	public static long lastModified(java.io.File f) {
		return f == null ? 0L : of(f).lastModified();
	}

	/**
	 * True when both files hold the same bytes.
	 */
	public static boolean filesMatch(String path1, String path2) {
		byte[] a = readFileToByteArray(path1);
		// A missing or unreadable first file answers false, even when the second is missing too.
		return a != null && Arrays.equals(a, readFileToByteArray(path2));
	}

	/**
	 * True when the file exists afterwards.
	 */
	public static boolean createFile(String path) {
		try {
			File f = new File(path);
			// createNewFile's false for an existing file is fine, since only existence afterwards
			// counts. A missing parent throws and answers false.
			f.createNewFile();
			return f.exists();
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		}
	}

	/**
	 * A fresh, empty file at path to write the resource into (parents made, an old file
	 * replaced); null when it can't be made.
	 */
	public static File createOutFile(String path, String resource) {
		try {
			File f = new File(path);
			// For a bare file name the parent is null; safeMakeDirs then answers false, and that
			// answer is ignored.
			safeMakeDirs(f.getParentFile());
			// The old file is deleted first so createNewFile can make an empty one; a folder that
			// is not empty can't be deleted and gives null.
			if (f.exists() && !f.delete()) {
				LOGGER.error("Can't replace {} with {}", f, resource);
				return null;
			}
			if (!f.createNewFile()) {
				LOGGER.error("Can't create {} for {}", f, resource);
				return null;
			}
			return f;
		} catch (Throwable t) {
			LOGGER.error("Can't create {} for {}", path, resource, t);
			return null;
		}
	}

	/**
	 * Writes the stream (not closed here) named name into dest. False for a null stream, a failed
	 * write, or when length (if not -1) bytes did not arrive.
	 */
	public static boolean copyStream(InputStream is, String name, long length, File dest) {
		if (is == null) {
			LOGGER.error("No stream for {}--{}", name, Strings.shortStackTrace(10));
			return false;
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(of(dest));
			long count = is.transferTo(os);
			// -1 means the length is unknown; any count is then accepted. transferTo reads the
			// stream to its end.
			if (length >= 0 && count != length) {
				LOGGER.error("{}: {} of {} bytes copied to {}", name, count, length, dest);
				return false;
			}
			return true;
		} catch (Throwable t) {
			LOGGER.error("Copying {} to {} failed", name, dest, t);
			return false;
		} finally {
			// On a failed or short copy, the partly written dest stays on disk.
			os = Streams.close(os);
		}
	}

	/**
	 * Writes text into f, replacing it; what names the content for the log.
	 */
	public static boolean writeToFile(String what, java.io.File f, String text) {
		try {
			// A null f or text throws and is logged as false. The text is encoded with the
			// platform's default charset.
			Files.write(of(f).toPath(), text.getBytes());
			return true;
		} catch (Throwable t) {
			LOGGER.error("Writing {} to {} failed", what, f, t);
			return false;
		}
	}

	/**
	 * Deletes the files, then the folder; with no list, just the folder. True when the folder is
	 * gone.
	 */
	public static boolean deleteDirAndFiles(java.io.File dir, java.io.File[] files) {
		if (files != null) {
			for (java.io.File f : files) {
				// Failures are ignored here; a file that stays behind keeps the folder, and the
				// answer is then false.
				safeDelete(f);
			}
		}
		return safeDelete(dir);
	}
}
