/*
 * Attaches permission ids to a method or class as one string. Unlike RestModelId or RestViewId,
 * value has no default and must always be supplied.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册API请求的方法与使用或角色关联的权限Ids,不存在或未指定值默认为都有权限，一组String id
 * @ClassName: RestPermissions
 */
@Inherited
@Target(value = {ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RestPermissions { 
    String value();
}
