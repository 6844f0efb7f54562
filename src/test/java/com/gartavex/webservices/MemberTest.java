/*
 * Tests how a Member id joins a user id and a group id around the letter g, and how that id is
 * taken apart again. It also checks that member attributes, named attributes and email go out
 * through XML and HTTP form and come back. The first test drives the static id helpers and
 * getters; the second builds one member and checks each format.
 */
package com.gartavex.webservices;

import static org.junit.Assert.*;

import org.junit.Test;

public class MemberTest {

    @Test
    public void memberIdIsBuiltAndTakenApart() {
        // "12" and "34" join as "12g34". An id without a g, like "1234", gives null for both parts
        // instead of a guessed split.
        assertEquals("12g34", Member.buildMemberId("12", "34"));
        assertEquals("12", Member.extractUserId("12g34"));
        assertEquals("34", Member.extractGroupId("12g34"));
        assertNull(Member.extractUserId("1234"));
        assertNull(Member.extractGroupId("1234"));
        assertNull(Member.extractUserId(null));

        Member member = new Member();
        member.setId("12g34");
        assertEquals("12", member.getUserId());
        assertEquals("34", member.getGroupId());

        Member noGroup = new Member();
        noGroup.setId("1234");
        assertNull(noGroup.getUserId());
        assertNull(noGroup.getGroupId());

        // Only the userid and groupid fields are set, and getId still returns "56g78", so the id
        // is built from the parts when read.
        Member fromParts = new Member();
        fromParts.userid = "56";
        fromParts.groupid = "78";
        assertEquals("56g78", fromParts.getId());
    }

    @Test
    public void memberAttributesGoToXmlAndHttpAndBack() throws Exception {
        Member member = new Member();
        member.setId("12g34");
        member.setMemberAttribute("role", "admin & owner").setEmail("m@mailer.example");
        member.setAttribute("mood", "fine");

        String xml = member.toXML();
        assertTrue(xml, xml.contains("<member xmlns=\"http://webservices.messenger.example/ecm\"  id=\"12g34\">"));
        assertTrue(xml, xml.contains("<memberattr name=\"role\">admin &amp; owner</memberattr>"));
        assertTrue(xml, xml.contains("<namedattr name=\"mood\">fine</namedattr>"));

        String http = member.toHTTP();
        // Member attributes take the grpattr_ prefix and named attributes namedattr_. Values are
        // form-encoded, so "admin & owner" becomes admin+%26+owner, and each pair ends with &.
        assertTrue(http, http.contains("grpattr_role=admin+%26+owner&"));
        assertTrue(http, http.contains("namedattr_mood=fine&"));

        Member copy = Member.fromXML(xml);
        assertEquals("12g34", copy.getId());
        // The group id 34 is recovered from the id read back, not stored on its own.
        assertEquals("34", copy.getGroupId());
        assertEquals("admin & owner", copy.getMemberAttribute("role"));
        assertEquals("fine", copy.getAttribute("mood"));
        assertEquals("m@mailer.example", copy.getEmail());
    }
}
