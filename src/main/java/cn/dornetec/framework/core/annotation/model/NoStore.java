package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: NoStore
 * @Description: 作用于字段，从model对象转换成Document对象时，不会随数据实体对象存储到磁盘上
 *
 */
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoStore {
    /**
     * 注解字段说明
     */
    String text() default "转换为Document时不会被转换并存盘";
}
