/*
 * Describes one response of a method: code and message are required, the body shape defaults to
 * STRING, and the model, bean or class references are optional.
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
public @interface RestResponse {

    String code();

    String message();

    String description() default "";

    String type() default BodyDataType.STRING;

    String modelId() default "";

    String beanId() default "";
    
    /**
     * As in RestRequestBody, cls defaults to this annotation's own class because a null default is
     * not allowed.
     */
    Class<?> cls() default RestResponse.class;
}
