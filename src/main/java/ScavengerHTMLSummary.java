import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/* Abstract summary that is shown as an HTML page styled with Bootstrap 3 */

abstract public class ScavengerHTMLSummary {
	/* Bootstrap's styles, read once from the webjar on the class path. */
	private static String _bootstrapCSS;

	/* Opens a UTF-8 writer on the file and writes the head of the page, up to and including <body>. */
	protected BufferedWriter makeWriterAndBootstrapHeader(File htmlFile, String title) throws IOException {
		if (_bootstrapCSS == null) {
			InputStream css = ScavengerHTMLSummary.class.getResourceAsStream("/META-INF/resources/webjars/bootstrap/3.4.1/css/bootstrap.min.css");
			try {
				_bootstrapCSS = IOUtils.toString(css, StandardCharsets.UTF_8);
			} finally {
				css.close();
			}
		}

		BufferedWriter htmlWriter = Splitter.getUTF8Writer(htmlFile);
		htmlWriter.write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
		htmlWriter.write("<title>" + Util.quoteXMLText(title) + "</title>");
		htmlWriter.write("<style>" + _bootstrapCSS + "</style></head><body>");
		return htmlWriter;
	}
}
