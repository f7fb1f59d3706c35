package CROSS.os.ui;

import CROSS.global.swing.SwingUtils;
import CROSS.os.callers.IFinishedCaller;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A small window with a message and a progress bar for a long operation. The bar moves with the
 * elapsed time against the time estimate, or, when a file is given, with the file's size against
 * the download estimate. It stops short of the end until close() is called. close() may be called
 * from any thread and more than once; the parent, if any, then gets finished(callerID, null) on
 * the event thread.
 */
public class ProgressCalculator {
	private final IFinishedCaller parent;
	private final int callerID;
	private final boolean allowTermination;
	/**
	 * Atomic, so that only one of several racing close() calls does the closing work.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Volatile fields are set from any thread and read by the timer on the event thread.
	 */
	private volatile java.io.File file;
	private volatile int timeEstimateInSeconds = 60;
	/**
	 * At least 1, so progress() never divides by zero.
	 */
	private volatile int downloadBitsEstimate = 1;
	private JDialog window;
	private Timer timer;
	private long startMillis;

	/** When termination is allowed, closing the window closes the calculator; else it stays. */
	public ProgressCalculator(IFinishedCaller parent, int callerID, boolean allowTermination) {
		this.parent = parent;
		this.callerID = callerID;
		this.allowTermination = allowTermination;
	}

	/** Progress by the elapsed time against the time estimate. */
	public void setCalcProgressByDownloadThroughput() {
		file = null;
	}

	/**
	 * Progress by the size of the file being written against the download estimate; a null file
	 * keeps the progress by time. CROSS_L17_Updater passes its bytes-per-second estimate, which is
	 * not needed here.
	 */
	public void setCalcProgressByDownloadedBytesSavedToFile(java.io.File file, int bytesPerSecondEstimate) {
		this.file = file;
	}

	public void setTimeEstimateInSeconds(int seconds) {
		timeEstimateInSeconds = Math.max(1, seconds);
	}

	/** The expected size of the download, in bits. */
	public void setDownloadBitsEstimate(int bits) {
		downloadBitsEstimate = Math.max(1, bits);
	}

	/** Percent done, at most 99. */
	private int progress() {
		java.io.File f = file;
		long percent;
		if (f != null) {
			// Long arithmetic avoids overflow. Example: a 500,000-byte file against 8,000,000 bits
			// gives 500000 * 8 * 100 / 8000000 = 50 percent.
			percent = f.length() * 8L * 100L / downloadBitsEstimate;
		} else {
			// Milliseconds / 10 / seconds gives percent. Example: 30,000 ms against 60 seconds
			// gives 30000 / 10 / 60 = 50.
			percent = (System.currentTimeMillis() - startMillis) / 10L / timeEstimateInSeconds;
		}
		// Capped at 99, so the bar never shows done before close().
		return (int) Math.min(99L, percent);
	}

	/**
	 * Shows the window (not modal) over the owner, which may be null. The type is the product the
	 * operation is for ("L17"); it is not needed to show the progress.
	 */
	public void start(String msg, String type, JFrame owner, String title) {
		SwingUtils.runNowIfDispatch(() -> {
			// A start after close(), or a second start, shows nothing.
			if (closed.get() || window != null) {
				return;
			}
			window = new JDialog(owner, title, false);
			// The window can be closed only through the listener below, and only when termination
			// is allowed.
			window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			if (allowTermination) {
				window.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						close();
					}
				});
			}
			JProgressBar bar = new JProgressBar(0, 100);
			bar.setStringPainted(true);
			JPanel panel = new JPanel(new BorderLayout(10, 10));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.add(new JLabel(msg), BorderLayout.CENTER);
			panel.add(bar, BorderLayout.SOUTH);
			window.setContentPane(panel);
			window.pack();
			window.setLocationRelativeTo(owner);
			// Taken just before the timer starts, so time-based progress begins at 0.
			startMillis = System.currentTimeMillis();
			// The Swing timer fires on the event thread every 500 ms, where touching the bar is
			// allowed.
			timer = new Timer(500, e -> bar.setValue(progress()));
			timer.start();
			window.setVisible(true);
		});
	}

	/** Stops the bar and closes the window, then tells the parent. Only the first call counts. */
	public void close() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		SwingUtils.runNowIfDispatch(() -> {
			if (timer != null) {
				timer.stop();
			}
			if (window != null) {
				window.dispose();
			}
			if (parent != null) {
				// The parent is told even when start() never showed a window.
				parent.finished(callerID, null);
			}
		});
	}
}
