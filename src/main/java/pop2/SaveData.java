package pop2;

/**
 * Progress kept across levels and in the record: byte 0 is the dagger, bytes 1 to 5 the
 * abilities found.
 */
public class SaveData {
	static byte[] progress = new byte[10];
}
