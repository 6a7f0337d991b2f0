/*
 * Tests attachments by placing files in a temporary backup folder under the names
 * Util.findRecordInBackup looks for. Each test then reads a one-message conversation through
 * ChatExportExampleTest.chat and checks two outputs: the page saved into "saved", and the preview
 * from getHTMLForSummary. The preferences map is static, so the photo-date setting is reset after
 * each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Attachments found in the backup, decrypted, renamed and shown */

public class AttachmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixed bytes that each copied or decrypted attachment is compared against.
	 */
	static final byte[] PHOTO = "photo bytes".getBytes(StandardCharsets.UTF_8);

	/* Puts a MediaDomain file in the backup under its SHA-1 name, in a two-character folder or at the top. */
	File put(String path, byte[] data, boolean inSubfolder) throws Exception {
		// Same naming as Util.findRecordInBackup, the SHA-1 of "domain-path", with the domain
		// fixed to the one chat() writes.
		String name = DigestUtils.sha1Hex("MediaDomain-" + path);
		// With inSubfolder the file goes under a folder named by the hash's first two characters;
		// otherwise it goes at the top of the backup.
		File f = new File(inSubfolder ? new File(backup(), name.substring(0, 2)) : backup(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	File backup() {
		return new File(tmp.getRoot(), "backup");
	}

	/* One outgoing message at 1700000000 with the given attachments. */
	ChatExportExample chat(String... paths) throws Exception {
		// The attachment column becomes, for example, "MediaDomain:a/x.jpg;MediaDomain:b/x.jpg",
		// which read() splits on ";" and then at the first ":".
		return ChatExportExampleTest.chat(tmp.getRoot(), "1700000000\tout\t\t\tsee\tMediaDomain:" + String.join(";MediaDomain:", paths));
	}

	/* Saves the page and returns it. */
	File save(ChatExportExample chat, Keybag keybag) throws Exception {
		chat.doCustomSave(new File(tmp.getRoot(), "saved"), keybag, true, backup(), null);
		// The test expects this to give the page just written, which callers read as a file.
		return new File(chat.getCustomSaveOpenLocation(null));
	}

	/* The file that the preview's first link points at. */
	File previewLink(ChatExportExample chat, Keybag keybag, String attribute) throws Exception {
		String html = ChatExportExampleTest.text(chat.getHTMLForSummary(keybag, true, backup(), null));
		// Captures the first attribute value that starts with file:, the form Util.internalUrl
		// produces.
		Matcher m = Pattern.compile(attribute + "=\"(file:[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		return new File(new java.net.URI(m.group(1)));
	}

	@After
	public void resetPreferences() {
		// Otherwise a true value set by one test would carry over to later tests in the same
		// process.
		Preferences.setPreferenceItem("bbPhotoDates", false);
	}

	@Test
	public void foundInBothLayoutsOrNotFound() throws Exception {
		File nested = put("a/new.jpg", PHOTO, true);
		put("b/old.jpg", "old".getBytes(), false);
		ChatExportExample chat = chat("a/new.jpg", "b/old.jpg", "c/gone.jpg");

		String page = ChatExportExampleTest.text(save(chat, null));
		File dir = new File(tmp.getRoot(), "saved");
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(dir, "new.jpg").toPath()));
		assertEquals("old", ChatExportExampleTest.text(new File(dir, "old.jpg")));
		assertTrue(page.contains("<a href=\"new.jpg\"><img src=\"new.jpg\""));
		assertTrue(page.contains("<p>Attachment not found</p>"));

		// The unencrypted preview is expected to link to the backup file itself, not to a copy.
		assertEquals(nested.getAbsoluteFile(), previewLink(chat, null, "href"));
	}

	@Test
	public void encryptedAttachmentIsDecryptedForSaveAndPreview() throws Exception {
		// Two 32-byte keys for AES-256, made distinct by their first byte.
		byte[] classKey = new byte[32];
		byte[] fileKey = new byte[32];
		classKey[0] = 1;
		fileKey[0] = 2;
		Cipher wrap = Cipher.getInstance("AESWrap");
		wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(classKey, "AES"));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Same cipher set-up as EncryptionReader.decryptFile, so the stored file decrypts only
		// with fileKey.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
		put("a/secret.jpg", aes.doFinal(PHOTO), true);

		ChatExportExample chat = chat("a/secret.jpg");
		// The conversation file has no key columns, so the record that read() built is given its
		// key here.
		MBDB.Record r = chat.messages.get(0).mediaItems.get(0).fullRecord;
		r.protectionClass = 3;
		r.encryptionKey = wrap.wrap(new SecretKeySpec(fileKey, "AES"));
		// Keybag.unwrapKey looks up the class key by protectionClass, so 3 must match the record.
		Keybag keybag = new Keybag(Map.of(3, classKey));

		save(chat, keybag);
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(tmp.getRoot(), "saved/secret.jpg").toPath()));
		// The preview is expected to point at decrypted bytes, not at the ciphertext in the
		// backup.
		assertArrayEquals(PHOTO, Files.readAllBytes(previewLink(chat, keybag, "href").toPath()));

		// A file that does not decrypt is shown as not found, in the saved page and the preview.
		r.encryptionKey = wrap.wrap(new SecretKeySpec(classKey, "AES"));
		// The key wrapped here unwraps without error but has the wrong value, so decryption is
		// expected to fail its padding check.
		assertTrue(ChatExportExampleTest.text(save(chat, keybag)).contains("<p>Attachment not found</p>"));
		assertTrue(ChatExportExampleTest.text(chat.getHTMLForSummary(keybag, true, backup(), null)).contains("<p>Attachment not found</p>"));

		// A key that does not unwrap stops the HTML and PDF saves, and the file being written is closed.
		r.encryptionKey = new byte[40];
		// 40 zero bytes fail AESWrap's integrity check, and the test expects the failure to
		// surface as a RuntimeException for both save types.
		for (DecipherChatSummary.DCSaveType type : new DecipherChatSummary.DCSaveType[] { DecipherChatSummary.DCSaveType.HTML, DecipherChatSummary.DCSaveType.PDF }) {
			chat.setSaveParameters(type);
			try {
				chat.doCustomSave(new File(tmp.getRoot(), "failed"), keybag, true, backup(), null);
				fail();
			} catch (RuntimeException expected) {
			}
		}
		// Lists this process's open descriptors on Linux; each canonical path is the file it
		// points at, and none may lie under the temporary root or contain delete_me.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String path = fd.getCanonicalPath();
			assertFalse(path, path.contains("delete_me") || path.startsWith(tmp.getRoot().getCanonicalPath()));
		}
	}

	@Test
	public void picIsSavedAsJpeg() throws Exception {
		put("a/IMG_1.pic", PHOTO, true);
		ChatExportExample chat = chat("a/IMG_1.pic");

		// A .pic attachment is expected to be linked and saved under a .jpeg name with unchanged
		// bytes.
		assertTrue(ChatExportExampleTest.text(save(chat, null)).contains("<a href=\"IMG_1.jpeg\">"));
		assertArrayEquals(PHOTO, Files.readAllBytes(new File(tmp.getRoot(), "saved/IMG_1.jpeg").toPath()));
		assertTrue(previewLink(chat, null, "href").getName().endsWith(".jpeg"));
	}

	@Test
	public void photoDatesNameClashesWithACounter() throws Exception {
		// With photo dates on, both attachments share the message time of 1700000000, so the
		// second name gets " (1)".
		Preferences.setPreferenceItem("bbPhotoDates", true);
		put("a/x.jpg", PHOTO, true);
		put("b/x.jpg", PHOTO, true);

		String page = ChatExportExampleTest.text(save(chat("a/x.jpg", "b/x.jpg"), null));
		// The expected name is formatted in the local time zone, from 1700000000 seconds times
		// 1000 milliseconds.
		String date = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date(1700000000000L));
		assertTrue(page.contains("<a href=\"" + date + ".jpg\">"));
		assertTrue(page.contains("<a href=\"" + date + " (1).jpg\">"));
	}

	@Test
	public void audioIsShownWithThePlaceholder() throws Exception {
		put("a/voice.aac", PHOTO, true);
		ChatExportExample chat = chat("a/voice.aac");

		// A .aac name is not an image for Util.isImage, so the page is expected to link the audio
		// through a placeholder picture.
		assertTrue(ChatExportExampleTest.text(save(chat, null)).contains("<a href=\"voice.aac\"><img src=\"audio_eq_blue.png\""));
		assertTrue(new File(tmp.getRoot(), "saved/audio_eq_blue.png").length() > 0);
		// In the preview, src points at the placeholder file, which must not be empty.
		assertTrue(previewLink(chat, null, "src").length() > 0);
	}
}
