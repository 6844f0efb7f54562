package com.gartavex.webservices;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.xml.sax.SAXParseException;

/****************************************************************************
 * This class defines the infrastructure of all LCK webservices entities.    *
 *******************************<PropertyObject>******************************/
public class EcmessengerEntity {

    //Names of properties that were explicitly set; primitives are only written if listed here.
    protected HashSet<String> wasInvoked;
  
    @EntityProperty
    public String getId() {
        return id;
    }

    protected String id;
    protected boolean loaded = false;

    public void setLoaded(){
        loaded = true;
    }

    public EcmessengerEntity(){
        id = null;
    }

    //Return the string representation of this object in XML.
    public String toXML(){
        return toXML(this);
    }

    //Return the string representation of this object in HTTP.
    public String toHTTP(){
        return toHTTP(this);
    }

    //Retrieve entity data from a well-formed XML structure.
    static EcmessengerEntity fromXML(String xml,
                                     EcmessengerEntity entity) throws Exception{
        //Search for the id.
        Class clazz = entity.getClass();
        String className = clazz.getName();

        className = className.substring(className.lastIndexOf('.')+1).toLowerCase();

        try{
            String id = XMLUtil.getString(xml, "/" + className + "/@id");
            if(id != null)
                entity.id = id;
        }
        catch(XPathExpressionException e){
            e.printStackTrace();
        }
        catch(XPathFactoryConfigurationException e){
            e.printStackTrace();
        }

        //Enumerate the properties and set them.
        Method [] ms = clazz.getMethods();
        for(int i = 0; i < ms.length; ++i){
            Method m = ms[i];

            String name = m.getName();
            if(!name.startsWith("set"))
                continue; //On to the next possibility.

            //Method *is* a set-method.  Separate the set off.
            try{
                name = name.substring(3);

                Method gm;

                try{
                    gm=clazz.getMethod("get"+name, (Class []) null);
                }
                catch(Throwable ex){
                    //Try again with (potentially) a concatenated S.
                    gm=clazz.getMethod("get"+name+"s", (Class []) null);
                    name += "s";
                }

                EntityProperty ep = gm.getAnnotation(EntityProperty.class);

                //Ignore non-annotated methods.
                if(ep == null)
                    continue;

                if(ep.xmlName().length() > 0)
                    name = ep.xmlName();
                else
                    name = name.toLowerCase();

                //Retrieve the return type by the getter.
                Class returnType = gm.getReturnType();

                //Attempt to glean data from the associated XPath.
                if (Map.class.isAssignableFrom(returnType))
                {
                  entity.readAttributesFromXML(xml, name);
                }
                else
                {
                  String value=XMLUtil.getString(xml,"/"+className+"/"+name);
                  //Do nothing if the value does not exist.
                  if(value != null){
                    //Create the appropriate object data based upon the return type.
                    if(returnType.isPrimitive()){
                      if(returnType.getName().equals("int"))
                        m.invoke(entity, new Integer(value));
                      else if(returnType.getName().equals("long"))
                        m.invoke(entity, new Long(value));
                      else if(returnType.getName().equals("double"))
                        m.invoke(entity, new Double(value));
                      else if(returnType.getName().equals("boolean"))
                        m.invoke(entity, Boolean.valueOf(value));
                      else if(returnType.getName().equals("float"))
                        m.invoke(entity, new Float(value));
                      else if(returnType.getName().equals("short"))
                        m.invoke(entity, new Short(value));
                      else if(returnType.getName().equals("byte"))
                        m.invoke(entity, new Byte(value));
                    }
                    else
                      //Objects associated on a value-based method.
                      m.invoke(entity, value);
                  }
                }
            }
            catch(NoSuchMethodException e){
                //Setters without a matching getter are skipped.
            }
            catch(SAXParseException sax){
                throw new Exception("XML Parse Error (" + name + "): " +
                                    sax.getMessage());
            }
            catch(XPathException xpe){
                throw new Exception("XML Structure Error (" + name + "): " +
                                    xpe.getMessage());
            }
            catch(Exception e){
                System.out.println("name = " + name);
                e.printStackTrace();
            }
        }

        return entity;
    }

    static String toHTTP(EcmessengerEntity entity){
        Class clazz = entity.getClass();
        String className = clazz.getName();

	className=className.substring(className.lastIndexOf('.')+1).toLowerCase();

        StringBuffer out = new StringBuffer();

        //Enumerate the properties, invoke each, and write values/arguments.
        Method [] ms = clazz.getMethods();
        for(int i = 0; i < ms.length; ++i){
            Method gm = ms[i];

            //Ignore non getter methods.
            String name = gm.getName();
            if(!name.startsWith("get"))
                continue;

            //Ignore non annotated methods.
            try{
                Web wp = gm.getAnnotation(Web.class);
                if(wp == null)
                    continue;

                Object value = gm.invoke(entity, (Object []) null);

                //Do not write NULL values.
                if(value == null)
                    continue;

                name = name.substring(3);

                //Retrieve the return type by the getter.
                Class returnType = gm.getReturnType();

                //Do not write non-loaded primitive types.
                if (returnType.isPrimitive() &&
                    !(  entity.wasInvoked != null
                        &&
                        entity.wasInvoked.contains(name)))
                    continue;

                //Set the web name, then escape.
                if(wp.webName().length() > 0)
                    name = wp.webName();
                else
                    name = name.toLowerCase();

                name = XMLUtil.escape(name);

                if (Map.class.isAssignableFrom(returnType)) {

                  Map vMap=(Map) value;
                  //Only write out map if values are not (completely) empty
                  if (!vMap.isEmpty()) {
                      out.append(entity.writeAttributesToHTTP(vMap,name));
                  }
                  
                } else {
                  out.append(URLEncoder.encode(name, "UTF-8")).append("=").append(
                      URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
               }
            }
            catch(IllegalAccessException e){
                e.printStackTrace();
            }
            catch(InvocationTargetException e){
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
        }

        return out.toString();
    }

    //Implementation of toXML, using reflection and serialization-assist data.
    static String toXML(EcmessengerEntity entity){
        Class clazz = entity.getClass();
        String className = clazz.getName();

	className=className.substring(className.lastIndexOf('.')+1).toLowerCase();

        StringBuffer starter = new StringBuffer("<?xml version=\"1.0\" ?>\n");
        starter.append("<!-- serialized by EcmessengerEntity.class $Revision: 374 $ at ").append(new Date()).append(" --> \n");
        starter.append("<").append(className).append(" xmlns=\"http://webservices.messenger.example/ecm\" ");

        StringBuffer result = new StringBuffer();

        //Enumerate the properties, invoke each, and write values/arguments.
        String idString=null;
        Method [] ms = clazz.getMethods();
        for(int i = 0; i < ms.length; ++i){
            Method m = ms[i];

            //Ignore non getter methods.
            String name = m.getName();
            if(!name.startsWith("get"))
                continue;

            //Ignore non annotated methods.
            try{
                Method gm = clazz.getMethod(name, (Class []) null);

                //The ID is written as an attribute of the root element.
                if(name.equals("getId")){
                    String id = (String) gm.invoke(entity, (Object []) null);

                    if(id != null)
                        idString =  " id=\"" + id + "\"";
                }
                else{
	            EntityProperty ep = gm.getAnnotation(EntityProperty.class);

          	    //Ignore non-annotated methods.
           	    if(ep == null)
                        continue;

             	    //Get the value.
        	    Object value = gm.invoke(entity, (Object []) null);

	            name = name.substring(3);

                    //Do not write NULL values.
                    if(value == null)
                        continue;

          	    //Retrieve the return type by the getter.
         	    Class returnType = gm.getReturnType();

                    //Omit non-loaded primitives.
                    if (returnType.isPrimitive() &&
                        !(  entity.wasInvoked != null
                            &&
                            entity.wasInvoked.contains(name)))
                        continue;

	            //Set the name .
        	    if(ep.xmlName().length() > 0)
                	name = ep.xmlName();
	            else
        	        name = name.toLowerCase();

                    name = XMLUtil.escape(name);

                    if (Map.class.isAssignableFrom(returnType)) {
                      Map vMap=(Map) value;

                      //Only add a collection if it is non-empty.
                      if (!vMap.isEmpty()) {
                          result.append(entity.writeAttributesToXML(vMap,name));
                      }
                      
                    } else {

                      //Else, just use the basic logic.
                      result.append("  <").append(name).append(">");
                      //Escape the value.
                      result.append(XMLUtil.escape(String.valueOf(value)));
                      result.append("</").append(name).append(">\n");
                    }

                }
            }
            catch(NoSuchMethodException e){
            }
            catch(IllegalAccessException e){
                e.printStackTrace();
            }
            catch(InvocationTargetException e){
                e.printStackTrace();
            }
        }

        //Append the result.
        result.append("</").append(className).append(">\n");

        //Append the ID to the starter.
        if(idString != null)
            starter.append(idString);

        starter.append(">\n").append(result);
        return starter.toString();
    }
    
    String writeAttributesToXML(Map attributes, String name)
    {
        return "";
    }
    String writeAttributesToHTTP(Map attributes, String name)
    {
        return "";
    }
    void readAttributesFromXML(String xml,String name) throws Exception 
    {
    }
}
