package kd.fi.arapcommon.dev.beanfactory;

/**
 * 服务实例的作用域
 */
public enum Scope {

    /**
     * 单例：同一个类只创建一个实例，后续获取都返回它
     */
    Singleton,

    /**
     * 原型：每次获取都新建实例
     */
    Prototype
}
