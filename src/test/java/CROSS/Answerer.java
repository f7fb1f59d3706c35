package CROSS;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's dialogs as a user would, so that no dialog is left waiting in a test:
 * an input dialog takes the next queued input (or is cancelled when none is left), an option
 * dialog takes the first option named in {@link #choices}, any other dialog is closed with OK.
 * Each answered message is kept in {@link #messages} and printed.
 */
public final class Answerer {
	/**
	 * ArrayList is not thread-safe; every read and write locks messages.
	 */
	public static final List<String> messages = new ArrayList<>();
	/**
	 * Concurrent, because tests add inputs while the answering thread polls them.
	 */
	public static final Deque<String> inputs = new ConcurrentLinkedDeque<>();
	public static final List<String> choices = List.of("Continue", "I will restart later", "Cancel");
	private static Thread thread;

	public static synchronized void start() {
		if (thread != null)
			return;
		// Polls every 200 ms and answers on the event thread, where Swing components may be
		// touched.
		thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(200);
					SwingUtilities.invokeAndWait(Answerer::answerShowing);
				} catch (Exception e) {
					return;
				}
			}
		}, "Answerer");
		// Daemon, so the thread never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void answerShowing() {
		for (Window w : Window.getWindows()) {
			// Only JOptionPane dialogs are answered; every other window is left alone.
			if (!(w instanceof JDialog) || !w.isShowing() || ((JDialog) w).getContentPane().getComponentCount() == 0
					|| !(((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane))
				continue;
			JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			String message = String.valueOf(pane.getMessage());
			synchronized (messages) {
				messages.add(message);
			}
			System.out.println("ANSWERED: " + message.replace('\n', ' '));
			if (pane.getWantsInput()) {
				String input = inputs.poll();
				pane.setInputValue(input == null ? JOptionPane.UNINITIALIZED_VALUE : input);
				// With no input left, the dialog is cancelled, as a user pressing Cancel would do.
				pane.setValue(input == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
			} else if (pane.getOptions() != null) {
				Object answer = pane.getOptions()[0];
				// When several options are in choices, the last of them in the pane's order is the
				// one taken.
				for (Object option : pane.getOptions())
					if (choices.contains(option))
						answer = option;
				pane.setValue(answer);
			} else {
				pane.setValue(JOptionPane.OK_OPTION);
			}
		}
	}

	/** @return true when a dialog holding this text was answered */
	public static boolean answered(String text) {
		synchronized (messages) {
			// Matches on a substring of any answered message.
			return messages.stream().anyMatch(m -> m.contains(text));
		}
	}
}
