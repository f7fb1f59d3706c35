package CROSS.local.interf;

/**
 * The elevated task: runs commands for the other parts of CROSS Library. Only a caller that knows
 * the password may use exec.
 */
public interface ICROSSElevatedTask {
	String getInstanceID();

	/**
	 * Only a caller that knows the password may run cmd this way.
	 */
	Object exec(String password, String[] cmd, boolean wait);
}
