package kd.fi.arapcommon.dev.beanfactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记由 {@link kd.fi.arapcommon.dev.BeanFactory} 管理的服务类，并声明其作用域
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    /**
     * 作用域，默认每次获取新建实例
     */
    Scope scope() default Scope.Prototype;
}
