package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**  
* @ClassName: IocBeanId
* @Description: 注解类，作用于字段，用来映射根据beanId注入获取指定类
*
*/
@Inherited
@Target(value = ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IocBeanId {
    /**
     * 所依赖的beanId
     */
    String beanId() default "";
    
    
    /**
     * 所依赖的类
     */
    Class<?> clazz() default IocBeanId.class;
    
    /**
     * 注解字段说明
     */
    String text() default "所依赖的BeanId";
}
