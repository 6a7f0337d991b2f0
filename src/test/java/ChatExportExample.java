import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/* The library's caller: one conversation read from a tab-separated UTF-8 file, previewed and
 * saved as HTML, PDF and CSV */

public class ChatExportExample extends DecipherChatSummary {
	/* One message or event of the conversation */
	static class Message {
		public long time;
		public String kind;
		public String groupChatSender;
		public String status;
		public String text;
		public ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
	}

	public ArrayList<Message> messages = new ArrayList<Message>();

	public ChatExportExample(String name, String cid, DecipherChatFileFilter.SelfInfo selfInfo) {
		super(name, cid, null, selfInfo);
	}

	/**
	 * Reads a conversation. Line 1: contact name, contact ID, own name, own ID. Then one line a
	 * message: time, kind (in, out or event), group sender, delivery status, text, attachments
	 * (domain:path items separated by ;). Empty columns mean none.
	 */
	public static ChatExportExample read(File conversationFile) throws IOException {
		List<String> lines = Files.readAllLines(conversationFile.toPath(), StandardCharsets.UTF_8);
		String[] head = columns(lines.get(0), 4);
		ChatExportExample chat = new ChatExportExample(head[0], head[1], new DecipherChatFileFilter.SelfInfo(head[2], head[3]));

		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) continue;

			String[] c = columns(line, 6);
			Message m = new Message();
			m.time = Long.parseLong(c[0]);
			m.kind = c[1];
			m.groupChatSender = c[2];
			m.status = c[3];
			m.text = c[4];
			if (c[5] != null) {
				for (String item : c[5].split(";")) {
					MBDB.Record r = new MBDB.Record();
					r.domain = item.substring(0, item.indexOf(':'));
					r.path = item.substring(item.indexOf(':') + 1);
					m.mediaItems.add(new MediaItem(FilenameUtils.getName(r.path), r, null));
				}
			}
			chat.messages.add(m);
		}

		return chat;
	}

	/* The tab-separated columns of a line; an empty or missing column is null. */
	private static String[] columns(String line, int count) {
		String[] c = Arrays.copyOf(line.split("\t", -1), count);
		for (int i = 0; i < count; i++) {
			if (c[i] != null && c[i].isEmpty()) c[i] = null;
		}
		return c;
	}

	public String getDefaultSaveNameApp() {
		return "Chat Conversation";
	}

	public File generateHTML(final File htmlFile, final boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		try (BufferedWriter htmlWriter = setupDecipherChatWriter(htmlFile, forSave)) {
			// The page is written through the same loop as the exports.
			generateExport(new DecipherChatWriter() {
				public void writeDecipherChatMonthSplit() {
				}

				public void writeDecipherChatParticipants(String meString, String partyString) {
				}

				public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
					ChatExportExample.this.writeDecipherChatEventLabel(htmlWriter, formatter, datelong, label);
				}

				public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, Keybag keybag) throws IOException {
					ChatExportExample.this.writeDecipherChatMessage(htmlWriter, shortFormatter, datelong, fromMe, groupChatSender, myName, myContactID, optionalMessageStatus, text, mediaItems, backupFolder, htmlFile, forSave, keybag);
				}
			}, keybag, trial, backupFolder);

			htmlWriter.write("</body></html>");
		}
		return htmlFile;
	}

	/* Writes the messages in the date range, with a month split where the month changes. */
	public void generateExport(DecipherChatWriter w, Keybag keybag, boolean trial, File backupFolder) throws IOException {
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		DateFormat monthFormatter = new SimpleDateFormat("yyyy-MM");
		String lastMonth = null;

		for (Message m : messages) {
			// -1 leaves a bound open.
			if ((_dateRangeStart != -1 && m.time < _dateRangeStart) || (_dateRangeEnd != -1 && m.time > _dateRangeEnd)) continue;

			String month = monthFormatter.format(new Date(PDB.normalizedTimestamp(m.time) * 1000));
			if (lastMonth != null && !month.equals(lastMonth)) {
				w.writeDecipherChatMonthSplit();
			}
			lastMonth = month;

			if ("event".equals(m.kind)) {
				w.writeDecipherChatEventLabel(formatter, m.time, m.text);
			} else {
				w.writeDecipherChatMessage(formatter, m.time, "out".equals(m.kind), m.groupChatSender, selfInfo.name, selfInfo.id, m.status, m.text, m.mediaItems, backupFolder, keybag);
			}
		}
	}

	/* Arguments: conversationFile backupFolder outputFolder [start end] */
	public static void main(String[] args) throws IOException {
		ChatExportExample chat = read(new File(args[0]));
		File backupFolder = new File(args[1]);
		File outputFolder = new File(args[2]);
		long start = (args.length > 4) ? Long.parseLong(args[3]) : -1;
		long end = (args.length > 4) ? Long.parseLong(args[4]) : -1;
		outputFolder.mkdirs();

		// No licence here: the example runs as a trial, with an unencrypted backup.
		chat.setSaveParameters(DCSaveType.HTML);
		System.out.println(chat.getHTMLForSummary(null, true, backupFolder, null));

		for (DCSaveType type : DCSaveType.values()) {
			chat.setSaveParameters(type, start, end);
			File location = (type == DCSaveType.HTML) ? new File(outputFolder, chat.getDefaultSaveName()) : chat.getSaveAllFilename(outputFolder.getPath());
			chat.doCustomSave(location, null, true, backupFolder, null);
			System.out.println(chat.getCustomSaveMessage(location.getPath()) + " " + chat.getCustomSaveOpenLocation(location.getPath()));
		}
	}
}
