package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: DBName
 * @Description: model注解类，作用于数据库类，提供动态的数据库名称
 *
 */
@Inherited
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DBName {
    /**
     * 指定数据库
     */
    String name();

    /**
     * 注解字段说明
     */
    String text() default "数据库名";
}
