import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

/* Writes the files that a summary is saved to */

public class Splitter {
	public static enum PDFPaperSize { LETTER, A4, LEGAL }

	public static BufferedWriter getUTF8Writer(File file) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}

	/* Each of \ / : * ? " < > | and each control character becomes _. */
	public static String sanitizeForFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/* Turns the summary's XML into XSL-FO with res/dtm.xsl, and that into the PDF with Apache FOP. */
	public static void turnXSLtoPDF(File xmlFile, File pdfFile) throws Exception {
		FopFactory fopFactory = FopFactory.newInstance(xmlFile.getParentFile().toURI());
		OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfFile));
		try {
			Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(Splitter.class.getResource("res/dtm.xsl").toString()));
			transformer.transform(new StreamSource(xmlFile), new SAXResult(fop.getDefaultHandler()));
		} finally {
			out.close();
		}
	}
}
