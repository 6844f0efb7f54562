/*
 * Holds a user or member as three string-to-string tables and converts it to and from a small XML
 * form without a parser. Plain properties become child elements named by their key, user
 * attributes become namedattr elements and member attributes become memberattr elements, each
 * carrying its key in a name attribute. toXML writes the member attributes only when asked for a
 * member. fromXML walks the text with getNextElement and getAttribute, then dispatches each
 * element to the matching setter. The setters return this so that calls can be chained, and the
 * two attribute tables are created on first use.
 */
package com.gartavex.webservices;

import java.util.Enumeration;
import java.util.Hashtable;

public class ExternalUser {
    
    //INSTANCE VARIABLES
    private String id;
    private Hashtable properties = new Hashtable();
    /**
     * Left null until the first setUserAttributes call, so the getter and toXML test for null
     * before using it.
     */
    private Hashtable userAttributes=null;
    private Hashtable memberAttributes=null;

    public ExternalUser setId(String id){
        this.id = id;

        return this;
    }

    public String getId(){
        return this.id;
    }

    public ExternalUser setProperty(String key, String value){
        properties.put(key, value);

        return this;
    }

    public String getProperty(String key){
        return (String) properties.get(key);
    }

    public ExternalUser setUserAttributes(String key, String value){
        if (userAttributes==null)
          userAttributes=new Hashtable();
        userAttributes.put(key, value);
        return this;
    }

    public String getUserAttribute(String key){
        if (userAttributes==null)
          return null;

        return (String)userAttributes.get(key);
    }

    public ExternalUser setMemberAttributes(String key, String value){
        if (memberAttributes==null)
          memberAttributes=new Hashtable();
        memberAttributes.put(key, value);
        return this;
    }

    public String getMemberAttribute(String key){
        if (memberAttributes==null)
          return null;

        return (String)memberAttributes.get(key);
    }

    /**
     * isMember picks the root tag, member or user, and whether memberattr elements are written;
     * the id attribute is always written, and it is empty when id is null.
     */
    public String toXML(boolean isMember){
        StringBuffer out = new StringBuffer();
        out.append("<").append(isMember ? "member" : "user").append(" xmlns=\"http://webservices.messenger.example/ecm\"  id=\"");
        if(id != null)
            out.append(id);
        out.append("\">\n");

        writeSet(properties, out);

        if (userAttributes!=null)
          writeSet("namedattr", userAttributes, out);

        if (isMember && memberAttributes!=null)
          writeSet("memberattr", memberAttributes, out);

        out.append("</").append(isMember ? "member" : "user").append(">\n");
        return out.toString();
    }

    public static ExternalUser fromXML(String xml){
        if(xml == null || xml.trim().length() == 0)
            return null;

        // The two indexes are compared with max because an absent tag gives -1, so max returns
        // whichever tag is present.
        int inx = Math.max(xml.indexOf("<user"), xml.indexOf("<member"));
        if(inx == -1)
            return null;

        ExternalUser ret = new ExternalUser();

        // The scan position starts just past the root tag's '<' and is moved forward as the parse
        // goes.
        int end = inx + 1;

        inx = xml.indexOf("id=\"");
        //Parse the ID of the user/member (optional attribute).
        if(inx > -1){
            String id = getAttribute("id", inx, xml);
            if(id != null){
                ret.setId(id);

                //Set next search value to index of end of attribute
                end = inx + 4 + id.length() + 2;
            }
            else{
                end += 5;
            }
        }

        String nextElement = "";
        while(nextElement != null){
            // Moves the scan past the element parsed on the previous pass; on the first pass it
            // adds nothing because the string is empty.
            end += nextElement.length();

            nextElement = getNextElement(end, xml);
            if(nextElement == null)
                break;

            if(nextElement.startsWith("<namedattr ")){
                String name = getAttribute("name", "<namedattr ".length(),
                      nextElement);
                // The value starts after the prefix, the opening quote, the name, the closing
                // quote and '>', which is the +3: for <namedattr name="a">v</namedattr> it begins
                // at 16+1+3 = 20. It ends at the last '<', where the closing tag starts.
                String val = nextElement.substring("<namedattr name=".length()
                                                 + name.length() + 3,
                                                  nextElement.lastIndexOf('<'));
                ret.setUserAttributes(unescape(name), unescape(val));
            } else if(nextElement.startsWith("<memberattr ")){
                String name = getAttribute("name", "<memberattr ".length(),
                      nextElement);
                String val = nextElement.substring("<memberattr name=".length()
                                                 + name.length() + 3,
                                                  nextElement.lastIndexOf('<'));
                ret.setMemberAttributes(unescape(name), unescape(val));
            } else{
                // Any other element is read as a plain property: for <email>x</email> the name is
                // the text up to the first '>' and the value is the text between the tags.
                int i = nextElement.indexOf('>');
                String name = nextElement.substring(1, i);
                String val = nextElement.substring(i + 1,
                                                   nextElement.lastIndexOf('<'));
                ret.setProperty(unescape(name), unescape(val));
            }
        }

        return ret;
    }

    /**
     * Returns the quoted text after name=" at or after startIndex, for example "7" for id in <user
     * id="7">, and null when either the opening or the closing quote is missing.
     */
    static String getAttribute(String name, int startIndex, String xml){
        int inx = xml.indexOf(name + "=\"", startIndex);
        if(inx == -1)
            return null;

        inx += name.length() + 2;

        int end = xml.indexOf("\"", inx);
        if(end == -1)
            return null;

        return xml.substring(inx, end);
    }

    /**
     * Skips closing tags and returns the first opening element from startIndex up to and including
     * its matching </name>, where the name ends at the first space or '>'.
     */
    static String getNextElement(int startIndex, String xml){
        int inx = 0;

        while(inx > -1){
            inx = xml.indexOf("<", startIndex);
            if(xml.charAt(inx + 1) != '/')
                break;

            startIndex = inx + 1;
        }

        if(inx == -1)
            return null;

        //Find end of name: the first space or '>' that actually occurs.
        int space = xml.indexOf(" ", inx + 1);
        int close = xml.indexOf(">", inx + 1);
        int eon = space == -1 ? close
                : (close == -1 ? space : Math.min(space, close));
        if(eon == -1)
            return null;

        String name = xml.substring(inx + 1, eon);
        String searchFor = "</" + name + ">";

        int end = xml.indexOf(searchFor, eon);
        if(end == -1)
            return null;

        return xml.substring(inx, end + searchFor.length());
    }

    //PRIVATE METHODS

    private void writeSet(Hashtable data, StringBuffer out){
        // Hashtable enumeration order is unspecified, so the order of the child elements can
        // differ between calls.
        Enumeration e = data.keys();
        while(e.hasMoreElements()){
            String key = (String) e.nextElement();
            String val = (String) data.get(key);

            out.append("   <").append(escape(key)).append(">");
            if(val != null)
                out.append(escape(val));
            out.append("</").append(escape(key)).append(">\n");
        }
    }
    private void writeSet(String tagName, Hashtable data, StringBuffer out){
        if (null==data||0==data.size())
          return;

        Enumeration e = data.keys();
        while(e.hasMoreElements()){
            String key = (String) e.nextElement();
            String val = (String) data.get(key);

            out.append("   <").append(tagName).append(" name=\"").append(escape(key)).append("\">");
            if(val != null)
                out.append(escape(val));
            out.append("</").append(escape(tagName)).append(">\n");
        }
    }

    //Takes a string and replaces characters that we don't
    //allow in XML text with the entity refs for it.
    private String escape(String in){
        StringBuffer out = new StringBuffer();

        for(int i = 0; i < in.length(); i++){
            char c = in.charAt(i);

            switch(c){
            case '&':  out.append("&amp;"); break;
            case '<':  out.append("&lt;");  break;
            case '>':  out.append("&gt;");  break;
            case '\"': out.append("&quot;"); break;
            default: out.append(c);
            }
        }

        return out.toString();
    }

    private static String unescape(String xml){
        String ret = replace(xml, "&quot;", "\"");
        ret = replace(ret, "&lt;", "<");
        ret = replace(ret, "&gt;", ">");
        // &amp; is decoded last so that text such as &amp;lt; turns into &lt; and not into <.
        ret = replace(ret, "&amp;", "&");
        return ret;
    }

    /**
     * Replaces each non-overlapping match from left to right and copies the text between matches
     * unchanged.
     */
    private static String replace(String xml, String oldString, String newString){
        StringBuffer out = new StringBuffer();
        int inx, pos=0;
        while((inx = xml.indexOf(oldString, pos)) != -1){
            out.append(xml.substring(pos, inx)).append(newString);
            pos = inx + oldString.length();
        }
        out.append(xml.substring(pos));

        return out.toString();
    }
}
