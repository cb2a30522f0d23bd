/*
 * Registers a REST endpoint's metadata on a method or a class: id, name, URL, HTTP method, media
 * types, tags, version and free-form props. Every element has a default, so a bare @RestConfig is
 * valid. method defaults to GET, produces to JSON in UTF-8, consumes to any type, and version to
 * 1.0.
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
public @interface RestConfig {

    /**
     * 注册API请求的appId,如果未指定appId，则默认情况下必须为匿名接口
     */
    String appId() default "";
    
    /**
     * 注册API请求的名称,如若未指定名称，则使用方法名称
     */
    String configName() default "未指定名称";
    
    /**
     * 注册API请求的id,如果未指定id，则默认情况下使用URL依次替换‘/’='.' 可以通过此方式进行配置
     */
    String configId() default "";
    
    
    /**
     * 注册API请求的地址
     */
    String url() default "";
    
    /**
     * 注册API请求的方法类型,默认GET提交
     */
    String method() default "GET";
    
    /**
     * 注册API请求响应的数据结果格式
     */
    String produces() default "application/json;charset=UTF-8";
    
    /**
     * 注册API请求的提交的数据文档
     */
    String consumes() default "*/*";
    
    /**
     * 注册API请求的标签
     */
    String tags() default "";
    
    /**
     * 注册API请求的是否停用
     */
    boolean deprecated() default false;
    
    
    /**
     * 备注信息
     */
    String remark() default "";
    
    /**
     * 当前注册服务的版本
     */
    String version() default "1.0";
    
    
    /**
     * 动态属性参数
     */
    String props() default "";
}
