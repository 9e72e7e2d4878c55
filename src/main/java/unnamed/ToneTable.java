/*
 * Builds 13 lookup curves of 256 entries when the class loads; each maps k to k - 128 + offset,
 * clamped to 0..255 and stored as a byte.
 */
package unnamed;

public class ToneTable {

public static byte[][] curves = new byte[13][256];

public int level = 0;
public int shift = 0;
public int scale = 0;

static {

	// 30-158
	int level = 0;
	int shift = 0;
	int scale = 0;
	int offset = 0;

	// offset starts at 0, is raised to 30, then grows by 10 per curve: 30, 40, up to 150.
	for(int i = 0, v = 10;i < 13; i++, offset += v) {
		if(offset > 158) {
			v = -10;
			offset = 158;
		} else if(offset < 30) {
			v = 10;
			offset = 30;
		}
		byte[] curve = curves[i];
		for(int k = 0;k < 256;k++) {
			curve[k] = (byte)Math.max(0, Math.min(255, k - 128 + offset));
		}
	}
}

}
