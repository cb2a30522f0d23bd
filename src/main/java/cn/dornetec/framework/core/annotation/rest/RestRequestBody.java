/*
 * Describes the request body of a method or class: a BodyDataType shape that defaults to JSON, a
 * required flag, and optional model, bean or class references.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestRequestBody {
    String description() default "";
    
    boolean required() default false;

    String type() default BodyDataType.JSON;

    String modelId() default "";

    String beanId() default "";

    // Annotation elements cannot default to null, so this annotation's own class is the default
    // value here.
    Class<?> cls() default RestRequestBody.class;
}
