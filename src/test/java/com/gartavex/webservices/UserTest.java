/*
 * Checks how a User is written as XML and as an HTTP query, and how the XML is read back. Every
 * test starts from one sample user whose first name and attribute hold characters that need
 * escaping. Partner id and title are set only in some tests, so output with and without them can
 * be compared. The last test checks that after setLoaded only attributes set later are sent.
 */
package com.gartavex.webservices;

import static org.junit.Assert.*;

import org.junit.Test;

public class UserTest {

    private static User sampleUser() {
        User user = new User();
        user.setId("4711");
        user.setEmail("jane@mailer.example").setFirstName("Jane <&\"'>").setLastName("Sample");
        user.setAttribute("colour & size", "blue <1>");
        return user;
    }

    @Test
    public void toXmlWritesRootIdPropertiesAndEscapedAttributes() {
        String xml = sampleUser().toXML();
        assertTrue(xml, xml.contains("<user xmlns=\"http://webservices.messenger.example/ecm\"  id=\"4711\">"));
        assertTrue(xml, xml.contains("<email>jane@mailer.example</email>"));
        // All five of < & " ' > are escaped, the apostrophe as a hex reference.
        assertTrue(xml, xml.contains("<firstname>Jane &lt;&amp;&quot;&#x27;&gt;</firstname>"));
        assertTrue(xml, xml.contains("<namedattr name=\"colour &amp; size\">blue &lt;1&gt;</namedattr>"));
        assertTrue(xml, xml.trim().endsWith("</user>"));
        // The sample never sets partner id or title, so neither element may appear.
        assertFalse(xml, xml.contains("partnerid"));
        assertFalse(xml, xml.contains("<title>"));
    }

    @Test
    public void primitivesAreWrittenOnceSet() {
        String xml = sampleUser().setPartnerId(123).setTitle((byte) 2).toXML();
        assertTrue(xml, xml.contains("<partnerid>123</partnerid>"));
        assertTrue(xml, xml.contains("<title>2</title>"));
    }

    @Test
    public void fromXmlReadsBackIdFieldsAndAttributes() throws Exception {
        // Zip code is set only here, just before writing, to show it reaches the XML and is read
        // back.
        User copy = User.fromXML(sampleUser().setPartnerId(123).setTitle((byte) 2).setZipCode("12345").toXML());
        assertEquals("4711", copy.getId());
        assertEquals("jane@mailer.example", copy.getEmail());
        assertEquals("Jane <&\"'>", copy.getFirstName());
        assertEquals("Sample", copy.getLastName());
        assertEquals("12345", copy.getZipCode());
        assertEquals(123, copy.getPartnerId());
        assertEquals(2, copy.getTitle());
        assertEquals("blue <1>", copy.getAttribute("colour & size"));
    }

    @Test
    public void toHttpUsesWebNamesUrlEncoded() {
        String http = sampleUser().toHTTP();
        assertTrue(http, http.contains("uid=4711&"));
        // The HTTP form uses short parameter names such as uid, uemail and lnm, and form-encodes
        // values, so @ becomes %40.
        assertTrue(http, http.contains("uemail=jane%40mailer.example&"));
        assertTrue(http, http.contains("lnm=Sample&"));
        // The attribute name is form-encoded too, so only the start of its name and the encoded
        // value are matched.
        assertTrue(http, http.contains("namedattr_colour+") && http.contains("=blue+%3C1%3E&"));
        assertFalse(http, http.contains("pid="));
        assertTrue(sampleUser().setPartnerId(7).toHTTP().contains("pid=7&"));
    }

    @Test
    public void toHttpAfterLoadSendsOnlyChangedAttributes() {
        User user = sampleUser();
        // After setLoaded, attributes already present are not sent; only mood, set afterwards,
        // appears.
        user.setLoaded();
        assertFalse(user.toHTTP().contains("namedattr_"));
        user.setAttribute("mood", "fine");
        String http = user.toHTTP();
        assertTrue(http, http.contains("namedattr_mood=fine&"));
        assertFalse(http, http.contains("colour"));
    }
}
