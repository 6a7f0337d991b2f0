import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;

/* Helpers for the backup's databases and files */

public class PDB {
	/* Seconds between 1970-01-01 and 2001-01-01, where Apple's timestamps start */
	private static final long APPLE_EPOCH = 978307200L;

	/**
	 * Returns Unix seconds for a timestamp stored as Unix milliseconds (100000000000 and more),
	 * Apple seconds (below 978307200) or Unix seconds.
	 */
	public static long normalizedTimestamp(long timestamp) {
		if (timestamp >= 100000000000L) return timestamp / 1000;
		if (timestamp < APPLE_EPOCH) return timestamp + APPLE_EPOCH;
		return timestamp;
	}

	/* Copies every byte of the stream. */
	public static void copyFileStreams(InputStream from, OutputStream to) throws IOException, BadPaddingException {
		from.transferTo(to);
	}
}
