/* The backup's manifest of files */

public class MBDB {
	/* One file of the backup */
	public static class Record {
		public String domain;
		/* The file's path inside its domain, such as Library/Media/a.jpg */
		public String path;
		public int protectionClass;
		/* The wrapped file key; null in an unencrypted backup */
		public byte[] encryptionKey;

		public boolean hasEncryptionKey() {
			return encryptionKey != null;
		}
	}
}
