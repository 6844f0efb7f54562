/*
 * Represents a group member whose id joins a user id and a group id around the letter 'g'. The two
 * parts are split from the stored id on demand and cached in the public fields. Member attributes
 * are kept in a full map, and once the entity is marked loaded a second map also records each
 * later change. getMemberAttributes returns the change map once the entity is loaded, so
 * serialization then sees only the changed attributes. XML can be read either through the
 * SAX-based fromXML with MemberHandler or through the reflective readAttributesFromXML hook, which
 * uses XPath.
 */
package com.gartavex.webservices;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//Representation of a Messenger member.
public class Member extends User {
    public String groupid;
    public String userid;

    private HashMap<String, String> memberAttributes;
    private HashMap<String, String> mChanged;	

    @EntityProperty
    public String getId(){
        String id = super.getId();

        //Return the real ID, if available.
        if(id != null)
            return id;
        else{
            unpackIds();
            // With no stored id, a member id is rebuilt from the cached parts, for example userid
            // 12 and groupid 34 give "12g34".
            return buildMemberId(this.userid, this.groupid);
        }
    }

    private void unpackIds(){
        String id = super.getId();
        if(id == null)
            return;

        // The split happens at the first 'g', so "12g34" gives userid "12" and groupid "34"; an id
        // with no 'g' leaves both fields unchanged.
        int inx = id.indexOf('g');
        if(inx == -1)
            return;
        userid = id.substring(0, inx);
        groupid = id.substring(inx + 1);
    }

    public static String extractUserId(String memberId){
        if (memberId == null) return null;
        int inx = memberId.indexOf('g');
        if (inx == -1) return null;
        return memberId.substring(0, inx);
        
    }

    public static String extractGroupId(String memberId){
        if (memberId == null) return null;
        int inx = memberId.indexOf('g');
        if (inx == -1) return null;
        return memberId.substring(inx + 1);
    }

    public static String buildMemberId(String userId, String groupid){
        return userId + 'g' + groupid;
    }

    public String getGroupId(){
        if(null!=this.groupid)
            return this.groupid;

        unpackIds();
        return this.groupid;
    }

    public String getUserId(){
        if(null!=this.userid)
            return this.userid;

        unpackIds();
        return this.userid;
    }
    public String getMemberAttribute(String name) {
      if (memberAttributes==null)
        return null;
      return memberAttributes.get(name);
    }

    @EntityProperty(xmlName="memberattr")
    @Web(webName="grpattr")
    public HashMap<String,String> getMemberAttributes()
    {		
      // Before setLoaded this is the full attribute map; afterwards it is only the attributes set
      // since loading, which is null if none were set.
      return loaded?mChanged:memberAttributes;		
    }

    public Member setMemberAttribute(String name, String value)
    {
        if (memberAttributes==null)
              memberAttributes = new HashMap<String,String>();	
            memberAttributes.put(name, value);
        // Changes made after loading are copied into mChanged so that they can be told apart from
        // the values that were loaded.
        if (loaded)
        {
              if (mChanged==null) 
              {
                    mChanged=new HashMap<String,String>();
              }			
              mChanged.put(name, value);
        }			
        return this;
    }

    //SAX Parser Handler for Members and their data.
    protected static class MemberHandler extends UserHandler {

        private Member member;
        private String lastMemberAttributeName=null;

        //Constructor.
        public MemberHandler(Member member){
            super(member);
            this.member = member;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
            throws SAXException{
            if(qName.equalsIgnoreCase("member")){
                if(attributes != null && attributes.getLength() > 0){
                    //Initial case for member.id.
                    String val = attributes.getValue("id");
                    if(val != null)
                        member.setId(val);
                }
            } else if(qName.equalsIgnoreCase("memberattr")){
                if(attributes != null && attributes.getLength() > 0){
                    //Remember the attribute name until the element ends.
                    String val = attributes.getValue("name");
                    if(val != null)
                        lastMemberAttributeName = val;
                }
            }
            else {
                super.startElement(uri, localName, qName, attributes);
            }

            // Clears the text collected by the parent handler so that each element's text starts
            // empty when its end tag is handled.
            buffer.setLength(0);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
            throws SAXException{

            if(qName.equalsIgnoreCase("memberattr")){
                // Uses the name taken from the start tag, because only the start tag carries it
                // while the text arrives before the end tag.
                member.setMemberAttribute(lastMemberAttributeName,
                                          buffer.toString());
            } else {
                super.endElement(uri, localName, qName);
            }
        }
    }

    //Convert to/parse from XML

    //Static method for building a Member from valid XML.
    public static Member fromXML(String xml) throws Exception{
        Member m = new Member();

        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(false);
        // external entities are never needed for member documents
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser sp = saxParserFactory.newSAXParser(); //create SAX parser
        MemberHandler mh = new MemberHandler(m);
        sp.parse(new InputSource(new StringReader(xml)), mh); //parse

        return m;
    }
    /**
     * Called by the reflective XML reader for getters that return a Map. Each Loader receives a
     * record number and reads the name attribute and the text of that indexed XPath element under
     * /member.
     */
    void readAttributesFromXML(String xml,String name) throws Exception
    {
      if (name.equals("namedattr"))
      {
        XMLUtil.Loader loader=new XMLUtil.Loader()
        {
          public void load(String xml,String path,int recordNumber) throws Exception
          {
            String name=XMLUtil.getString(xml,path+"["+recordNumber+"]/@name");
            String value=XMLUtil.getString(xml,path+"["+recordNumber+"]");
            setAttribute(name,value);
          }
        };
        XMLUtil.load(xml, "/member/"+name, loader);
      }
      else if (name.equals("memberattr"))
      {
        XMLUtil.Loader loader=new XMLUtil.Loader()
        {
          public void load(String xml,String path,int recordNumber) throws Exception
          {
            String name=XMLUtil.getString(xml,path+"["+recordNumber+"]/@name");
            String value=XMLUtil.getString(xml,path+"["+recordNumber+"]");
            setMemberAttribute(name,value);
          }
        };
        XMLUtil.load(xml, "/member/"+name, loader);
      }
    }
}
