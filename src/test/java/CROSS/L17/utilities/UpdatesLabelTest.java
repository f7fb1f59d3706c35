package CROSS.L17.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import CROSS.Host;

/** The updates label, for an L17.EXE newer than the latest release (its own JVM: the label is set once). */
class UpdatesLabelTest {

	@Test
	void noUpdatesLabelForANewL17Exe() throws Exception {
		Host.reset();
		// Written now, so newer than the latest release; the label is then left empty.
		Host.write("C:\\CROSSL17\\L17.EXE", "");
		CROSS_L17_Updater.loadIfNotLoaded(true);
		assertEquals("", CROSS_L17_Updater.lblUpdatesAvailable.getText());
	}
}
