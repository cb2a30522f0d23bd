package cn.dornetec.framework.core.annotation.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @ClassName: DBConn
 * @Description: model注解类，（多数据源），作用于数据库类的绑定连接
 *
 */
@Inherited
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DBConn {
    /**
     * 指定数据库
     */
    String value();

    /**
     * 注解字段说明
     */
    String text() default "数据库名";
}
