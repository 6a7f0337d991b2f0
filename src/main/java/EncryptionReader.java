import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/* Reads files out of a backup, decrypting them when the backup is encrypted */

public class EncryptionReader {
	/**
	 * Writes the record's file to "to": decrypted (AES-256, CBC, zero IV, PKCS#7) with its
	 * unwrapped key when it has one, else copied as it is.
	 */
	public static void decryptFile(File from, MBDB.Record r, Keybag keybag, File to) throws IOException, BadPaddingException {
		if (!r.hasEncryptionKey()) {
			FileUtils.copyFile(from, to);
			return;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keybag.unwrapKey(r.protectionClass, r.encryptionKey), "AES"), new IvParameterSpec(new byte[16]));
			Files.write(to.toPath(), cipher.doFinal(Files.readAllBytes(from.toPath())));
		} catch (BadPaddingException bpe) {
			throw bpe;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
