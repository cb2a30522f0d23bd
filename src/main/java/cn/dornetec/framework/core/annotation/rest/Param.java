package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: Param
 * @Description: 标示服务参数注解
 * 
 */
@Inherited
@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Param {
    /**
     * 参数Id，请求参数中使用
     */
    String id();
    
    /**
     * 参数Name，swagger文档显示使用
     */
    String name();
    
    /**
     * swagger文档显示使用，默认value类型
     */
    String type() default "string";

    /**
     * 校验验格式，beanId
     */
    String validateBeanId() default ""; 
    
    /**
     * 校验验格式，beanArgs
     */
    String validateBeanArgs() default "";

    /**
     * 备注信息
     */
    String tip() default "";

    /**
     * 必填项，默认是false
     */
    boolean required() default false;
    
    /**
     * 当出现错误时是否中断请求
     * 
     */
    boolean isBreak() default true;
    
    /**
     * swagger文档显示使用
     */
    int enCode() default 0;
    
    /**
     * swagger文档显示使用
     */
    int order() default 0;
    
    /**
     * swagger文档显示使用
     */
    String sampleValue() default "";
    
    /**
     * swagger文档显示使用
     */
    String defaultValue() default "";

    /**
     * 参数的位置，默认是query参数，其它为header
     */
    String in() default "query";
    
    /**
     * 错误的代码
     */
    String errorCode() default "";
    
    /**
     * 字符串的最大长度
     */
    int maxLength() default 0;
    /**
     * 字符串的最小长度
     */
    int minLength() default 0;
    
    /**
     * swagger文档显示使用
     */
    String remark() default "";
    
    /**
     * swagger文档隐藏输入时使用
     */
    boolean hidden() default false;
    
    
}
