package CROSS.concurrent;

import CROSS.global.swing.SwingUtils;

import javax.swing.JFrame;

/**
 * Holds the process's one hidden root frame, made on the event thread on first use.
 */
public class SingletonHelper {
	private static volatile JFrame uiInstance;

	public static JFrame getUIInstance() {
		if (uiInstance == null) {
			SwingUtils.runNowIfDispatch(() -> {
				// The second check, made on the event thread, keeps two racing callers from making
				// two frames.
				if (uiInstance == null) {
					uiInstance = new JFrame("CROSS Library");
				}
			});
		}
		return uiInstance;
	}
}
