/*
 * Checks that an ExternalUser keeps its id, properties and attributes through toXML and fromXML.
 * With true, member attributes are written too; with false, the XML starts with a user root and
 * drops them. fromXML is also fed a root with no id, and null, blank or group input.
 */
package com.gartavex.webservices;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExternalUserTest {

    /**
     * Values and one attribute name hold &, <, > and quotes, so each test also covers escaping on
     * write and unescaping on read.
     */
    private static ExternalUser sample() {
        return new ExternalUser().setId("12g34")
                .setProperty("email", "a <b> & \"c\"").setProperty("lastname", "Sample")
                .setUserAttributes("colour & size", "blue <1>")
                .setMemberAttributes("role", "admin & owner");
    }

    @Test
    public void memberRoundTripKeepsEverything() {
        ExternalUser copy = ExternalUser.fromXML(sample().toXML(true));
        assertEquals("12g34", copy.getId());
        assertEquals("a <b> & \"c\"", copy.getProperty("email"));
        assertEquals("Sample", copy.getProperty("lastname"));
        assertEquals("blue <1>", copy.getUserAttribute("colour & size"));
        assertEquals("admin & owner", copy.getMemberAttribute("role"));
    }

    @Test
    public void userXmlLeavesOutMemberAttributes() {
        String xml = sample().toXML(false);
        assertTrue(xml, xml.startsWith("<user "));
        assertTrue(xml, xml.contains("<email>a &lt;b&gt; &amp; &quot;c&quot;</email>"));
        ExternalUser copy = ExternalUser.fromXML(xml);
        assertEquals("blue <1>", copy.getUserAttribute("colour & size"));
        // The XML still carries the user attribute, but "role" returns null after reading, because
        // false wrote no member attributes.
        assertNull(copy.getMemberAttribute("role"));
    }

    @Test
    public void rootWithoutIdKeepsItsProperties() {
        ExternalUser copy = ExternalUser.fromXML("<user><email>a@b</email><lastname>Sample</lastname></user>");
        assertNull(copy.getId());
        assertEquals("a@b", copy.getProperty("email"));
        assertEquals("Sample", copy.getProperty("lastname"));
    }

    @Test
    public void emptyOrRootlessTextGivesNull() {
        assertNull(ExternalUser.fromXML(null));
        assertNull(ExternalUser.fromXML("   "));
        // A group root counts as having no user root, so fromXML returns null rather than an empty
        // user.
        assertNull(ExternalUser.fromXML("<group id=\"1\"></group>"));
    }
}
