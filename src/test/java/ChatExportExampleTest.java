/*
 * Tests the summary's jobs by writing a conversation file, reading it with ChatExportExample.read
 * and starting from the HTML save type. Cases cover the preview, repeated HTML saves, CSV rows,
 * save names, the date range, PDF text and PDF page size. The backup folder is the temporary root,
 * where no attachment exists. The paper-size preference is static, so it is reset after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The summary's jobs, through the example's subclass */

public class ChatExportExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The times come in three forms: Unix seconds, Unix milliseconds (1700000100000 becomes
	 * 1700000100) and Apple seconds (720000000 becomes 1698307200). There is one event, one
	 * missing attachment and one group sender.
	 */
	static final String[] CONVERSATION = {
		"1700000000\tin\t\t\tHello & you\t",
		"1700000100000\tout\t\tRead\tHi Bob\tMediaDomain:c/gone.jpg",
		"720000000\tevent\t\t\tMissed call\t",
		"720100000\tin\tCarol\t\tFrom the group\t" };

	/* Writes a conversation with Bob and reads it through the example. */
	static ChatExportExample chat(File dir, String... lines) throws Exception {
		File f = new File(dir, "convo.tsv");
		// The header's columns are contact name, contact ID, own name and own ID; read() skips the
		// empty last line.
		Files.writeString(f.toPath(), "Bob\tbob@s.whatsapp.net\tMe\t+100\n" + String.join("\n", lines) + "\n");
		ChatExportExample chat = ChatExportExample.read(f);
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.HTML);
		return chat;
	}

	static String text(File f) throws Exception {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8);
	}

	@After
	public void resetPreferences() {
		// Keeps A4 from leaking into the test that expects letter width.
		Preferences.setPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
	}

	@Test
	public void previewShowsEveryMessageWithItsLabels() throws Exception {
		// The backup folder is the temporary root, so gone.jpg is not found there.
		String html = text(chat(tmp.getRoot(), CONVERSATION).getHTMLForSummary(null, true, tmp.getRoot(), null));
		assertTrue(html.contains("Bootstrap v3.4.1"));
		assertTrue(html.contains("Conversation with Bob</h4>"));
		assertTrue(html.contains("(bob@s.whatsapp.net)</h5>"));
		assertTrue(html.contains("<small>bob@s.whatsapp.net<br/>"));
		assertTrue(html.contains("<p>Hello &amp; you</p>"));
		assertTrue(html.contains("<small>Me (+100)<br/>"));
		assertTrue(html.contains("<br/>Read<br/>"));
		assertTrue(html.contains("label-primary\">Missed call</span>"));
		// The group sender is expected to be followed by the contact ID up to its @.
		assertTrue(html.contains("<small>Carol (bob)<br/>"));
		// Checks that generateHTML's closing tags are the last thing written.
		assertTrue(html.endsWith("</body></html>"));
	}

	@Test
	public void htmlSaveNamesTheSecondPageBob2() throws Exception {
		ChatExportExample chat = chat(tmp.getRoot(), CONVERSATION);
		File dir = new File(tmp.getRoot(), chat.getDefaultSaveName());
		chat.doCustomSave(dir, null, true, tmp.getRoot(), null);
		// Saving again into the same folder must not overwrite Bob.html, and the open location
		// must report the newer page.
		chat.doCustomSave(dir, null, true, tmp.getRoot(), null);

		assertTrue(text(new File(dir, "Bob.html")).contains("From the group"));
		assertEquals(new File(dir, "Bob2.html").getAbsolutePath(), chat.getCustomSaveOpenLocation(null));
	}

	@Test
	public void csvHasHeaderThenOneRowAMessage() throws Exception {
		ChatExportExample chat = chat(tmp.getRoot(), CONVERSATION);
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
		File csv = chat.getSaveAllFilename(tmp.getRoot().getPath());
		chat.doCustomSave(csv, null, true, tmp.getRoot(), null);

		List<String> rows = Files.readAllLines(csv.toPath());
		// One header row plus three messages; the event line does not become a row.
		assertEquals(4, rows.size());
		assertEquals("date,incoming/outgoing,sender,message,optional delivery status,number attachments", rows.get(0));
		assertTrue(rows.get(1).endsWith(",incoming,bob@s.whatsapp.net,Hello & you,,0"));
		// The attachment is counted even though its file is missing.
		assertTrue(rows.get(2).endsWith(",outgoing,Me (+100),Hi Bob,Read,1"));
		assertTrue(rows.get(3).endsWith(",incoming,Carol (bob),From the group,,0"));
	}

	@Test
	public void saveNamesAndTheDashTwoClash() throws Exception {
		ChatExportExample chat = chat(tmp.getRoot(), CONVERSATION);
		// The HTML name has no extension; the PDF and CSV names add theirs.
		assertEquals("Bob Chat Conversation", chat.getDefaultSaveName());
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.PDF);
		assertEquals("Bob Chat Conversation.pdf", chat.getDefaultSaveName());
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.CSV);
		assertEquals("Bob Chat Conversation.csv", chat.getDefaultSaveName());

		File first = chat.getSaveAllFilename(tmp.getRoot().getPath());
		assertEquals("Bob Chat Conversation bob@s.whatsapp.net.csv", first.getName());
		first.createNewFile();
		// Once the first name exists, -2 goes before the extension.
		assertEquals("Bob Chat Conversation bob@s.whatsapp.net-2.csv", chat.getSaveAllFilename(tmp.getRoot().getPath()).getName());
	}

	@Test
	public void dateRangeLeavesOutMessagesOutsideIt() throws Exception {
		ChatExportExample chat = chat(tmp.getRoot(), CONVERSATION);
		// generateExport compares the raw times. 1700000000 is inside the range, 1700000100000 is
		// above the end, and 720000000 and 720100000 are below the start, so one message remains.
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.CSV, 1700000000, 1800000000);
		File csv = new File(tmp.getRoot(), "range.csv");
		chat.doCustomSave(csv, null, true, tmp.getRoot(), null);

		List<String> rows = Files.readAllLines(csv.toPath());
		assertEquals(2, rows.size());
		assertTrue(rows.get(1).contains("Hello & you"));
	}

	static PDDocument pdf(ChatExportExample chat, File file) throws Exception {
		chat.setSaveParameters(DecipherChatSummary.DCSaveType.PDF);
		// The file's own folder serves as the backup folder.
		chat.doCustomSave(file, null, true, file.getParentFile(), null);
		return Loader.loadPDF(file);
	}

	@Test
	public void pdfHoldsParticipantsMessagesEventsTotalsAndTheTrialLine() throws Exception {
		try (PDDocument doc = pdf(chat(tmp.getRoot(), CONVERSATION), tmp.newFile("chat.pdf"))) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("From: Me (+100)"));
			assertTrue(text.contains("To: Bob (bob@s.whatsapp.net)"));
			assertTrue(text.contains("Hello & you"));
			assertTrue(text.contains("Carol (bob)"));
			assertTrue(text.contains("Missed call"));
			assertTrue(text.contains("Attachment not found: gone.jpg"));
			assertTrue(text.contains("Total messages: 3"));
			assertTrue(text.contains("Total attachments: 1"));
			assertTrue(text.contains("This is a trial version."));
			// 612 points is 8.5 inches at 72 points an inch, the letter width, checked to within
			// 1.
			assertEquals(612, doc.getPage(0).getMediaBox().getWidth(), 1);
		}
	}

	@Test
	public void pdfSizeA4GivesA4Pages() throws Exception {
		Preferences.setPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.A4);
		try (PDDocument doc = pdf(chat(tmp.getRoot(), CONVERSATION), tmp.newFile("a4.pdf"))) {
			// A4 is 595 by 842 points.
			assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 1);
			assertEquals(842, doc.getPage(0).getMediaBox().getHeight(), 1);
		}
	}
}
