package CROSS.global;

import CROSS.log.LogInit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Logger;

/**
 * Thread helpers: the one shared executor, sleeps that end early on shutdown, the process-wide
 * shutting-down flag, and work done on the Swing event thread while the caller waits.
 */
public class Threading {
	static final Logger LOGGER = LogInit.getLogger();
	/**
	 * volatile so that sleeping threads see the flag set from a shutdown hook without locking.
	 */
	private static volatile boolean shuttingDown;
	private static ExecutorService executor;

	/**
	 * Makes the shared executor (daemon threads). A second call keeps the first one.
	 */
	public static synchronized void setupExecutors() {
		if (executor == null) {
			// A cached pool makes threads as needed with no cap. They are daemons, so they don't
			// keep the JVM alive.
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "CROSS-executor");
				t.setDaemon(true);
				return t;
			});
		}
	}

	public static synchronized ExecutorService getExecutor() {
		setupExecutors();
		return executor;
	}

	/**
	 * Sleeps ms milliseconds in short steps. True when the sleep was cut short: interrupted, or
	 * the app is shutting down and stopOnShutdown is set.
	 */
	public static boolean mesleep(long ms, boolean unused, boolean stopOnShutdown) {
		// A wall-clock end, so a sleep split into steps still ends near ms in total.
		long end = System.currentTimeMillis() + ms;
		try {
			for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
				if (stopOnShutdown && shuttingDown) {
					return true;
				}
				// Steps of at most 100 ms bound how late a shutdown is noticed.
				Thread.sleep(Math.min(left, 100));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return true;
		}
		// A full-length sleep still answers true when shutdown began during its last step. With ms
		// <= 0, the flag check is all that happens.
		return stopOnShutdown && shuttingDown;
	}

	public static void yield() {
		Thread.yield();
	}

	public static void setShuttingDown() {
		shuttingDown = true;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	/**
	 * Work done on the Swing event thread (at once when already on it) while the caller waits:
	 * process() is false when doOperation() threw or did not answer true.
	 */
	public abstract static class DoNowOnSwingThread {

		public DoNowOnSwingThread(Object owner, boolean unused, boolean unused2) {
		}

		public abstract Boolean doOperation() throws Throwable;

		public boolean process() {
			// An array so that the lambda can write the result.
			final boolean[] ok = {false};
			Runnable r = () -> {
				try {
					// A null answer counts as false.
					ok[0] = Boolean.TRUE.equals(doOperation());
				} catch (Throwable t) {
					LOGGER.error("", t);
				}
			};
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					// invokeAndWait called on the event thread would throw, hence the check above.
					SwingUtilities.invokeAndWait(r);
				}
			} catch (Throwable t) {
				LOGGER.error("", t);
				return false;
			}
			return ok[0];
		}
	}
}
