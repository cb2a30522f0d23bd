package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**  
* @ClassName: NotAutowired
* @Description: 注解类，作用于字段，不需要自动IOC注入
*
*/
@Inherited
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NotAutowired {
    /**
     * 注解字段说明
     */
    String value() default "所依赖的BeanId";
}
