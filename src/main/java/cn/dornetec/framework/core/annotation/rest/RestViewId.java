/*
 * Attaches a view id string to a method or class, empty by default, and is retained at runtime so
 * reflective code can read it; with @Inherited, the class-level form also applies to subclasses.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @ClassName: RestViewId
 * @Description: 注册API请求的RestViewId,主要使用在APi方法返回为页面或其它非JSON数据上下文的情况下
 *
 */
@Inherited
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestViewId { 
   String value() default "";
}
