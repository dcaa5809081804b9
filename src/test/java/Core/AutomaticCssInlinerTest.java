/*
 * Tests that the inliner turns CSS rules into style attributes on the page's elements, drops
 * hidden elements and class attributes, and writes both an HTML file and a Word package beside the
 * given path. Each test goes through the inline helper, which runs the inliner on a body fragment
 * and one rule string and then parses the page_parsed.html file it leaves in the temporary
 * directory.
 */
package Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticCssInlinerTest {

	@TempDir
	Path dir;

	/**
	 * The target path is page.html, yet the result is read from page_parsed.html, so the inliner
	 * derives its output names from that path.
	 */
	private Document inline(String body, String rules) throws Exception {
		new AutomaticCssInliner().go("<html><body>" + body + "</body></html>", List.of(rules),
				dir.resolve("page.html").toString());
		return Jsoup.parse(Files.readString(dir.resolve("page_parsed.html")));
	}

	@Test
	void writesInlinedHtmlAndDocx() throws Exception {
		Document html = inline("<p class=\"a\" style=\"margin:0\">Kept</p><p class=\"hide\">Hidden</p>"
				+ "<p style=\"visibility: hidden\">Invisible</p>", "@media print { .a { color: blue; }} .a { color: red; } .hide { display: none; }");

		// The rule inside @media print is not counted on here; only the plain .a rule's red must
		// join the element's own margin:0.
		String style = html.select("p").attr("style");
		assertTrue(style.contains("margin:0;") && style.contains("color:red;"), style);
		// Both the display:none paragraph and the visibility:hidden one must be removed, leaving
		// one paragraph.
		assertEquals(1, html.select("p").size());
		assertTrue(html.select("[class]").isEmpty());

		try (ZipFile zip = new ZipFile(dir.resolve("page.docx").toFile())) {
			DocumentBuilder xml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Parsing each package part shows it is well-formed XML; a missing entry would fail on
			// a null stream.
			for (String part : List.of("[Content_Types].xml", "_rels/.rels", "word/_rels/document.xml.rels")) {
				xml.parse(zip.getInputStream(zip.getEntry(part)));
			}
			org.w3c.dom.Document document = xml.parse(zip.getInputStream(zip.getEntry("word/document.xml")));
			assertEquals("htmlChunk", ((org.w3c.dom.Element) document.getElementsByTagName("w:altChunk").item(0)).getAttribute("r:id"));
			// The chunk the document.xml refers to must hold exactly the same HTML as
			// page_parsed.html.
			assertEquals(Files.readString(dir.resolve("page_parsed.html")),
					new String(zip.getInputStream(zip.getEntry("word/afchunk.htm")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void unparsableSelectorIsSkipped() throws Exception {
		// The unclosed bracket makes the first selector unusable; the rule after it must still be
		// applied.
		Document html = inline("<a href=\"x\">Link</a><p>Text</p>", "a[href { color: red; } p { color: blue; }");
		assertFalse(html.select("a").hasAttr("style"));
		assertEquals("color:blue;", html.select("p").attr("style"));
	}

	@Test
	void paddingLeftBecomesNonBreakingSpaces() throws Exception {
		Document html = inline("<p id=\"wide\" style=\"padding-left: 32px\">Wide</p><p id=\"narrow\" style=\"padding-left: 10px\">Narrow</p>", "");
		// A 32px left padding gives six non-breaking spaces, while 10px gives none and leaves the
		// text alone.
		assertEquals("&nbsp;".repeat(6) + "Wide", html.getElementById("wide").html());
		assertEquals("Narrow", html.getElementById("narrow").html());
	}

	@Test
	void declarationCleanup() throws Exception {
		Document html = inline("<p style=\"-webkit-box-shadow: 0 0 2px #000; background: linear-gradient(red, blue);"
				+ " border: 0 none; color: red\">Kept</p><span style=\"-moz-opacity: 1; border: 0 none\">Bare</span>"
				+ "<i style=\"background: url(http://example.com/a.png); \">Url</i>", "");
		// Vendor-prefixed properties, a gradient background and border: 0 none are dropped, so
		// only the colour survives.
		assertEquals("color:red;", html.select("p").attr("style"));
		// When every declaration is dropped, the style attribute is removed rather than left
		// empty.
		assertFalse(html.select("span").hasAttr("style"));
		// A url background is kept, and the trailing semicolon with a space does not leave an
		// empty declaration behind.
		assertEquals("background:url(http://example.com/a.png);", html.select("i").attr("style"));
	}
}
