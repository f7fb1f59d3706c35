package CROSS.os.callers;

/**
 * Told when a piece of work it started has finished. The caller ID says which piece of work it was.
 */
public interface IFinishedCaller {
	/**
	 * callbackOn may be null; ProgressCalculator always passes null.
	 */
	void finished(int callerID, IFinishedCaller callbackOn);
}
