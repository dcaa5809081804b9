/*
 * Runs the Html2Docx program as a separate process on a page written to a temporary directory and
 * checks what it writes next to that page. The run helper returns the process exit code; both
 * tests expect 0, one when the page has the layout parts and is converted, one when a layout part
 * is missing and nothing is written.
 */
package Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Html2DocxTest {

	/**
	 * Menu, left column and west pane markers, whose text must not appear in the converted output.
	 */
	private static final String LAYOUT = "<div id=\"container\">MENU</div><div id=\"left-column\">LEFT</div>"
			+ "<div class=\"ui-layout-west\">WEST</div>";

	@TempDir
	Path dir;

	// main ends in System.exit, so the program runs in its own JVM, as users start it.
	private int run(String page) throws Exception {
		Files.writeString(dir.resolve("page.html"), page);
		// The child gets the running JVM's java binary and class path, and its output is
		// discarded, so only the exit code and written files are checked.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "Core.Html2Docx", dir.resolve("page.html").toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	void convertsPageBesideIt() throws Exception {
		// The style block wraps its rules in HTML comment markers and holds a CSS comment and a
		// line starting with //; the rules must still be found.
		assertEquals(0, run("<html><head><title>TITLE</title>\n<style type=\"text/css\">\n<!--\n/* headings */\n// print\n"
				+ "body { background: url(http://example.com/a.png); }\nh1 { color: red;\n  font-size: 18pt; }\n-->\n</style>\n<script>alert('SCRIPT');</script></head>\n<body>"
				+ LAYOUT + "<div class=\"ui-layout-center\">CENTER</div><h1>Heading</h1></body></html>"));

		String parsed = Files.readString(dir.resolve("page_parsed.html"));
		assertTrue(parsed.contains("<body style=\"background:url(http://example.com/a.png);\">"), parsed);
		assertTrue(parsed.contains("<h1 style=\"color:red;font-size:18pt;\">Heading</h1>"), parsed);
		// Layout parts, script, title, the style block and its comment text must all be gone from
		// the output.
		for (String gone : new String[] { "MENU", "LEFT", "WEST", "CENTER", "SCRIPT", "TITLE", "<style", "headings" }) {
			assertFalse(parsed.contains(gone), gone);
		}
		assertTrue(Files.size(dir.resolve("page.docx")) > 0);
	}

	@Test
	void pageWithoutLayoutPartsWritesNothing() throws Exception {
		// Renaming the west pane's class leaves the page without it, so no files are produced even
		// though the exit code is still 0.
		assertEquals(0, run("<html><body>" + LAYOUT.replace("ui-layout-west", "other") + "<p>Text</p></body></html>"));
		assertFalse(Files.exists(dir.resolve("page_parsed.html")));
		assertFalse(Files.exists(dir.resolve("page.docx")));
	}
}
