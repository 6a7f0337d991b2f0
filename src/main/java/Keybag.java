import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* An encrypted backup's unlocked class keys, by protection class */

public class Keybag {
	private Map<Integer, byte[]> _classKeys;

	public Keybag(Map<Integer, byte[]> classKeys) {
		_classKeys = classKeys;
	}

	/* Unwraps a file key (RFC 3394) with the key of its protection class. */
	public byte[] unwrapKey(int protectionClass, byte[] wrappedKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AESWrap");
		cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(_classKeys.get(protectionClass), "AES"));
		return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
	}
}
