/*
 * Method-level runtime flag. A bare @RestAsync yields true, while @RestAsync(false) explicitly
 * turns asynchronous execution off for that method.
 */
package cn.dornetec.framework.core.annotation.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface RestAsync {
    /**
     * 是否以异步多线程的模式执行，默认值为true
     * @return
     */
    boolean value() default true;
    
    
}
