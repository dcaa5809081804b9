/*
 * Turns an HTML string and a list of CSS rule texts into two files beside a given path: an HTML
 * copy with the CSS inlined and cleaned, and a .docx package that embeds that same HTML. go runs
 * one fixed pipeline over a single jsoup document: it applies each selector's declarations to the
 * style attributes of matching elements, drops class attributes, removes hidden elements, turns
 * padding-left into leading non-breaking spaces, rebuilds every style attribute with some
 * declarations filtered out, and strips control characters. The result is written once as HTML and
 * once as the afchunk.htm zip entry, next to a generated word/document.xml holding a single
 * altChunk reference.
 */
package Core;

import org.apache.xerces.impl.dv.util.Base64;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AutomaticCssInliner {

	/**
	 * html is the page markup, stili holds stylesheet texts applied in list order, and fuori is a
	 * path whose directory and base name (extension dropped) name both outputs; IO, parser and
	 * transformer failures propagate to the caller, while bad selectors do not.
	 */
	public void go(String html,List<String> stili,String fuori) throws IOException, TransformerConfigurationException, TransformerException, ParserConfigurationException 
	{
		Document doc = Jsoup.parse(html);
		
		for (String styleRules : stili ) {
			// Splitting on both braces makes tokens alternate selector, declarations:
			// "p{color:red}a b{margin:0}" yields p, color:red, a b, margin:0.
			String delims = "{}";
			// At-rule blocks with nested rules (@media, @supports) are dropped so the pairs below stay aligned.
			StringTokenizer st = new StringTokenizer(styleRules.replaceAll("@[^{};]*\\{(?:[^{}]*\\{[^{}]*\\})*[^{}]*\\}", ""), delims);
			// Requiring two remaining tokens keeps selector and declarations paired; a trailing
			// lone token is ignored.
			while (st.countTokens() > 1) {
				String selector = st.nextToken().trim(), properties = st.nextToken().trim();
				System.out.println("Selettore : " + selector);
				System.out.println("Stile     : " + properties);
				try {
					// A selector jsoup cannot parse throws here; the catch below logs it and moves
					// on to the next pair, so one bad rule does not stop the rest.
					Elements selectedElements = doc.select(selector);
					for (Element selElem : selectedElements) {
						String oldProperties = selElem.attr("style");
						// Later rules are appended after earlier ones, so on a duplicate name the
						// style rebuild further down keeps the later value: "color:red" then
						// "color:blue" becomes "color:red;color:blue", which is rebuilt as
						// color:blue.
						selElem.attr("style",
								oldProperties.length() > 0 ? concatenateProperties(
										oldProperties, properties) : properties);						
						}					
				} catch (Throwable t) {
					System.out.println("--------- ERRORE ----------");
					System.out.println("Selettore :" + selector);
					System.out.println("Proprietà :" + properties);
					System.out.println(t.getMessage());
					System.out.println("---------------------------");					
				}
			}
		}

		// Class attributes are stripped after inlining, because every class selector has already
		// been resolved into style attributes.
		List<Element> le=doc.select("[class]");
		List<String> mappa = new ArrayList<String>();		
		for (final Element l:le) {			
				if ( mappa.contains(l.attr("class")) == false ) {mappa.add(l.attr("class"));}				
			l.attributes().remove("class");
		}	

		System.out.println("Rimozione Elementi (display:none)");
		System.out.println(StringUtils.repeat("-", 136));
		// The test is a plain substring of the style text, so both spellings are listed; a match
		// is logged and then removed together with all its children.
		le=doc.select("[style*=display:none], [style*=display: none]");
		for (final Element l:le) {
			System.out.println(l.outerHtml());
			System.out.println(StringUtils.repeat("-", 136));
			l.remove();
		}
		
		System.out.println("Rimozione Elementi (visibility:hidden)");
		System.out.println(StringUtils.repeat("-", 136));
		// Same substring test for hidden visibility; removed subtrees are absent from both
		// outputs.
		le=doc.select("[style*=visibility:hidden], [style*=visibility: hidden]");
		for (final Element l:le) {
			System.out.println(l.outerHtml());
			System.out.println(StringUtils.repeat("-", 136));
			l.remove();
		}

		
		// Only elements that have text and mention padding-left in their style are rewritten.
		le = doc.select("[style*=padding-left]");
		for (Element e : le) {
			if ( e.hasText() == true ) 
			{
				String attr=e.attributes().get("style");				
				for (String ab : attr.split(";")) 
				{
					// The selector matched a substring anywhere in the style; this checks the
					// declaration name itself, case-insensitively.
					if ( ab.split(":").length > 1 && ab.split(":")[0].trim().equalsIgnoreCase("padding-left") ) 
					{
						// Every character except digits and dots is stripped and a "0" is
						// prefixed, so an empty value parses as 0 instead of failing; the fraction
						// is truncated, so "0.5em" gives 0 and is skipped.
						int spazio=(int)Float.parseFloat(
								new StringBuilder("0").append(ab.split(":")[1].replaceAll("[^0-9.]","").trim()).toString()
								);
						if (spazio>0) 
						{
							// Each full 10 units beyond the first 2 yields two &nbsp;: 25px gives
							// (25-2)/10 = 2, so four spaces; 11px gives 0 and leaves the element
							// untouched.
							spazio=(spazio-2)/10;
							if (spazio>0) {
								// Replacing the inner HTML with the flattened text discards child
								// markup; CR and LF are dropped so the spaces sit directly before
								// the first word.
								e.html(
										StringUtils.repeat("&nbsp;", spazio*2)+
										e.text().replaceAll("\r", "").replaceAll("\n", "").trim());
							}					
						}
					}
				}				
			}
		}

		// Each style attribute is parsed into a name-to-value map, which keeps the last value for
		// a repeated name and emits entries in HashMap order, not source order.
		le=doc.select("[style]");
		for(Element e: le) {
			HashMap<String,String> es=new HashMap<String,String>();
			StringTokenizer st = new StringTokenizer(e.attributes().get("style"),";");
			while (st.hasMoreTokens()) {
					String se = st.nextToken().trim();
					// Splitting with limit 2 keeps any further colons inside the value, as in a
					// url() value that contains a scheme.
					String[] ssplit = se.split(":", 2);
					// Names starting with "-" (vendor-prefixed properties) are skipped; a bare
					// name without a colon is kept with an empty value.
					if ( ssplit.length > 0 && !ssplit[0].isEmpty() && !ssplit[0].substring(0,1).trim().startsWith("-") ) {
						if ( ssplit.length == 1 ) {
							es.put(ssplit[0].trim(),"");
						} else if ( !ssplit[1].trim().startsWith("linear-gradient") && !ssplit[1].trim().startsWith("-")
								&& !( ssplit[0].trim().equals("border") && ssplit[1].trim().startsWith("0 ") ) ) {
							// Reached only when the value does not start with linear-gradient or
							// "-" and is not a border starting with "0 ";
							// "color:red;-webkit-a:1;border:0 none" rebuilds to "color:red;".
							es.put(ssplit[0].trim(),ssplit[1].trim());
						}
					}
			}

			// The attribute is removed first, so an element whose declarations were all filtered
			// out keeps no style attribute, through the continue below.
			e.removeAttr("style");
			
			// ricreo lo stile dell'elemento:
			String finale="";
			Set set=es.keySet();
			Iterator<?> i=set.iterator();
			while(i.hasNext()) {
				String k=(String)i.next();
				String v=es.get(k);
				// Each entry becomes "name:value;", or "name;" when the value is empty.
				finale=finale.concat(k +		// chiave
						(v.trim().length()>0?
									":" +
									v.trim() 	// valore
									:"")+
									";");
			}
			if ( finale.trim().length() == 0 ) { 
				continue;
			}
			e.attr("style",
					finale
					);
		}
		le.clear();
		
		// Rimozione di tutti i caratteri di controllo eventuali 
		// presenti nel testo delle pagine che vado ad analizzare
		le = doc.select("body *");
		// Control characters (Unicode category Cc, which includes CR, LF and tab) are removed from
		// the inner HTML of each element in the body that has text; html() re-parses the cleaned
		// markup in place.
		for (final Element d : le) {
			if ( d.hasText() == true )
			{
				d.html(d.html().replaceAll("\\p{Cc}", ""));
			}
		}

		// For fuori "dir/page.htm" the cleaned HTML goes to "dir/page_parsed.html"; the bytes are
		// encoded as UTF-8 before writing.
		PrintStream ps=new PrintStream(
				new StringBuilder()
				.append(FilenameUtils.getFullPath(fuori))
				.append(FilenameUtils.removeExtension(FilenameUtils.getName(fuori)))
				.append("_parsed")
				.append(".html").toString(),
				"UTF-8");

		ps.write(doc.toString().getBytes("UTF-8"));
		ps.flush();
		ps.close();
		
		// The package goes to the same directory as "page.docx", replacing any existing file.
		FileOutputStream f=new FileOutputStream(
				new StringBuilder()
				.append(FilenameUtils.getFullPath(fuori))
				.append(FilenameUtils.removeExtension(FilenameUtils.getName(fuori)))
				.append(".docx").toString()			
				);
			
		ZipOutputStream zip=new ZipOutputStream(
				new BufferedOutputStream(f)
				);

		// Parts are written in sequence to one zip stream, and each putNextEntry is paired with
		// closeEntry before the next begins; the fixed parts come from embedded Base64 payloads.
		zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
		zip.write(
				Base64.decode(
						"PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPFR5cGVzIHhtbG5zPSJodHRwOi8vc2NoZW1hcy5vcGVueG1sZm9ybWF0cy5vcmcvcGFja2FnZS8yMDA2L2NvbnRlbnQtdHlwZXMiPgogIDxEZWZhdWx0IEV4dGVuc2lvbj0ieG1sIiBDb250ZW50VHlwZT0KICAgICAgImFwcGxpY2F0aW9uL3ZuZC5vcGVueG1sZm9ybWF0cy1vZmZpY2Vkb2N1bWVudC53b3JkcHJvY2Vzc2luZ21sLmRvY3VtZW50Lm1haW4reG1sIiAvPgogIDxEZWZhdWx0IEV4dGVuc2lvbj0icmVscyIgQ29udGVudFR5cGU9CiAgICAgICJhcHBsaWNhdGlvbi92bmQub3BlbnhtbGZvcm1hdHMtcGFja2FnZS5yZWxhdGlvbnNoaXBzK3htbCIgLz4KICA8RGVmYXVsdCBFeHRlbnNpb249Imh0bSIgQ29udGVudFR5cGU9InRleHQvaHRtbCIgLz4KPC9UeXBlcz4K"
						));
		zip.closeEntry();						
		zip.putNextEntry(new ZipEntry("_rels/.rels"));
		zip.write(
				Base64.decode("PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPFJlbGF0aW9uc2hpcHMgeG1sbnM9Imh0dHA6Ly9zY2hlbWFzLm9wZW54bWxmb3JtYXRzLm9yZy9wYWNrYWdlLzIwMDYvcmVsYXRpb25zaGlwcyI+CiAgPFJlbGF0aW9uc2hpcAogICAgICBUeXBlPSJodHRwOi8vc2NoZW1hcy5vcGVueG1sZm9ybWF0cy5vcmcvb2ZmaWNlRG9jdW1lbnQvMjAwNi9yZWxhdGlvbnNoaXBzL29mZmljZURvY3VtZW50IgogICAgICBUYXJnZXQ9Ii93b3JkL2RvY3VtZW50LnhtbCIgSWQ9IlIwOWM4M2ZhZmMwNjc0ODhlIiAvPgo8L1JlbGF0aW9uc2hpcHM+Cg=="));
		zip.closeEntry();
		
		zip.putNextEntry(new ZipEntry("word/document.xml"));
		// The factory is not namespace-aware by default, so prefixed names such as w:document are
		// created as plain names and the xmlns attributes are set by hand.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		org.w3c.dom.Document docxml = docBuilder.newDocument();
		// Create the Root Element
		org.w3c.dom.Element rootElement = docxml.createElement("w:document");
		rootElement.setAttribute("xmlns:w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		docxml.appendChild(rootElement);
		// Create the Body Element
		org.w3c.dom.Element bodyElement = docxml.createElement("w:body");
		// Create the altchunk Element
		org.w3c.dom.Element chunkElement = docxml.createElement("w:altChunk");
		// set its r:id attribute to "htmlChunk"
		chunkElement.setAttribute("r:id", "htmlChunk");
		// and a namespace for r
		chunkElement.setAttribute(
				"xmlns:r",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships");

		// Create the Section Properties element
		org.w3c.dom.Element secptrElement = docxml.createElement("w:sectPr");
		// Set Normal Page Size Element
		org.w3c.dom.Element secpgsizeElement = docxml.createElement("w:pgSz");
		// Sizes are in twentieths of a point: 12240 by 15840 is an 8.5 by 11 inch portrait page.
		secpgsizeElement.setAttribute("w:w", "12240");
		secpgsizeElement.setAttribute("w:h", "15840");
		secpgsizeElement.setAttribute("w:orient", "portrait");
		// Set margin element
		org.w3c.dom.Element secpgMarElement = docxml.createElement("w:pgMar");
		// 1440 gives one-inch margins; the header and footer sit half an inch (720) from the page
		// edge.
		secpgMarElement.setAttribute("w:top", "1440");
		secpgMarElement.setAttribute("w:right", "1440");
		secpgMarElement.setAttribute("w:bottom", "1440");
		secpgMarElement.setAttribute("w:left", "1440");
		secpgMarElement.setAttribute("w:header", "720");
		secpgMarElement.setAttribute("w:footer", "720");
		secpgMarElement.setAttribute("w:gutter", "0");

		// The altChunk's r:id, htmlChunk, is resolved through the relationships of
		// word/document.xml; sectPr is appended after it because WordprocessingML expects it as
		// the last child of w:body.
		bodyElement.appendChild(chunkElement);
		secptrElement.appendChild(secpgsizeElement);
		secptrElement.appendChild(secpgMarElement);
		bodyElement.appendChild(secptrElement);
		rootElement.appendChild(bodyElement);
		// Create the final XML
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(docxml);
		// The transformer writes straight into the open zip entry, so word/document.xml must be
		// the current entry here.
		StreamResult result =  new StreamResult(zip);
		transformer.transform(source, result);
		zip.closeEntry();

		zip.putNextEntry(new ZipEntry("word/afchunk.htm"));
		// The same serialized document that went to the _parsed.html file becomes the HTML part of
		// the package.
		zip.write(doc.toString().getBytes("UTF-8"));
		zip.closeEntry();
		
		zip.putNextEntry(new ZipEntry("word/_rels/document.xml.rels"));
		zip.write(Base64.decode("PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPFJlbGF0aW9uc2hpcHMgeG1sbnM9Imh0dHA6Ly9zY2hlbWFzLm9wZW54bWxmb3JtYXRzLm9yZy9wYWNrYWdlLzIwMDYvcmVsYXRpb25zaGlwcyI+CiAgPFJlbGF0aW9uc2hpcCBUeXBlPSJodHRwOi8vc2NoZW1hcy5vcGVueG1sZm9ybWF0cy5vcmcvb2ZmaWNlRG9jdW1lbnQvMjAwNi9yZWxhdGlvbnNoaXBzL2FGQ2h1bmsiCiAgICBUYXJnZXQ9Ii93b3JkL2FmY2h1bmsuaHRtIiBJZD0iaHRtbENodW5rIiAvPgo8L1JlbGF0aW9uc2hpcHM+Cg=="));
		zip.closeEntry();

		// Closing the zip writes the archive directory and closes the file stream; before this the
		// .docx is not a complete zip.
		zip.close();
	}
	
	/**
	 * Joins existing inline declarations with a rule's declarations, inserting ";" only when
	 * missing: " color:red " and "margin:0" give "color:red;margin:0".
	 */
	private static String concatenateProperties(String oldProp, String newProp) {
		oldProp = oldProp.trim();
		if (!oldProp.endsWith(";"))
			oldProp = oldProp + ";";
		return oldProp + newProp;
	}
}
