package CROSS.global.classloaders;

import CROSS.log.LogInit;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.Logger;

/**
 * The class loader over the jar this program runs from.
 */
public class ClassLoading {
	static final Logger LOGGER = LogInit.getLogger();
	private static ClassLoader jarClassLoader;
	private static boolean looked;

	/**
	 * A loader over this program's jar that finds a resource by name with or without a leading
	 * "/"; null when the program does not run from a jar.
	 */
	public static synchronized ClassLoader getJarClassLoader() {
		if (!looked) {
			// Set first, so a failure is not retried and later calls answer null.
			looked = true;
			try {
				URL jar = ClassLoading.class.getProtectionDomain().getCodeSource().getLocation();
				// Running from a class folder rather than a jar leaves the loader null.
				if (jar.getPath().toLowerCase().endsWith(".jar")) {
					// The parent is this class's own loader, which is asked first under the usual
					// delegation.
					jarClassLoader = new URLClassLoader(new URL[] {jar}, ClassLoading.class.getClassLoader()) {
						@Override
						public URL getResource(String name) {
							// ClassLoader names take no leading '/'; dropping it lets the absolute
							// form used with Class.getResource work too.
							return super.getResource(name.startsWith("/") ? name.substring(1) : name);
						}
					};
				}
			} catch (Throwable t) {
				LOGGER.error("", t);
			}
		}
		return jarClassLoader;
	}
}
