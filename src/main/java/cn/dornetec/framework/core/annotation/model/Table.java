package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: Table
 * @Description: 作用于数据库类，实现关系型数据库的注解框架
 *
 */
@Inherited
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Table {
    /**
     * 指定数据库表名
     */
    String name();

    /**
     * 注解字段说明
     */
    String text() default "映射数据库表名";
}
