/*
 * Carries an authentication mode as a string code on a method or a whole class; it defaults to "1"
 * when the annotation is present without a value.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册API请求的app认证方式,1为简单验证，2为动态验证，3为校验appKey，4为禁用
 */
@Inherited
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestAuthType { 
    String value() default "1";
}
