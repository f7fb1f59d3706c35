package CROSS.L17.utilities;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes numbers least significant byte first, the byte order of the Library 1.7 data files
 * such as USERDATA.REG. DataOutputStream on its own writes the most significant byte first.
 */
public class Util {

	/** Writes the low 16 bits of value, low byte first. For example, 2 gives 02 00. */
	public static void putLSBshort(DataOutputStream dos, int value) throws IOException {
		dos.writeByte(value & 0xFF);
		// The mask keeps only the byte, so a negative value also works: -1 gives FF FF.
		dos.writeByte((value >> 8) & 0xFF);
	}

	/** Writes the 32 bits of value, low byte first. For example, 1 gives 01 00 00 00. */
	public static void putLSBINT(DataOutputStream dos, int value) throws IOException {
		for (int shift = 0; shift < 32; shift += 8) {
			// For example, 0x12345678 gives 78 56 34 12.
			dos.writeByte((value >> shift) & 0xFF);
		}
	}
}
