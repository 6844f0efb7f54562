package com.gartavex.webservices;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XMLUtilTest {

    private static final String XML = "<table xmlns=\"http://webservices.messenger.example/ecm\">"
            + "<row name=\"a\">1</row><row name=\"b\">x</row><flag>true</flag><big>12345678901</big></table>";

    @Test
    public void xpathReadersAndDefaults() throws Exception {
        assertEquals("a", XMLUtil.getString(XML, "/table/row/@name"));
        assertNull(XMLUtil.getString(XML, "/table/none"));
        assertNull(XMLUtil.getString(null, "/table"));
        assertEquals(new HashSet<String>(Arrays.asList("1", "x")), XMLUtil.getStrings(XML, "/table/row"));
        assertNull(XMLUtil.getStrings(XML, "/table/none"));
        assertEquals(1, XMLUtil.getInt(XML, "/table/row[1]", 9));
        assertEquals(9, XMLUtil.getInt(XML, "/table/row[2]", 9));
        assertEquals(9, XMLUtil.getInt(XML, "/table/none", 9));
        assertEquals(12345678901L, XMLUtil.getLong(XML, "/table/big", 9));
        assertEquals(9L, XMLUtil.getLong(XML, "/table/row[2]", 9));
        assertTrue(XMLUtil.getBoolean(XML, "/table/flag", false));
        assertTrue(XMLUtil.getBoolean(XML, "/table/none", true));
    }

    @Test
    public void loadCallsTheLoaderOncePerRecord() throws Exception {
        final List<String> names = new ArrayList<String>();
        XMLUtil.load(XML, "/table/row", new XMLUtil.Loader() {
            public void load(String xml, String path, int recordNumber) throws Exception {
                names.add(XMLUtil.getString(xml, path + "[" + recordNumber + "]/@name"));
            }
        });
        assertEquals(Arrays.asList("a", "b"), names);
    }

    @Test
    public void escapeAndUnescape() {
        assertEquals("&lt;a&gt; &amp; &quot;b&quot; &#x27;c&#x27;", XMLUtil.escape("<a> & \"b\" 'c'"));
        assertEquals("&#xe001;", XMLUtil.escape("\u0001"));
        assertNull(XMLUtil.escape(null));
        assertEquals("<a> & \"b\" 'c'", XMLUtil.unescape("&lt;a&gt; &amp; &quot;b&quot; &apos;c&apos;"));
        assertEquals("&lt; it's", XMLUtil.unescape(XMLUtil.escape("&lt; it's")));
    }

    @Test
    public void translateAppliesTheStylesheet() throws Exception {
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">[<xsl:value-of select=\"/a/b\"/>]</xsl:template></xsl:stylesheet>";
        assertEquals("[x]", XMLUtil.translate("<a><b>x</b></a>", xsl));
    }

    @Test
    public void validateXmlThrowsOnInvalidOrMalformedXml() throws Exception {
        File xsd = File.createTempFile("schema", ".xsd");
        xsd.deleteOnExit();
        Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\">"
                + "<xs:complexType><xs:sequence><xs:element name=\"b\" type=\"xs:int\"/></xs:sequence></xs:complexType>"
                + "</xs:element></xs:schema>").getBytes("UTF-8"));
        String root = "<a xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\""
                + xsd.toURI() + "\">";
        XMLUtil.validateXml(root + "<b>1</b></a>");
        for (String xml : new String[] {root + "<b>x</b></a>", root + "<b>1</a>"}) {
            try {
                XMLUtil.validateXml(xml);
                fail("accepted " + xml);
            } catch (SAXException expected) {
            }
        }
    }

    @Test
    public void loadFromClasspathReadsAResource() throws Exception {
        assertTrue(XMLUtil.loadFromClasspath(XMLUtil.class, "/CatalogManager.properties").contains("catalogs="));
    }
}
