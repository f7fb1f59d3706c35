/*
 * Checks that File maps Windows-style paths into a folder tree named by the CROSS_DRIVES variable,
 * one lowercase folder per drive letter.
 */
package CROSS.os.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Windows paths placed on this machine under CROSS_DRIVES. */
class FileTest {

	@Test
	void windowsPathsMeetExistingFilesWhateverTheirCase() throws Exception {
		Path drives = Paths.get(System.getenv("CROSS_DRIVES")).toAbsolutePath();
		Path userData = drives.resolve("c/CROSSUPD/CUSTINFO/USERDATA.REG");
		Files.createDirectories(userData.getParent());
		Files.writeString(userData, "x");

		// A lowercase path resolves to the case of the file that exists on disk.
		assertEquals(userData.toString(), new File("c:\\crossupd\\custinfo\\userdata.reg").getPath());
		// Mixed and doubled separators collapse, and segments that don't exist keep their given
		// case.
		assertEquals(drives.resolve("c/CROSSUPD/CUSTINFO/New Folder/a.txt").toString(),
				new File("C:/crossupd\\CustInfo\\\\New Folder\\a.txt").getPath());
		// A drive-relative path resolves under that drive's folder.
		assertEquals(drives.resolve("d/X").toString(), new File("D:X").getPath());
	}
}
