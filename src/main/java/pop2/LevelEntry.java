package pop2;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of the table in /a.bin: where the prince enters a level. x and y are the tile his feet
 * stand in, facing is 1 for right and -1 for left.
 */
public class LevelEntry {
	int x;
	int y;
	int facing;

	/**
	 * Reads the entry and returns the bytes read: two unsigned shorts and a byte.
	 */
	int load(DataInputStream stream) throws IOException {
		x = stream.readUnsignedShort();
		y = stream.readUnsignedShort();
		facing = stream.readByte();
		return 5;
	}
}
