/*
 * Attaches category ids to a method or class as a single string value, which defaults to empty;
 * the value is retained for reading through reflection at runtime.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册API请求的分类Ids,不存在或未指定值默认为未分类，目录和类目配置所属的组，一组String id
 */
@Inherited
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestCategoryIds { 
     String value() default "";
}
