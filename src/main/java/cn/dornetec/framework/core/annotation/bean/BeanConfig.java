/*
 * Declares class-level registration metadata for a bean. appId, beanName and beanId have no
 * defaults, so the compiler requires them on every use, while the type, loading and mode flags
 * fall back to the defaults shown.
 */
package cn.dornetec.framework.core.annotation.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BeanConfig {
    /**
     * 服务所属应用appId
     * @return
     */
    String appId();
    
    /**
     * 服务的名称
     * @return
     */
    String beanName();
    
    /**
     * 服务的Id
     * @return
     */
    String beanId();

    /**
     * 映射beanType ，默认值Controller
     * @return
     */
    String beanType() default BeanType.CONTROLLER;
    
    /**
     * 备注信息
     * @return
     */
    String remark() default "";
    
    /**
     * 是否延迟加载，默认为非延迟加载
     * @return
     */
    boolean lazyInit() default false;
    
    /**
     * 是否自动装载
     * @return
     */
    boolean autowired() default true;
    
    /**
     * 是否单例模式
     * @return
     */
    boolean singleton() default true;
    
    
    /**
     * 热加载模式
     * @return
     */
    boolean hotMode() default true;
    
    /**
     * 在线编码动态执行
     * @return
     */
    boolean code() default false;
    
    String categoryId() default "";
}
