/*
 * Wraps one byte as eight boolean flags, indexed from the least significant bit.
 */
package app.util;

public class BitFlags {
	public byte bits;

	public BitFlags(byte bits) {
		this.bits = bits;
	}

	public Boolean getBit(int index) {
		// from the right
		int flag = (this.bits >> index) & 1;
		return flag == 1;
	}

	public void setBit(int index, boolean value) {
		// from the right
		byte bit = 1;
		if (index > 0) {
			// Doubling the mask index times builds it, so index 3 gives 8.
			for (int i = 1; i <= index; i++) {
				bit = (byte) (bit * 2);
			}
		}

		this.bits = (byte) (value ? (this.bits | bit) : (this.bits & ~bit));
	}
}
