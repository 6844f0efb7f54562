package com.gartavex.webservices;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation marker for informing the platform at run-time which entity
 * properties (getter methods) can be automatically populated and written into
 * a web services request against the platform.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface EntityProperty {
    /**
     * If an XML element name is different from the name suggested by 
     * producing the getter method name of the annotated property, this
     * indicates what that alternative name should be.
     * 
     * @return The alternative XML name, if any.
     */
    public String xmlName() default "";
}
