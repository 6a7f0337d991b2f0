/*
 * Pins three helper rules by example: timestamp normalization, the five XML escapes and null, and
 * file-name sanitizing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* The rules that the jobs rest on */

public class RulesTest {
	@Test
	public void normalizedTimestampTakesMillisecondsAppleAndUnixSeconds() {
		assertEquals(1700000000L, PDB.normalizedTimestamp(1700000000123L));
		// 720000000 is below 978307200, so it is read as Apple seconds: 720000000 + 978307200 =
		// 1698307200.
		assertEquals(978307200L + 720000000L, PDB.normalizedTimestamp(720000000L));
		assertEquals(1700000000L, PDB.normalizedTimestamp(1700000000L));
	}

	@Test
	public void quoteXMLTextEscapesAllFiveAndNull() {
		assertEquals("a&amp;b&lt;c&gt;&quot;d&quot;&apos;", Util.quoteXMLText("a&b<c>\"d\"'"));
		assertEquals("", Util.quoteXMLText(null));
	}

	@Test
	public void sanitizeForFileNameReplacesReservedAndControlCharacters() {
		assertEquals("a_b_c_d_e_f_g_h_i_j_k", Splitter.sanitizeForFileName("a\\b/c:d*e?f\"g<h>i|j\tk"));
	}
}
