/*
 * Static XML helpers: XSLT transforms, XPath reads of strings, numbers and node sets, character
 * escaping, per-record iteration through the Loader callback, classpath loading, and schema
 * validation. The XPath readers first rename default namespace declarations so unprefixed paths
 * match. Each reader evaluates count() before reading, parsing the text twice, so it can return
 * null or a caller's default for a missing node. translate and validateXml share one catalog
 * resolver for URI and entity lookups.
 */
package com.gartavex.webservices;

import com.sun.org.apache.xml.internal.utils.XMLChar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLUtil {
    private static Logger log = Logger.getLogger(XMLUtil.class);
    
    /**
     * Sample documents and stylesheet used only by the timing demo in main.
     */
    private static final String TESTXML =
        "<result-table xmlnss=\"http://internal.corp.example/dump\" "+
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
        "name=\"member-count\">\n"+
        "<record><number name=\"members\">1439103</number></record>\n"+
        "<record><number name=\"members\">1439105</number></record>\n"+
        "\n"+
    "</result-table>";

    private static final String TESTXML1 =
        "<user xmlnss=\"http://webservices.corp.example/ecm\" >\n"+
        "  <languagecode>en</languagecode>\n"+
        "  <lastname>Sample</lastname>\n"+
        "  <partnerid>123</partnerid>\n"+
        "  <namedattr name=\"TEST-ATR Name &lt;aha&gt; 1\">Test Value 1</namedattr>\n"+
        "  <namedattr name=\"TEST-ATR Name 2\">Test Value 2</namedattr>\n"+
    "</user>";

    private static final String TESTXSL = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
        "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"+
        "    <xsl:output method=\"text\" version=\"1.0\" encoding=\"UTF-8\" indent=\"yes\"/>\n"+
        "    <xsl:template match=\"/\">\n"+
        "        <xsl:apply-templates/>\n"+
        "    </xsl:template>"+
        "    <xsl:template match=\"record\">\n"+
        "        RECORD!"+
        "        <xsl:apply-templates/>"+
        "     </xsl:template>"+
        "</xsl:stylesheet>";

    
    /**
     * Shared by translate as URI resolver and by validateXml as entity resolver, so both look up
     * referenced resources through the same catalog.
     */
    private static final CatalogResolver resolver = new CatalogResolver();

    
    /**
     * Builds a new factory and compiles the stylesheet on each call, then writes the transform
     * result to a string.
     */
    public static String translate(String xml, String xsl) throws TransformerException {        
        TransformerFactory tFactory = TransformerFactory.newInstance();
        tFactory.setURIResolver(resolver);
        Transformer trafo = tFactory.newTransformer( new StreamSource( new StringReader( xsl) ));            
        StringWriter out = new StringWriter();
        trafo.transform(new StreamSource(new StringReader(xml)), new StreamResult( out ));
        return out.toString();
    }

    
    public static String getString(String xml, String xpath, XPath xp) throws XPathExpressionException, XPathFactoryConfigurationException {        
        if (xml == null) {
            return null;
        }
        
        // this is ugly but should be fast enough ;-)
        // as long as we do not use namespaces, xmlns means
        // default namespace - no need to work so hard :-)
        xml = xml.replace("xmlns=", "xmlns_off=");
        // A caller-supplied XPath is reset before reuse so no earlier variable or function
        // resolvers leak into this evaluation.
        if (xp == null) {
            XPathFactory xpf = XPathFactory.newInstance();
            xp = xpf.newXPath();            
        } else {
            xp.reset();
        }
        // XPath's string value of an empty node set is "", so counting first is what lets a
        // missing node return null while an empty element returns "".
        String cnt = xp.evaluate("count("+xpath+")", new InputSource(new StringReader(xml)));
	
	
        if (cnt.equals("0")) {
            return null;
        }
  
        // For several matches, XPath's string() takes the first node in document order.
        return xp.evaluate(xpath, new InputSource(new StringReader(xml)));
    }

    /**
     * Unlike getString, this returns null rather than an empty set when nothing matches. Equal
     * values collapse into one entry.
     */
    public static Set<String> getStrings(String xml, String xpath) throws XPathExpressionException, XPathFactoryConfigurationException {
         Set<String> result = new HashSet<String>();
         if (xml == null) {
             return null;
         }
         
         // this is ugly but should be fast enough ;-)
         // as long as we do not use namespaces, xmlns means
         // default namespace - no need to work so hard :-)
         xml = xml.replace("xmlns=", "xmlns_off=");
         XPathFactory xpf = XPathFactory.newInstance();
         XPath xp = xpf.newXPath();
         
         String cnt = xp.evaluate("count("+xpath+")", new InputSource(new StringReader(xml)));
         if (cnt.equals("0")) {
             return null;
         }  
         NodeList nodes = (NodeList) xp.evaluate(xpath, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
         for (int i=0; i<nodes.getLength(); i++) {
             // Only each node's first child is read, so matches with no children are skipped, and
             // for an attribute this is its text node.
             Node node = nodes.item(i).getFirstChild();
             if (node != null) {
                 result.add(node.getNodeValue());
                 System.out.println("adding: "+node.getNodeValue());
             }
         }
         return result;
     }

        
    public static String getString(String xml, String xpath) throws XPathExpressionException, XPathFactoryConfigurationException {
        return getString(xml, xpath, null);
    }
    

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so any other present text
     * yields false rather than def.
     */
    public static boolean getBoolean(String xml, String xpath, boolean def) throws XPathExpressionException, XPathFactoryConfigurationException {
        String res = XMLUtil.getString(xml, xpath);
        if (res == null) {
            return def;
        }
        
        try {
            return Boolean.parseBoolean(res);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }


    /**
     * Falls back to def both when the node is absent and when its text is not an integer, such as
     * "12a" or " 12".
     */
    public static int getInt(String xml, String xpath, int def) throws XPathExpressionException, XPathFactoryConfigurationException {
        String res = XMLUtil.getString(xml, xpath);
        if (res == null) {
            return def;
        }
        
        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }


    public static long getLong(String xml, String xpath, long def) throws XPathExpressionException, XPathFactoryConfigurationException {
        String res = XMLUtil.getString(xml, xpath);
        if (res == null) {
            return def;
        }
        
        try {
            return Long.parseLong(res);
        } catch (NumberFormatException nfe) {
            return def;
        }
    }


    /**
     * Invalid XML characters are moved into this Unicode private-use range so they survive as
     * character references.
     */
    private static final char UNICODE_PRIVATE_USE_AREA_START = 0xe000;
    private static final char UNICODE_PRIVATE_USE_AREA_END = 0xf8ff;
    
    /**
     * escapes dangerous characters in text to avoid problems with XML parsers
     * @param text text to escape
     * @return text with all XML control characters properly escaped
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        
        // Sized for text that mostly passes through with a few escapes, so most inputs avoid
        // regrowing.
        StringBuffer result = new StringBuffer(text.length() * 2);
        char[] textArray = text.toCharArray();
        for (int i=0; i < textArray.length; i++) {
            char c = textArray[i];
            switch (c) {
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '&': result.append("&amp;"); break;
                case '"': result.append("&quot;"); break;
                // The apostrophe becomes "&#x27;", the form that unescape reverses.
                case '\'': result.append("&#x").append(Integer.toHexString(c)).append(';'); break;
                default: if (!XMLChar.isInvalid(c)) {
                        result.append(c);
                    } else {
                        // Example: control char 0x01 becomes 0xE001 and is written as "&#xe001;".
                        // Any sum above 0xF8FF is capped there.
                        c = (char) Math.min(UNICODE_PRIVATE_USE_AREA_START + c, UNICODE_PRIVATE_USE_AREA_END); // Unicode Private Use Area
                        result.append("&#x").append(Integer.toHexString(c)).append(';');
                    }
           }
        }
        return result.toString();
    }

    /**
     * Throws NullPointerException on null, unlike escape.
     */
    public static String unescape(String text) {
        text = text.replace("&lt;", "<");
        text = text.replace("&gt;", ">");
        text = text.replace("&quot;", "\"");
        text = text.replace("&apos;", "'");
        text = text.replace("&#x27;", "'");
        // Runs last so "&amp;lt;" becomes "&lt;" and is not decoded a second time into "<".
        text = text.replace("&amp;", "&");
        return text;
    }
    
    public static void main(String[] args) {
        try {
            long start = System.currentTimeMillis();
        	System.out.println(">"+XMLUtil.getString(TESTXML, "/result-table/record/number/@name")+"<");

        	// Both timings measure from the same start, so the second figure is cumulative.
        	System.out.println("Took " + (System.currentTimeMillis()-start));

        	System.out.println(">"+XMLUtil.getString(TESTXML, "/userProfile/member/@id|/userProfile/user/@id"));

        	System.out.println("Took " + (System.currentTimeMillis()-start));

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Called once per match with the 1-based position, so an implementation can build indexed
     * paths such as path + "[i]".
     */
    public static interface Loader {
        public void load(String xml, String path, int recordNumber) throws Exception;
    }


    /**
     * The loader receives the xml after its default namespace declarations have been renamed, so
     * its own XPath lookups match without prefixes.
     */
    public static void load(String xml, String path, Loader loader) throws Exception {
        
        // this is ugly but should be fast enough ;-)
        // as long as we do not use namespaces, xmlns means
        // default namespace - no need to work so hard :-)
        xml = xml.replace("xmlns=", "xmlns_off=");
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xp = xpf.newXPath();
        
        String cnt = xp.evaluate("count("+path+")", new InputSource(new StringReader(xml)));
        if (cnt.equals("0")) {
            return;
        }
  
        // count() returns an integral number whose string form, for example "2", parses directly.
        // With "2", the loader is called with 1 and then 2.
        int c = Integer.parseInt(cnt);
        for (int i=1; i <=c; i++) {
            loader.load( xml, path, i );
        }
    }


    /**
     * The filename is resolved relative to the class's package unless it starts with '/'.
     */
    public static String loadFromClasspath(Class c, String filename) throws Exception {
        InputStream s = c.getResourceAsStream(filename);        
        // Decodes with the platform default charset and reads one character at a time.
        InputStreamReader reader = new InputStreamReader(s);
        int charValue = 0;

        StringBuffer buf = new StringBuffer(1024);
        while ((charValue = reader.read()) != -1) {
            buf.append((char)charValue);
        }
        reader.close();
        return buf.toString();
    }    
    
    
    /**
     * Returns normally only if the document parses and validates. Warnings are ignored, while
     * errors and fatal errors are thrown.
     */
    public static void validateXml(String xml) throws SAXException, IOException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);            
        factory.setValidating(true);

        SAXParser parser = factory.newSAXParser();
        // Selects W3C XML Schema validation, so the schema comes from the document's own schema
        // location hints through the resolver.
        parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
        XMLReader reader = parser.getXMLReader();
        reader.setEntityResolver(resolver);
        // DefaultHandler silently ignores recoverable errors, so this override rethrows them to
        // make validation failures stop the parse.
        reader.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        InputSource source = new InputSource(new StringReader(xml));
        reader.parse(source);
    }
       
}
