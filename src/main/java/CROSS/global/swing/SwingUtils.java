package CROSS.global.swing;

import CROSS.concurrent.SingletonHelper;
import CROSS.log.LogInit;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Logger;

/**
 * Runs work on the Swing event thread and shows the dialogs of CROSS Library there. Each dialog
 * waits for the user, and the caller gets the answer. The first Object argument of the dialogs is
 * null at every call site and is not used.
 */
public class SwingUtils {
	static final Logger LOGGER = LogInit.getLogger();

	/**
	 * Runs r now when on the event thread, else on the event thread, waiting for it.
	 */
	public static void runNowIfDispatch(Runnable r) {
		runNowIfDispatch(r, null, true);
	}

	/**
	 * Runs r now when on the event thread, else hands it to the event thread, waiting for it when
	 * asked. The instance passed by the callers is not used.
	 */
	public static void runNowIfDispatch(Runnable r, Object instance, boolean wait) {
		if (SwingUtilities.isEventDispatchThread()) {
			// Run inline on the event thread, since invokeAndWait there would throw an Error.
			r.run();
		} else if (!wait) {
			// Not waited for, so anything it throws goes to the event thread, not to this caller.
			SwingUtilities.invokeLater(r);
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InvocationTargetException e) {
				// The cause is logged, not rethrown, so a failed dialog looks to the caller like
				// one that returned.
				LOGGER.error("", e.getCause());
			} catch (InterruptedException e) {
				LOGGER.error("", e);
				// Interrupt status is restored, though the work may still run later on the event
				// thread.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void showMessageDialog(Object ignored, Component parent, String msg) {
		showMessageDialog(ignored, parent, msg, "CROSS Library", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showMessageDialog(Object ignored, Component parent, String msg, String title, int type) {
		runNowIfDispatch(() -> JOptionPane.showMessageDialog(parent, msg, title, type));
	}

	/**
	 * As {@link #showMessageDialog(Object, Component, String, String, int)}; every dialog here is
	 * modal already.
	 */
	public static void showMessageDialog(Object ignored, Component parent, String msg, String title, int type,
			boolean modal) {
		showMessageDialog(ignored, parent, msg, title, type);
	}

	/**
	 * @return the index of the chosen option, JOptionPane.CLOSED_OPTION when the dialog was closed
	 */
	public static int showOptionDialog(Object ignored, Component parent, String msg, String title, int optionType,
			int messageType, Icon icon, Object[] options, Object initial) {
		// Starts as CLOSED_OPTION, so a failed or interrupted wait answers as if the dialog had
		// been closed.
		int[] answer = { JOptionPane.CLOSED_OPTION };
		// Written on the event thread and read after invokeAndWait returns.
		runNowIfDispatch(() -> answer[0] = JOptionPane.showOptionDialog(parent, msg, title, optionType, messageType,
				icon, options, initial));
		return answer[0];
	}

	/**
	 * @return parent when it is a JFrame, else the process's hidden root frame
	 */
	public static JFrame ensureValidRootFrame(Object parent) {
		// Any other parent, null or a Component that is not a JFrame included, gives the shared UI
		// frame.
		return parent instanceof JFrame ? (JFrame) parent : SingletonHelper.getUIInstance();
	}
}
