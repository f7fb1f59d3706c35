package CROSS.global;

/**
 * Run once the JVM's shutdown signal is handled: marks the app as shutting down, which
 * Threading.isShuttingDown() then reports.
 */
public class SignalHandledCaller implements Runnable {

	@Override
	public void run() {
		Threading.setShuttingDown();
	}
}
