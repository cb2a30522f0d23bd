/*
 * Class-level descriptive metadata for a bean in which every element is optional: the text
 * elements default to empty and version defaults to 1.0.
 */
package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and inherited by subclasses of the annotated class.
 */
@Inherited
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BeanInfo {
    
    String title() default "";
    
    String description() default "";
    
    String termsOfService() default "";
    
    String contact() default "";
    
    String license() default "";
    
    String version() default "1.0";
    
}
