import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystems;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/* Abstract chat summary that can be shown as HTML in the UI,
 * and exported as HTML, PDF or CSV */

abstract public class DecipherChatSummary extends ScavengerHTMLSummary {
	protected DecipherChatFileFilter.SelfInfo selfInfo;

	protected String displayName;
	private String convoThumb = null;

	/* Title for the summary which is displayed at the top of the window. */
	public String getTitle() { return displayName; }

	/** An image to show instead of the resourceIcon. Can return null to indicate no image. If is null or does not exist, resourceIcon will be shown, */
	public String getNonResourceImage() {
		// May be null, in which case the resource icon is shown.
		return convoThumb;
	}

	/* Title for the summary which is displayed in the loading screen. */
	public String getLoadingTitle() { return "Formatting"; }

	/**
	 * Return true on this export to allow saving a non functional trial version.
	 */
	public boolean allowTrialSave() {
		return true;
	}

	private String contactID;
	private String shortContactID;

	public DecipherChatSummary(String name, String cid, String thumb, DecipherChatFileFilter.SelfInfo selfInfo) {
		// The display name falls back to the contact ID, and both may be null.
		displayName = (name != null) ? name : cid;
		convoThumb = thumb;
		contactID = cid;
		// The short form is only used in group-chat sender labels.
		shortContactID = trimWhatsAppAddress(cid);

		if (selfInfo != null) {
			this.selfInfo = selfInfo;
		} else {
			// Guarantees selfInfo is non-null for the participants lines, though its fields may be
			// null.
			this.selfInfo = new DecipherChatFileFilter.SelfInfo(null, null);
		}
	}

	/**
	 * Returns the file generated for preview and viewing/printing/saving.
	 */
	abstract public File generateHTML(File htmlFile, boolean forSave, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException;

	/* Returns an HTML file for the summary. */
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws IOException {
		// The preview is built with forSave false, so media is referenced in place or in temp
		// files.
		File htmlTempFile = File.createTempFile("dechat", ".html");
		htmlTempFile.deleteOnExit();
		return generateHTML(htmlTempFile, false, keybag, trial, backupFolder, actualUDID);
	}

	private long _totalAttachments = 0;
	private long _totalMessages = 0;

	/**
	 * Generate a PDF file for saving.
	 */
	public File generatePDF(File pdfExportFile, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws Exception {
		File outXMLFile = File.createTempFile("delete_me", ".xml");
		outXMLFile.deleteOnExit();
		// UTF-8 output matches the encoding declared in the XML prologue.
		try (Writer xmlWriter = Splitter.getUTF8Writer(outXMLFile)) {
			//Prologue
			xmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xmlWriter.write("<dtm>");
			// LETTER, the default, writes no tag. Only A4 and LEGAL are marked, and any other size
			// also writes nothing.
			Splitter.PDFPaperSize currentSize = (Splitter.PDFPaperSize) Preferences.getPreferenceItem("PDF_SIZE", Splitter.PDFPaperSize.LETTER);
			switch (currentSize) {
				case A4:
					xmlWriter.write("<a4/>");
					break;
				case LEGAL:
					xmlWriter.write("<legal/>");
					break;
			}
			xmlWriter.write("<pagenums/>");
			xmlWriter.write("<prog>Decipher Chat</prog>");
			if (Preferences.getBooleanPreferenceItem("TM_PDF_COLORSAVE", false)) {
				xmlWriter.write("<colorsave/>");
			}
			if (trial) {
				xmlWriter.write("<isTrial></isTrial>");
			}

			//per-message records
			_totalAttachments = 0;
			_totalMessages = 0;
			DecipherChatWriter pdfDCWriter = new DecipherChatPDFWriter(xmlWriter);
			// generateExport may call writeDecipherChatMonthSplit, which closes the current
			// <monthsplit> and opens a new one. The opening tag here and the closing tag below keep
			// that sequence balanced, so both must stay around generateExport.
			xmlWriter.write("<monthsplit>");
			generateExport(pdfDCWriter, keybag, trial, backupFolder);
			xmlWriter.write("</monthsplit>");

			//Write final participants
			pdfDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");

			xmlWriter.write("<totalmsg>");
			xmlWriter.write(Util.quoteXMLText("" + _totalMessages));
			xmlWriter.write("</totalmsg>");
			xmlWriter.write("<totalimg>");
			xmlWriter.write(Util.quoteXMLText("" + _totalAttachments));
			xmlWriter.write("</totalimg>");
			_totalAttachments = 0;
			_totalMessages = 0;

			//Epilogue
			xmlWriter.write("</dtm>");
		}

		// The XML must be fully written and closed, at the end of the block above, before it is
		// handed to the PDF conversion.
		Splitter.turnXSLtoPDF(outXMLFile, pdfExportFile);

		return pdfExportFile;
	}

	/**
	 * Generate a CSV file for saving.
	 */
	public File generateCSV(File csvExportFile, Keybag keybag, boolean trial, File backupFolder, String actualUDID) throws Exception {
		try (Writer csvWriter = Splitter.getUTF8Writer(csvExportFile)) {
			DecipherChatWriter csvDCWriter = new DecipherChatCSVWriter(csvWriter);

			generateExport(csvDCWriter, keybag, trial, backupFolder);

			csvDCWriter.writeDecipherChatParticipants(selfInfo.name + " (" + selfInfo.id + ")", displayName + " (" + contactID + ")");
		}

		return csvExportFile;
	}

	/**
	 * A media attachment with its full-size and thumbnail records
	 */
	static class MediaItem {
		public String title;
		public MBDB.Record fullRecord;
		public MBDB.Record thumbRecord;
		public boolean useFullAsThumb = false;

		public MediaItem(String t, MBDB.Record fr, MBDB.Record tr) {
			title = t;
			fullRecord = fr;
			thumbRecord = tr;
			// With no thumbnail, both fields point at the same record. The writers test this
			// reference equality to avoid producing the file twice.
			if (thumbRecord == null) {
				thumbRecord = fullRecord;
			}
		}

		@Override
		public String toString() {
			return "Title: " + title + ", " + fullRecord + ", " + thumbRecord;
		}
	}

	/**
	 * Output interface
	 */
	interface DecipherChatWriter {
		/**
		 * Write all the text in the buffered writer that is used for a month split seperator
		 */
		public void writeDecipherChatMonthSplit() throws IOException;

		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException;
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException;
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, Keybag keybag) throws IOException;
	}

	public static interface DCSaveOption {
		public String getExtension();
	}

	/* Initialize a buffered writer for html output. */
	protected BufferedWriter setupDecipherChatWriter(File htmlTempFile, boolean forSave) throws IOException {
		BufferedWriter htmlWriter = makeWriterAndBootstrapHeader(htmlTempFile, "Decipher Chat Conversation with " + displayName);

		/* Custom "print" CSS. */
		htmlWriter.write("<style>@media print {.alert { padding: 5px; margin-bottom: 5px; } body {line-height:1; font-size:14px; } .h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} .panel-heading {padding: 5px; } .panel-title { font-size: 14px;} .panel-body { padding: 5px;} .img-responsive {max-height:400px;} .panel {page-break-after: always;  page-break-inside: avoid; }</style>");

		// Applies the print image cap to on-screen viewing of the saved file too.
		if (forSave) {
			/* Enforce same rule as in @media print but this time for normal webpage viewing. */
			htmlWriter.write("<style>.img-responsive {max-height:400px;}</style>");
		}

		htmlWriter.write("<h4 class=\"center-block text-center\">Conversation with " + Util.quoteXMLText(displayName) + "</h4>");
		htmlWriter.write("<h5 class=\"center-block text-center\">(" + Util.quoteXMLText(contactID) + ")</h5>");

		return htmlWriter;
	}

	/**
	 * Output HTML for an event label.
	 */
	protected void writeDecipherChatEventLabel(BufferedWriter htmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
		htmlWriter.write("<div class=\"row\">");

		//Write date
		htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
		// The normalized timestamp is treated as seconds, so it is multiplied by 1000 to get
		// milliseconds for Date.
		htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));
		htmlWriter.write("</span></p>");

		//Write label
		htmlWriter.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
		htmlWriter.write(Util.quoteXMLText(label));
		htmlWriter.write("</span></p></div>");
	}

	/**
	 * Output HTML for a decipher chat message
	 * @param backupFolder Backup folder for locating files
	 * @param htmlTempFile HTML temp file to generate file if reference enabled. forSave has to be true for that to work
	 * @param forSave If true, will create files on media in the same folder as htmlTempFile. Otherwise, it will not copy and just return the mbdb record location.
	 */
	protected void writeDecipherChatMessage(Writer htmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, File htmlTempFile, boolean forSave, Keybag keybag) throws IOException {
		htmlWriter.write("<div class=\"row\">");
		if (fromMe) {
			htmlWriter.write("<div class=\"col-xs-9 col-xs-offset-3\">");
		} else {
			htmlWriter.write("<div class=\"col-xs-9\">");
		}

		htmlWriter.write("<small>");

		// A group sender is labelled with the short contact ID, your own messages with your name
		// and ID, and other incoming messages with the full contact ID.
		if (!fromMe && groupChatSender != null) {
			//Group PM: write out the contact ID in small text
			htmlWriter.write(Util.quoteXMLText(groupChatSender));
			htmlWriter.write(" (");
			htmlWriter.write(Util.quoteXMLText(shortContactID));
			htmlWriter.write(")");
		} else if (fromMe) {
			htmlWriter.write(Util.quoteXMLText(myName));
			htmlWriter.write(" (");
			htmlWriter.write(Util.quoteXMLText(myContactID));
			htmlWriter.write(")");
		} else {
			htmlWriter.write(Util.quoteXMLText(contactID));
		}
		htmlWriter.write("<br/>");
		htmlWriter.write(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));

		if (optionalMessageStatus != null) {
			htmlWriter.write("<br/>");
			htmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
			htmlWriter.write("<br/>");
		}

		htmlWriter.write("</small>");

		if (text != null) {
			if (fromMe) {
				htmlWriter.write("<div class=\"alert alert-success text-right\">");
			} else {
				htmlWriter.write("<div class=\"alert alert-warning text-left\">");
			}

			htmlWriter.write("<p>");
			htmlWriter.write(Util.quoteXMLText(text));
			htmlWriter.write("</p>");

			htmlWriter.write("</div>");
		}

		for (MediaItem mediaItem : mediaItems) {
			if (fromMe) {
				htmlWriter.write("<div class=\"panel panel-success text-right\">");
			} else {
				htmlWriter.write("<div class=\"panel panel-warning text-left\">");
			}

			if (mediaItem.title != null) {
				htmlWriter.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
				htmlWriter.write(Util.quoteXMLText(mediaItem.title));
				htmlWriter.write("</p></div>");
			}

			if (mediaItem.fullRecord != null) {
				htmlWriter.write("<div class=\"panel-body\">");

				File toLink = getFileReference(mediaItem.fullRecord, backupFolder, forSave, htmlTempFile, keybag, datelong);

				//Audio files show a placeholder image instead of a thumbnail
				if (toLink != null) {
					String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
					File toShow;
					// Audio shows a placeholder image. The extension must match exactly in lower
					// case.
					if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
						toShow = getFileReference("res/audio_eq_blue.png", forSave, htmlTempFile);
					} else if (mediaItem.fullRecord == mediaItem.thumbRecord) {
						//They both equal, don't show the same file twice
						toShow = toLink;
					} else if (forSave && Util.isImage(toLink.getName())) {
						//Images: save the file directly instead of referencing it
						toShow = toLink;
					} else {
						toShow = getFileReference(mediaItem.thumbRecord, backupFolder, forSave, htmlTempFile, keybag, datelong);
					}

					// If the thumbnail cannot be found, the full file is shown instead.
					if (toShow == null) {
						toShow = toLink;
					}

					//Write
					htmlWriter.write("<a href=\"");

					// Saved media is written into the HTML file's folder by getFileReference, so a
					// bare file name resolves. The preview instead points at absolute paths.
					if (forSave) {
						htmlWriter.write(Util.quoteXMLText(toLink.getName()));
					} else {
						htmlWriter.write(Util.internalUrl(toLink.getAbsolutePath()));
					}

					htmlWriter.write("\">");
					htmlWriter.write("<img src=\"");

					if (forSave) {
						htmlWriter.write(Util.quoteXMLText(toShow.getName()));
					} else {
						htmlWriter.write(Util.imgSrcUrl(toShow.getAbsolutePath()));
					}

					if (fromMe) {
						htmlWriter.write("\" class=\"img img-responsive pull-right\" ");
					} else {
						htmlWriter.write("\" class=\"img img-responsive pull-left\" ");
					}

					//Adjust max-width
					if (toShow == toLink) {
						htmlWriter.write("height=\"400\" ");
					}

					htmlWriter.write("/> </a>");
				} else {
					htmlWriter.write("<p>Attachment not found</p>");
				}

				htmlWriter.write("</div>");
			}

			htmlWriter.write("</div>");
		}

		htmlWriter.write("</div>");

		htmlWriter.write("</div>");
	}

	private static DateFormat _getFileReferenceDateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

	/**
	 * Returns a file reference to the given media record in a backup.
	 * If file has a non-null key, will expand file to temp folder. Automatically fixes .$pic images.
	 * Otherwise, give the mbdb record file path.
	 */
	private File getFileReference(MBDB.Record r, File backupFolder, boolean forSave, File htmlTempFile, Keybag keybag, long datelong) throws IOException {
		File originalFile = Util.findRecordInBackup(backupFolder, r);
		// Returns null when the record is not in the backup or does not decrypt. Callers then show
		// "Attachment not found" or an <atchfile> entry.
		if (originalFile == null) return null;

		//Get the name of the record file and extension
		boolean needsCopy = false;
		String saveFileBaseName = FilenameUtils.getBaseName(r.path);
		String saveFileExtension = FilenameUtils.getExtension(r.path);

		//Fix the extension
		if (saveFileExtension.equals("pic")) {
			saveFileExtension = "jpeg";
			needsCopy = true;
		}

		File retVal = null;

		if (forSave) {
			File saveDir = htmlTempFile.getParentFile();

			// With photo dates on, the name comes from the message time. A clash appends a
			// counter: if "X.jpeg" exists, the loop tries "X (1).jpeg", then "X (2).jpeg", and so
			// on.
			if (Preferences.getBooleanPreferenceItem("bbPhotoDates", false)) {

				StringBuilder saveFileNameSB = new StringBuilder(100);
				String dateName = _getFileReferenceDateFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000));
				saveFileNameSB.append(dateName);
				saveFileNameSB.append(".");
				saveFileNameSB.append(saveFileExtension);

				retVal = new File(saveDir, saveFileNameSB.toString());
				if (retVal.exists()) {
					int i = 0;
					do {
						i++;

						saveFileNameSB = new StringBuilder(100);
						saveFileNameSB.append(dateName);
						saveFileNameSB.append(" ("+i);
						saveFileNameSB.append(").");
						saveFileNameSB.append(saveFileExtension);
						retVal = new File(saveDir, saveFileNameSB.toString());
					} while (retVal.exists());
				}
			} else {
				// Without photo dates, the record's own base name is used, with no collision
				// check.
				StringBuilder saveFileNameSB = new StringBuilder(100);
				saveFileNameSB.append(saveFileBaseName);
				saveFileNameSB.append(".");
				saveFileNameSB.append(saveFileExtension);

				retVal = new File(saveDir, saveFileNameSB.toString());
			}

			try {
				EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
			} catch (BadPaddingException bpe) {
				retVal = null;
			}
		} else if (r.hasEncryptionKey() || needsCopy) {
			// The temp file gets the record's (possibly fixed) extension and is removed when the
			// JVM exits.
			retVal = File.createTempFile("tmp", "." + saveFileExtension);
			retVal.deleteOnExit();

			try {
				EncryptionReader.decryptFile(originalFile, r, keybag, retVal);
			} catch (BadPaddingException bpe) {
				retVal = null;
			}
		} else {
			// Unencrypted, non-.pic records are referenced in the backup directly, without a copy.
			retVal = originalFile;
		}

		return retVal;
	}

	/* To only expand these resources once, keep a map of their paths in the temp folder. */
	private static final TreeMap<String, String> _tempedResources = new TreeMap<String, String>();

	/* For internal resources, uses name of resource to expand them to the folder save or html location instead of temp folder. */
	private File getFileReference(String resourcePath, boolean forSave, File htmlTempFile) throws IOException {
		if (forSave) {
			//Special save case: Save address to current folder but with file name
			File resourceFile = new File(htmlTempFile.getParentFile(), FilenameUtils.getName(resourcePath));
			// In a save folder, an existing file with the resource's name is reused rather than
			// overwritten.
			if (!resourceFile.exists()) {
				InputStream from = Util.class.getResourceAsStream(resourcePath);
				FileOutputStream to = new FileOutputStream(resourceFile);

				try {
					PDB.copyFileStreams(from, to);
				} catch (BadPaddingException bpe) {
					throw new RuntimeException(bpe);
				}

				IOUtils.closeQuietly(from);
				IOUtils.closeQuietly(to);
			}

			return resourceFile;
		} else {
			String tempPath = _tempedResources.get(resourcePath);

			if (tempPath == null) {
				// The suffix is always .png, whatever the resource is.
				File tempFile = File.createTempFile("default_attch", ".png");
				tempFile.deleteOnExit();
				tempPath = tempFile.getAbsolutePath();

				InputStream from = Util.class.getResourceAsStream(resourcePath);
				FileOutputStream to = new FileOutputStream(tempFile);

				try {
					PDB.copyFileStreams(from, to);
				} catch (BadPaddingException bpe) {
					throw new RuntimeException(bpe);
				}

				IOUtils.closeQuietly(from);
				IOUtils.closeQuietly(to);

				_tempedResources.put(resourcePath, tempPath);
			}

			return new File(tempPath);
		}
	}

	private File getFileReference(MBDB.Record r, File backupFolder, Keybag keybag, long datelong) throws IOException {
		return getFileReference(r, backupFolder, false, null, keybag, datelong);
	}

	private File getFileReference(String resourcePath) throws IOException {
		return getFileReference(resourcePath, false, null);
	}

	public static enum DCSaveType implements DCSaveOption {
		HTML,
		PDF,
		CSV;
		public String getExtension() {
			switch (this) {
				case PDF: return ".pdf";
				case CSV: return ".csv";
				case HTML: return ".html";
			}

			// Reached only if a constant is added without an extension case.
			throw new RuntimeException("No extension for: " + this);
		}
	}

	protected DCSaveType _currentSaveType;
	protected long _dateRangeStart;
	protected long _dateRangeEnd;

	public void setSaveParameters(DCSaveType type) {
		// -1 for both bounds means no date range. The values are only stored here.
		setSaveParameters(type, -1, -1);
	}

	public void setSaveParameters(DCSaveType type, long start, long end) {
		_currentSaveType = type;
		_dateRangeStart = start;
		_dateRangeEnd = end;
	}

	/**
	 * Returns like "Chat Conversation" that fits into "Name Chat Conversation.pdf" and "Name Chat Conversation Folder".
	 */
	public abstract String getDefaultSaveNameApp();

	/* Get default name for file when saving this summary. */
	public final String getDefaultSaveName() {
		// setSaveParameters must have been called first. A null _currentSaveType makes this switch
		// throw.
		switch (_currentSaveType) {
			case PDF:
			case CSV:
				return displayName + " " + getDefaultSaveNameApp() + _currentSaveType.getExtension();
			case HTML:
				// HTML gets no extension because this name is used for a folder.
				return displayName + " " + getDefaultSaveNameApp();
		}

		throw new RuntimeException("No default save name for: " + this);
	}

	public File getSaveAllFilename(String newLocation) {
		switch (_currentSaveType) {
			case PDF:
			case CSV: {
				String extension = _currentSaveType.getExtension();
				String fileName = Splitter.sanitizeForFileName(displayName + " " + getDefaultSaveNameApp() + " " + contactID);

				File dir = new File(newLocation);
				File retVal = new File(dir, fileName + extension);

				/* Get rid of collisions. */
				int i = 2;
				while (retVal.exists()) {
					// Clashes get "-2", "-3", …, for example "Name App id.pdf", then "Name App
					// id-2.pdf".
					retVal = new File(dir, fileName + "-" + i + extension);
					i++;
				}

				return retVal;
			}
		}

		// HTML has no single-file save-all name and falls through to this exception.
		throw new RuntimeException("Not expecting to save all " + _currentSaveType);
	}

	/* Handle custom saves. */
	public boolean doCustomSave(String newLocation, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		return doCustomSave(new File(newLocation), keybag, trial, backupFolder, actualUDID);
	}

	public boolean doCustomSave(File dir, Keybag keybag, boolean trial, File backupFolder, String actualUDID) {
		try {
			String extension = _currentSaveType.getExtension();
			File newIndex;

			switch (_currentSaveType) {
				case PDF:
				case CSV:
					//dir is the file
					newIndex = dir;
					break;
				case HTML:
					//dir is dir
					if (!dir.exists()) {
						dir.mkdirs();
					}

					String fileName = Splitter.sanitizeForFileName(displayName);

					/* Make sure there are no collisions. */
					newIndex = new File(dir, fileName + extension);

					int i = 2;
					while (newIndex.exists()) {
						// The counter is appended without a separator: "Bob.html", then
						// "Bob2.html", "Bob3.html".
						newIndex = new File(dir, fileName + i + extension);
						i++;
					}

					break;
				default:
					throw new RuntimeException("doCustomSave unexpected type: " + _currentSaveType);
			}

			// Cleared first so that, if generation throws, getCustomSaveOpenLocation falls back to
			// its default rather than an older file.
			lastSaveIndex = null;
			switch (_currentSaveType) {
				case PDF:
					generatePDF(newIndex, keybag, trial, backupFolder, actualUDID);
					break;
				case CSV:
					generateCSV(newIndex, keybag, trial, backupFolder, actualUDID);
					break;
				case HTML:
					generateHTML(newIndex, true, keybag, trial, backupFolder, actualUDID);
					break;
				default:
					throw new RuntimeException("Need to write save for: " + _currentSaveType);
			}

			lastSaveIndex = newIndex.getAbsolutePath();
			// After every successful save the type goes back to HTML. Callers must set PDF or CSV
			// again before the next non-HTML save.
			setSaveParameters(DCSaveType.HTML);
		} catch (Exception e) {
			// Any failure surfaces as a RuntimeException, so this method only ever returns true.
			throw new RuntimeException(e);
		}

		return true;
	}

	/* Message describing where the save location is. */
	public String getCustomSaveMessage(String newLocation) {
		return "Conversation and attachments saved to " + newLocation + ". We’ll open your saved messages file for you now.";
	}

	private String lastSaveIndex;
	/**
	 * Returns path to the last saved index file using paths created by doCustomSave(), or provided defaultLocation.
	 */
	public String getCustomSaveOpenLocation(String defaultLocation) {
		if (lastSaveIndex == null) {
			return defaultLocation;
		}
		return lastSaveIndex;
	}

	/**
	 * Writes the conversation to the given DecipherChatWriter
	 * (Doesn't do the other saving stuff)
	 */
	public abstract void generateExport(DecipherChatWriter w, Keybag keybag, boolean trial, File backupFolder) throws Exception;

	/**
	 * Keeps the part before the first "@": "12345@example" becomes "12345". A leading "@", an ID
	 * without "@" and null are returned unchanged.
	 */
	protected static String trimWhatsAppAddress(String id) {
		if (id != null) {
			int atIndex = id.indexOf("@");
			if (atIndex > 0) {
				id = id.substring(0, atIndex);
			}
		}

		return id;
	}

	/**
	 * Concrete implementation of a DecipherChatWriter to PDF
	 * writes to the supplied Writer in XML format
	 * has methods like writeDecipherChatEventLabel and writeDecipherChatMessage to support the sub-sections of the XML files
	 */
	class DecipherChatPDFWriter implements DecipherChatWriter {
		/**
		 * This is an inner, non-static class. It reads contactID and shortContactID from the
		 * enclosing summary and increments its _totalMessages and _totalAttachments.
		 */
		private Writer _writer;
		public DecipherChatPDFWriter(Writer w) {
			_writer = w;
		}

		/**
		 * Writes a month split to XML
		 */
		public void writeDecipherChatMonthSplit() throws IOException {
			writeDecipherChatXMLMonthSplit(_writer);
		}

		/**
		 * Writes the "from (to)" to XML
		 */
		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
			writeDecipherChatXMLParticipants(_writer, meString, partyString);
		}

		/**
		 * Writes an event label to XML
		 */
		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			writeDecipherChatXMLEventLabel(_writer, formatter, datelong, label);
		}

		/**
		 * Writes a decipherchat message to XML
		 */
		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, Keybag keybag) throws IOException {
			writeDecipherChatXMLMessage(_writer, shortFormatter, datelong, fromMe, groupChatSender, myName, myContactID, optionalMessageStatus, text, mediaItems, backupFolder, keybag);
		}

		///////////////////////---- PDF writing support ----///////////////////////

		/**
		 * Write all the text in the buffered writer that is used for a month split seperator
		 */
		public void writeDecipherChatXMLMonthSplit(Writer xmlWriter) throws IOException {
			// Closes the open month group and starts the next one. This only produces well-formed
			// XML while generatePDF's outer <monthsplit> is open.
			xmlWriter.write("</monthsplit>");
			xmlWriter.write("<monthsplit>");
		}

		/**
		 * Write all the text in the buffered writer that appear in the Decipher Chat participants section
		 */
		public void writeDecipherChatXMLParticipants(Writer xmlWriter, String meString, String partyString) throws IOException {
			xmlWriter.write("<participants>");

			// A null side is left out of <participants>.
			if (meString != null) {
				xmlWriter.write("<from>");
				xmlWriter.write(Util.quoteXMLText(meString));
				xmlWriter.write("</from>");
			}

			if (partyString != null) {
				xmlWriter.write("<to>");
				xmlWriter.write(Util.quoteXMLText(partyString));
				xmlWriter.write("</to>");
			}

			xmlWriter.write("</participants>");
		}

		/**
		 * Write text in the buffered writer for an event label, such as "voice call"
		 */
		public void writeDecipherChatXMLEventLabel(Writer xmlWriter, DateFormat shortFormatter, long datelong, String label) throws IOException {
			xmlWriter.write("<message>");

			//Date
			String theDate = Util.quoteXMLText(shortFormatter.format(new Date(PDB.normalizedTimestamp(datelong) * 1000)));

			xmlWriter.write("<datetime>");
			xmlWriter.write(theDate);
			xmlWriter.write("</datetime>");

			xmlWriter.write("<dcevent>");
			xmlWriter.write(Util.quoteXMLText(label));
			xmlWriter.write("</dcevent>");

			xmlWriter.write("</message>");
		}

		/**
		 * Write text in the buffered writer for a message.
		 */
		public void writeDecipherChatXMLMessage(Writer xmlWriter, DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, Keybag keybag) throws IOException {
			//Date
			Date messageDate = new Date(PDB.normalizedTimestamp(datelong) * 1000);

			xmlWriter.write("<message>");

			_totalMessages++;

			String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
			xmlWriter.write("<datetime>");
			xmlWriter.write(theDate);
			xmlWriter.write("</datetime>");

			//Message direction
			if (fromMe) {
				xmlWriter.write("<outgoing/>");
			} else {
				xmlWriter.write("<incoming/>");
			}

			xmlWriter.write("<msglabel>");

			if (!fromMe && groupChatSender != null) {
				//Group PM: write out the contact ID in small text
				xmlWriter.write("<senderlabel>");
				xmlWriter.write(Util.quoteXMLText(groupChatSender + " (" + shortContactID + ")"));
				xmlWriter.write("</senderlabel>");
			} else if (fromMe) {
				xmlWriter.write("<senderlabel>");
				xmlWriter.write(Util.quoteXMLText(myName + " (" + myContactID + ")"));
				xmlWriter.write("</senderlabel>");
			} else {
				xmlWriter.write("<senderlabel>");
				xmlWriter.write(Util.quoteXMLText(contactID));
				xmlWriter.write("</senderlabel>");
			}

			if (optionalMessageStatus != null) {
				xmlWriter.write("<dcdeliverystatus>");
				xmlWriter.write(Util.quoteXMLText(optionalMessageStatus));
				xmlWriter.write("</dcdeliverystatus>");
			}

			xmlWriter.write("</msglabel>");

			xmlWriter.write("<contents>");

			// In the PDF, attachments come before the message text. The HTML writer puts the text
			// first.
			for (MediaItem mediaItem : mediaItems) {
				// Every media item is counted, including ones with no fullRecord and ones whose
				// file is not found. Event labels are not counted as messages.
				_totalAttachments++;

				if (mediaItem.fullRecord != null) {
					// This uses the non-save variant, so encrypted or .pic files are expanded to
					// temp files. The preview is then referenced by an absolute file: URI.
					File toLink = getFileReference(mediaItem.fullRecord, backupFolder, keybag, datelong);

					if (toLink != null) {
						String extension = FilenameUtils.getExtension(mediaItem.fullRecord.path);
						File toShow;
						if (extension.equals("aac") || extension.equals("amr") || extension.equals("opus")) {
							toShow = getFileReference("res/audio_eq_blue.png");
						} else if (mediaItem.useFullAsThumb || mediaItem.fullRecord == mediaItem.thumbRecord) {
							//They both equal, don't show the same file twice
							toShow = toLink;
						} else {
							toShow = getFileReference(mediaItem.thumbRecord, backupFolder, keybag, datelong);
						}

						if (toShow == null) {
							toShow = toLink;
						}

						//Write
						xmlWriter.write("<atchpreview>");

						if (mediaItem.title != null) {
							xmlWriter.write("<atchtitle>");
							xmlWriter.write(Util.quoteXMLText(mediaItem.title));
							xmlWriter.write("</atchtitle>");
						}

						xmlWriter.write("<thumbpath>");
						// The thumbnail path becomes an absolute file: URI for the PDF conversion
						// step.
						URI baseURI = FileSystems.getDefault().getPath(toShow.getAbsolutePath()).toAbsolutePath().toUri();
						xmlWriter.write(Util.quoteXMLText(baseURI.toString()));
						xmlWriter.write("</thumbpath>");

						xmlWriter.write("<highres/>");

						xmlWriter.write("</atchpreview>");
					} else {
						//Internal error: Not found
						xmlWriter.write("<atchfile>");
						xmlWriter.write(Util.quoteXMLText(FilenameUtils.getName(mediaItem.fullRecord.path)));

						if (mediaItem.title != null) {
							xmlWriter.write("<atchtitle>");
							xmlWriter.write(Util.quoteXMLText(mediaItem.title));
							xmlWriter.write("</atchtitle>");
						}

						xmlWriter.write("</atchfile>");
					}
				}
			}

			if (text != null) {
				xmlWriter.write("<msgtxt>");
				xmlWriter.write(Util.quoteXMLText(text));
				xmlWriter.write("</msgtxt>");
			}

			xmlWriter.write("</contents>");
			xmlWriter.write("</message>");
		}
	}

	/**
	 * Concrete implementation of a DecipherChatWriter to CSV
	 * writes to the supplied Writer in CSV (comma-seperated-values) format
	 * (Only writes the number of media items)
	 */
	class DecipherChatCSVWriter implements DecipherChatWriter {
		/**
		 * This is an inner class. It reads shortContactID and contactID from the enclosing
		 * summary.
		 */
		private CSVPrinter _printer;

		public DecipherChatCSVWriter(Writer utf8Writer) throws IOException {
			_printer = new CSVPrinter(utf8Writer, CSVFormat.DEFAULT);
			// The header is printed in the constructor so it is always the first row.
			_printer.printRecord("date", "incoming/outgoing", "sender", "message", "optional delivery status", "number attachments");
		}

		/**
		 * CSV has only message rows, so month splits, participants and event labels write nothing.
		 */
		public void writeDecipherChatMonthSplit() throws IOException {
			// NA
		}

		public void writeDecipherChatParticipants(String meString, String partyString) throws IOException {
			// NA
		}

		public void writeDecipherChatEventLabel(DateFormat formatter, long datelong, String label) throws IOException {
			// NA
		}

		public void writeDecipherChatMessage(DateFormat shortFormatter, long datelong, boolean fromMe, String groupChatSender, String myName, String myContactID, String optionalMessageStatus, String text, ArrayList<MediaItem> mediaItems, File backupFolder, Keybag keybag) throws IOException {
			Date messageDate = new Date(PDB.normalizedTimestamp(datelong) * 1000);
			String theDate = Util.quoteXMLText(shortFormatter.format(messageDate));
			String inout = fromMe ? "outgoing" : "incoming";

			String senderLabel;
			if (!fromMe && groupChatSender != null) {
				//Group chat: add the contact ID after the sender
				senderLabel = groupChatSender + " (" + shortContactID + ")";
			} else if (fromMe) {
				senderLabel = myName + " (" + myContactID + ")";
			} else {
				senderLabel = contactID;
			}

			// Only the number of attachments is written, not their files.
			_printer.printRecord(theDate, inout, senderLabel, text, optionalMessageStatus, ""+mediaItems.size());
		}
	}
}
