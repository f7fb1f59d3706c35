package CROSS.global;

/**
 * A started Process and its PID.
 */
public class LocalProcess {
	private final Process p;

	public LocalProcess(Process p) {
		this.p = p;
	}

	public int getPID() {
		// Narrowed to int, since Streams and the callers take PIDs as int.
		return (int) p.pid();
	}

	public Process getProcess() {
		return p;
	}
}
