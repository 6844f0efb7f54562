/*
 * Models a user profile whose getters carry @EntityProperty and @Web annotations naming each
 * value, with chaining setters for the fields. fromXML builds a User by SAX parsing: UserHandler
 * collects each element's text and sends it to the setter chosen by the element name. Free-form
 * named attributes live in a map. Once the inherited loaded flag is set, each change is also
 * copied into a second map, and getAttributes returns only that second map. The overridden write
 * and read methods turn such a map into XML elements or URL-encoded form pairs, and read it back
 * from a user document.
 */
package com.gartavex.webservices;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class User extends EcmessengerEntity {
    private String firstName;
    private String lastName;
    private String eMail;
    private String mobilenumber;
    private String faxnumber;
    private String dateOfBirth_d;
    private String dateOfBirth_m;
    private String dateOfBirth_y;
    /**
     * Held as a byte; parsed XML text is narrowed to fit.
     */
    private byte title;
    private int partnerId;
    private String languageCode;
    private String countryCode;
    private String zipCode;
    private String identifier;
    /**
     * Every named attribute ever set, created on the first setAttribute call.
     */
    private HashMap<String, String> attributes;
    /**
     * Only the attributes set while loaded was true, created on the first such call.
     */
    private HashMap<String, String> changed;

    public void setId(String id) {
        this.id = id;
    }

    @EntityProperty
    @Web(webName = "uid")
    @Override
    public String getId() {
        return this.id;
    }
    
    @EntityProperty()
    @Web(webName = "iso_country")
    public String getCountryCode() {
        return this.countryCode;
    }

    public User setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    @EntityProperty
    @Web(webName = "dob_dd")
    public String getDob_dd() {
        return dateOfBirth_d;
    }

    public User setDob_dd(String dateOfBirth) {
        this.dateOfBirth_d = dateOfBirth;
        return this;
    }

    @EntityProperty
    @Web(webName = "dob_mm")
    public String getDob_mm() {
        return dateOfBirth_m;
    }

    public User setDob_mm(String dateOfBirth) {
        this.dateOfBirth_m = dateOfBirth;
        return this;
    }

    @EntityProperty
    @Web(webName = "dob_yyyy")
    public String getDob_yyyy() {
        return dateOfBirth_y;
    }

    public User setDob_yyyy(String dateOfBirth) {
        this.dateOfBirth_y = dateOfBirth;
        return this;
    }

    @EntityProperty
    @Web(webName = "uemail")
    public String getEmail() {
        return eMail;
    }

    public User setEmail(String eMail) {
        this.eMail = eMail;
        return this;
    }

    @EntityProperty
    @Web(webName = "fnm")
    public String getFirstName() {
        return this.firstName;
    }

    public User setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }
    
    @EntityProperty
    @Web(webName = "iso_lang")
    public String getLanguageCode() {
        return this.languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @EntityProperty
    @Web(webName = "lnm")
    public String getLastName() {
        return this.lastName;
    }

    public User setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }
    
    @EntityProperty()
    @Web(webName = "mobilefullnum")
    public String getMobilenumber() {
        return mobilenumber;
    }

    public User setMobilenumber(String mobilenumber) {
        this.mobilenumber = mobilenumber;
        return this;
    }

    @EntityProperty
    @Web(webName = "faxfullnum")
    public String getFaxnumber() {
        return faxnumber;
    }

    public User setFaxnumber(String faxnumber) {
        this.faxnumber = faxnumber;
        return this;
    }

    @EntityProperty
    @Web(webName = "identifier")
    public String getIdentifier() {
 
        return identifier;
    }    

    public User setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }    
    
    
    @EntityProperty
    @Web(webName = "pid")
    public int getPartnerId() {
        return this.partnerId;
    }

    /**
     * An int has no null to show it was never set, so the call is also recorded as "PartnerId" in
     * the inherited wasInvoked set, which is created here if absent.
     */
    public User setPartnerId(int partnerId) {
        this.partnerId = partnerId;
        if (this.wasInvoked == null) this.wasInvoked = new HashSet<String>();
        this.wasInvoked.add("PartnerId");
        return this;
    }

    @EntityProperty
    @Web(webName = "tlt")
    public byte getTitle() {
        return this.title;
    }

    /**
     * Records "Title" in wasInvoked for the same reason as setPartnerId, since the byte field
     * defaults to 0.
     */
    public User setTitle(byte title) {
        this.title = title;
        if (this.wasInvoked == null) this.wasInvoked = new HashSet<String>();
        this.wasInvoked.add("Title");
        return this;
    }
    
    @EntityProperty
    @Web(webName = "zipcode")
    public String getZipCode() {
        return this.zipCode;
    }

    public User setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }    
    
    
    /**
     * Always updates the full map. When loaded is true it also copies the entry into changed, so a
     * later getAttributes returns it. A repeated name overwrites the earlier value in both maps.
     */
    public User setAttribute(String name, String value) {
        if (attributes == null) attributes = new HashMap<String, String>();
        attributes.put(name, value);
        if (loaded) {
            if (this.changed == null) this.changed = new HashMap<String, String>();
            this.changed.put(name, value);
        }
        return this;
    }

    /**
     * Returns null both when the name is absent and when no attribute has ever been set.
     */
    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        } else {
            return attributes.get(name);
        }
    }

    @EntityProperty(xmlName = "namedattr")
    @Web(webName = "namedattr")
    public HashMap<String, String> getAttributes() {
        // When loaded is true, only the changes are exposed. For example, attributes {a=1, b=2}
        // plus a later setAttribute("b","3") gives {b=3}. This is null if nothing changed after
        // loading.
        return loaded ? this.changed : this.attributes;
    }
    
    
    /**
     * SAX callback that fills the given User. Element names are matched ignoring case, and unknown
     * elements are skipped.
     */
    protected static class UserHandler extends DefaultHandler {
        StringBuffer buffer = new StringBuffer();
        private User user;
        /**
         * Kept from a namedattr start tag until its end tag. A namedattr without a name attribute
         * reuses the previous name, or null for the first one.
         */
        private String lastAttributeName = null;

        public UserHandler(User user) {
            this.user = user;
        }

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {         
            if (qName.equalsIgnoreCase("user")) {
                if (attributes != null && attributes.getLength() > 0) {
                    String val = attributes.getValue("id");
                    if (val != null) {
                        this.user.setId(val);
                    }
                }
            } else if (qName.equalsIgnoreCase("namedattr")) {
                if (attributes != null && attributes.getLength() > 0) {
                    String val = attributes.getValue("name");
                    if (val != null) {
                        this.lastAttributeName = val;
                    }
                }
            }
            // Clearing on every start tag means the buffer holds only the text since the latest
            // opening tag, so the enclosing user element never mixes child text into a value.
            buffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (qName.equalsIgnoreCase("namedattr")) {
                // Text is passed untrimmed, so surrounding whitespace in the document becomes part
                // of the value.
                this.user.setAttribute(this.lastAttributeName, buffer.toString());
            } else if (qName.equalsIgnoreCase("email")) {
                this.user.setEmail(buffer.toString());
            } else if (qName.equalsIgnoreCase("title")) {
                // Text must be a bare integer or parseInt throws and aborts the parse. The cast
                // keeps the low 8 bits, so "300" becomes 44.
                this.user.setTitle((byte) Integer.parseInt(buffer.toString()));
            } else if (qName.equalsIgnoreCase("zipcode")) {
                this.user.setZipCode(buffer.toString());
            } else if (qName.equalsIgnoreCase("partnerid")) {
                // A NumberFormatException here, for example from " 123" with a leading space,
                // propagates out of fromXML.
                this.user.setPartnerId(Integer.parseInt(buffer.toString()));
            } else if (qName.equalsIgnoreCase("firstname")) {
                this.user.setFirstName(buffer.toString());                
            } else if (qName.equalsIgnoreCase("lastname")) {
                this.user.setLastName(buffer.toString());                
            } else if (qName.equalsIgnoreCase("mobilenumber")) {
                this.user.setMobilenumber(buffer.toString());                
            } else if (qName.equalsIgnoreCase("faxnumber")) {
                this.user.setFaxnumber(buffer.toString());                
            } else if (qName.equalsIgnoreCase("dob_dd")) {
                this.user.setDob_dd(buffer.toString());                
            } else if (qName.equalsIgnoreCase("dob_mm")) {
                this.user.setDob_mm(buffer.toString());                
            } else if (qName.equalsIgnoreCase("dob_yyyy")) {
                this.user.setDob_yyyy(buffer.toString());                
            } else if (qName.equalsIgnoreCase("countrycode")) {
                this.user.setCountryCode(buffer.toString());
            } else if (qName.equalsIgnoreCase("languagecode")) {
                this.user.setLanguageCode(buffer.toString());
            } else if (qName.equalsIgnoreCase("identifier")) {
                this.user.setIdentifier(buffer.toString());
            }
        }

        /**
         * SAX may deliver one text node in several chunks, so chunks are appended rather than
         * assigned.
         */
        public void characters(char ch[], int start, int length) throws SAXException {
            buffer.append(ch, start, length);
        }        
    }


    public static User fromXML(String xml) throws Exception {
        User u = new User();
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // With namespace awareness off, qName is the raw tag text, so a prefixed tag such as
        // x:email would not match any branch.
        saxParserFactory.setNamespaceAware(false);
        // external entities are never needed for user documents
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser sp = saxParserFactory.newSAXParser();
        UserHandler uh = new UserHandler(u);
        // Parsing is synchronous; when it returns, every recognised element has already been
        // applied to u.
        sp.parse(new InputSource(new StringReader(xml)), uh);
        return u;
    }

    @Override
    String writeAttributesToXML(Map attributes, String mapName) {
        StringBuffer result = new StringBuffer();
        for (Iterator iter=attributes.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            String value = (String) attributes.get(name);
            name = XMLUtil.escape(name);
            // Each entry becomes one line. For example, mapName "namedattr" and {a="x<y"} give `
            // <namedattr name="a">x&lt;y</namedattr>`. Order follows the map's iteration order.
            result.append("  <").append(mapName).append(" name=\"").append(name).append("\">");
            result.append(XMLUtil.escape(value));
            result.append("</").append(mapName).append(">\n");
        }
        return result.toString();
    }


    @Override
    void readAttributesFromXML(String xml, String propertyName) throws Exception {
        XMLUtil.Loader loader = new XMLUtil.Loader() {
            public void load(String xml, String path, int recordNumber) throws Exception {
                // XPath positions start at 1, so the first record reads /user/namedattr[1]/@name
                // when propertyName is "namedattr".
                String name = XMLUtil.getString(xml, path + "[" + recordNumber + "]/@name");
                String value = XMLUtil.getString(xml, path + "[" + recordNumber + "]");
                User.this.setAttribute( name, value);
            }
        };
        // The loader is called once per matching element. If none match, no attribute is set.
        XMLUtil.load(xml, "/user/" + propertyName, loader);
    }


    @Override
    String writeAttributesToHTTP(Map attributes, String mapName) {
        StringBuffer result = new StringBuffer();
        String name;
        String value;
        String prefix = prefix(mapName);
        for (Iterator iter=attributes.keySet().iterator(); iter.hasNext(); ) {
            name = (String) iter.next();
            value = (String) attributes.get(name);
            try {
                // Both parts are form-encoded and every pair ends in '&'. For example, {"a b"="c"}
                // under "namedattr" yields "namedattr_a+b=c&". UTF-8 is a charset every Java
                // runtime must support, so the catch is not expected to run.
                result.append(prefix).append(URLEncoder.encode(name, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
        }
        return result.toString();
    }


    /**
     * Only the names "grpattr" and "namedattr" get a prefix ending in an underscore. Any other map
     * name gives "", so its keys are sent bare.
     */
    private String prefix(String mapName) {
        String prefix = "";
        if (mapName.equals("grpattr")) {
            prefix = "grpattr_";
        } else if (mapName.equals("namedattr")) {
            prefix = "namedattr_";
        }
        return prefix;
    }
    
}
