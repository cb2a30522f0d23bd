package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: KeyId
 * @Description: model注解类，作用于字段，Restcloud方便的实现一些逻辑
 *
 */
@Inherited
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface KeyId {
    /**
     * 它指定的字段作为key ，默认是id对应
     */
    String value() default "id";
}
