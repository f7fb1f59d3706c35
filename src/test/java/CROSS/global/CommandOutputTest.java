package CROSS.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A command that prints more than a pipe holds is read while it runs, not left to time out. */
class CommandOutputTest {

	@Test
	void longOutputIsReadWhileTheCommandRuns() {
		// 200000 lines overflow a pipe; unless read while it runs, seq blocks and hits the 10 s
		// limit.
		String[] cmd = { "seq", "1", "200000" };
		assertEquals(0, Os.resultOf(Os.runtimeExecAndWait(cmd, 10000)));
		assertTrue(Globals.outputOf(cmd).endsWith("\n200000\n"));
	}
}
