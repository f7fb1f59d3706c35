package CROSS.os.jar;

import CROSS.global.Os;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.classloaders.ClassLoading;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.io.InputStream;

import org.apache.logging.log4j.Logger;

/**
 * Unpacks a file packed into this program's jar to a path. Every jar the callers name is packed
 * into this program's own jar, so the entry (with or without a leading "/") is read through
 * ClassLoading.getJarClassLoader(), or this class's loader when there is none.
 */
public class ReadJar {
	static final Logger LOGGER = LogInit.getLogger();

	public enum Parms {
		DEFAULT, FORCE_SIDE_BY_SIDE
	}

	/**
	 * Same as the three-argument unJarToPath2: default parms, no exePath.
	 */
	public static boolean unJarToPath(String jarName, String entry, String dest) {
		return unJarToPath2(jarName, entry, dest, null, Parms.DEFAULT);
	}

	public static boolean unJarToPath2(String jarName, String entry, String dest) {
		return unJarToPath2(jarName, entry, dest, null, Parms.DEFAULT);
	}

	/**
	 * Writes the entry to dest (parents made). False, and logged, when the entry is missing or
	 * can't be written. FORCE_SIDE_BY_SIDE also makes Windows load dest's DLLs from its own
	 * folder. jarName and exePath name where the entry came from; they are not needed to find it.
	 */
	public static boolean unJarToPath2(String jarName, String entry, String dest, String exePath, Parms parms) {
		// Class loader resource names have no leading "/"; with one, the lookup would find
		// nothing.
		String name = entry.startsWith("/") ? entry.substring(1) : entry;
		ClassLoader cl = ClassLoading.getJarClassLoader();
		if (cl == null) {
			cl = ReadJar.class.getClassLoader();
		}
		InputStream is = null;
		try {
			is = cl.getResourceAsStream(name);
			if (is == null) {
				LOGGER.error("{} not found in the jar--{}", entry, Strings.shortStackTrace(10));
				return false;
			}
			// dest is emptied or created before the copy, so a failed copy leaves an empty or
			// partial file.
			File f = File.createOutFile(dest, entry);
			// -1: the entry's size is not known in advance, so any length is accepted.
			if (f == null || !File.copyStream(is, entry, -1L, f)) {
				return false;
			}
		} catch (Throwable t) {
			LOGGER.error("", t);
			return false;
		} finally {
			is = Streams.close(is);
		}
		// Reached only after dest was written in full.
		if (parms == Parms.FORCE_SIDE_BY_SIDE) {
			Os.signalSideBySideDllLoading(dest);
		}
		return true;
	}
}
