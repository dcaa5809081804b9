/*
 * Command-line entry point that reads the HTML file named by the first argument as UTF-8, gathers
 * its style blocks, removes scripts and page scaffolding, and hands the remaining markup and the
 * CSS list to AutomaticCssInliner.go. Every failure is printed, and the process exits with status
 * 0.
 */
package Core;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

public class Html2Docx 
{
	public static void main(String[] args)
	{
		try {
			FileInputStream fin = new FileInputStream(args[0].trim());
			Source doc=new Source(new InputStreamReader(fin,"UTF-8"));
			System.out.println(doc.getEncodingSpecificationInfo());
			System.out.println(doc.getPreliminaryEncodingInfo());
			System.out.println(doc.getEncoding());
			fin.close();
			
			List<Element> css = doc.getAllElements("style");
			List<String> lcss = new ArrayList<String>();
			
			for( Element cs : css ) {
				// Block comments are removed, along with // comments not preceded by ":", so
				// scheme-prefixed URLs survive; then line breaks, whitespace after semicolons and
				// HTML comment markers go.
				String s=cs.getContent().toString()
						.replaceAll("(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?:(?<!:)//.*)","") // Rimuovi i commenti /* ... */ e // (non quello di un URL)
						.replaceAll("\r","")					// Pulizia da caratteri \r
						.replaceAll("\n","")					// Pulizia da caratteri \n
						.replaceAll(";\\s+", ";")				// Rimuovi i caratteri di spaziatura presenti dopo il punto e virgola
						.replaceAll("<!--","")					// Rimuovi il tag <!-- (XML)
						.replaceAll("-->","");					// Rimuovi il tag --> (XML)			
				// Identical normalized stylesheets are passed on only once.
				if ( lcss.contains(s) ) {
					continue;
				}
				lcss.add(s);
				System.out.println("Stile : " + s);
			}
		
			// Removals are recorded against the original Source and applied on write; get(0)
			// throws when no element has that class, which ends the run through the catch below.
			OutputDocument od=new OutputDocument(doc);
			od.remove(doc.getAllElements("script"));
			od.remove(doc.getAllElements("title"));
			od.remove(doc.getElementById("container"));
			od.remove(doc.getElementById("left-column"));
			od.remove(doc.getAllElementsByClass("ui-layout-west").get(0));
			od.remove(doc.getAllElementsByClass("ui-layout-center").get(0));
			od.remove(css);

			StringWriter sw = new StringWriter();
			od.writeTo(sw);

			doc=null;
			od=null;
			
			// The original path is passed so that both outputs are named after the input file.
			new AutomaticCssInliner().go(sw.toString(),lcss,args[0].trim());		
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
		
		System.exit(0);
	}
}
