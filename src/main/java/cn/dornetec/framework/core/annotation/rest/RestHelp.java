/*
 * Attaches help text to a method. value is required, and type names the kind of help as a string
 * that defaults to METHOD.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestHelp {
    /**
     * 帮助说明内容
     */
    String value();
    
    
    /**
     * 帮助类型，默认METHOD
     */
    String type() default "METHOD";
}
