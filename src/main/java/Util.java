import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

/* Helpers shared by the summaries */

public class Util {
	/* Escapes text for XML and HTML. Null gives "". */
	public static String quoteXMLText(String text) {
		if (text == null) return "";

		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* True for a picture's file name, by its extension in any case. */
	public static boolean isImage(String fileName) {
		String extension = FilenameUtils.getExtension(fileName).toLowerCase();
		return extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif");
	}

	/* The file: URL of an absolute path, quoted for an attribute. */
	public static String internalUrl(String absolutePath) {
		return quoteXMLText(new File(absolutePath).toURI().toString());
	}

	public static String imgSrcUrl(String absolutePath) {
		return internalUrl(absolutePath);
	}

	/**
	 * Returns the file that holds the record in a backup folder, or null when it is not there.
	 * Its name is the SHA-1 of "domain-path", in a folder named by its first two characters
	 * (iOS 10 and later) or at the top of the backup.
	 */
	public static File findRecordInBackup(File backupFolder, MBDB.Record r) {
		String name = DigestUtils.sha1Hex(r.domain + "-" + r.path);

		File f = new File(new File(backupFolder, name.substring(0, 2)), name);
		if (f.exists()) return f;
		f = new File(backupFolder, name);
		if (f.exists()) return f;
		return null;
	}
}
