package CROSS.global;

import CROSS.log.LogInit;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Stream helpers: a quiet close, and the wait on a started process that logs its output.
 */
public class Streams {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Closes quietly and answers null, so that callers write x = Streams.close(x).
	 */
	public static <T extends Closeable> T close(T c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
				LOGGER.debug("close failed", t);
			}
		}
		return null;
	}

	/**
	 * Logs the process's output and error lines while waiting for it, and answers its exit code:
	 * -1 (the process destroyed) when it runs past timeoutMs (no limit when timeoutMs <= 0).
	 */
	public static int pumpLogsAndResult(int pid, String[] cmd, Process p, boolean logOut, boolean logErr, long timeoutMs) {
		if (p == null) {
			return -1;
		}
		// Both streams are drained on their own threads from the start, so a process that fills
		// its output pipe can't stall waitFor.
		Thread out = pump(p.getInputStream(), pid, "out", logOut);
		Thread err = pump(p.getErrorStream(), pid, "err", logErr);
		try {
			if (timeoutMs <= 0) {
				p.waitFor();
			} else if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
				LOGGER.warn("PID {} timed out after {} ms: {}", pid, timeoutMs, Strings.aryToString(cmd, " "));
				// The pump threads are left to end on their own; they are daemons and stop when
				// the pipes close.
				p.destroy();
				return -1;
			}
			// Up to one second each for the pumps to log the last lines; they are not waited for
			// any longer.
			out.join(1000);
			err.join(1000);
		} catch (InterruptedException e) {
			LOGGER.warn("", e);
			// Interrupt status is restored so callers further up still see it.
			Thread.currentThread().interrupt();
			return -1;
		}
		LOGGER.debug("PID {} exit code {}: {}", pid, p.exitValue(), Strings.aryToString(cmd, " "));
		return p.exitValue();
	}

	private static Thread pump(InputStream is, int pid, String name, boolean log) {
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (log) {
						LOGGER.debug("PID {} {}: {}", pid, name, line);
					}
				}
			} catch (Throwable t2) {
				LOGGER.debug("", t2);
			}
		}, "pump-" + pid + "-" + name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
