/*
 * Creates instances of concrete classes by reflection, picking a declared constructor whose
 * parameters accept the given arguments. getBean first rejects null, interface and abstract
 * classes, then reads the Service annotation. For Singleton scope it keeps one instance per class
 * in a shared concurrent map. For any other class it builds a fresh object on every call through
 * newInstance, findConstructor and accepts.
 */
package kd.fi.arapcommon.dev;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;

/**
 * 服务实例工厂：按类创建实例。
 * <p>
 * 类上标注 {@link Service}(scope = {@link Scope#Singleton}) 时只创建一次，后续返回同一实例；
 * 其他类（未标注或原型作用域）每次新建。构造参数按传入的参数选择匹配的公共或非公共构造器。
 */
public class BeanFactory {

    /**
     * Holds one instance per Singleton-scoped class, shared by all threads; entries are never
     * removed.
     */
    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    private BeanFactory() {
    }

    /**
     * 获取类的实例
     *
     * @param clazz 实现类
     * @param args 构造参数，可为空
     * @return 实例
     */
    public static <T> T getBean(Class<T> clazz, Object... args) {
        if (clazz == null) {
            throw new IllegalArgumentException("bean class is null");
        }
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException("bean class is not instantiable: " + clazz.getName());
        }
        Service service = clazz.getAnnotation(Service.class);
        // A class without the annotation takes the prototype path, and so does an annotated class
        // with no scope given, since Service.scope defaults to Prototype.
        if (service != null && service.scope() == Scope.Singleton) {
            Object bean = SINGLETONS.get(clazz);
            if (bean == null) {
                // created outside the map, so a constructor may itself ask for other beans
                Object created = newInstance(clazz, args);
                // If two threads race, both may construct an instance, but putIfAbsent keeps only
                // the first one stored and every caller receives that one; the other object is
                // dropped.
                bean = SINGLETONS.putIfAbsent(clazz, created);
                if (bean == null) {
                    bean = created;
                }
            }
            // Once a singleton exists, later calls return it and their args are ignored.
            return clazz.cast(bean);
        }
        return newInstance(clazz, args);
    }

    private static <T> T newInstance(Class<T> clazz, Object[] args) {
        // An explicit null array is treated as no arguments, so only a no-arg constructor can
        // match.
        Object[] actualArgs = args == null ? new Object[0] : args;
        Constructor<?> constructor = findConstructor(clazz, actualArgs);
        if (constructor == null) {
            throw new IllegalArgumentException("no constructor of " + clazz.getName() + " accepts "
                    + actualArgs.length + " argument(s)");
        }
        try {
            // Makes private and package-private constructors usable as well.
            constructor.setAccessible(true);
            return clazz.cast(constructor.newInstance(actualArgs));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // Runtime exceptions thrown by the constructor are rethrown as they are, so callers
            // see the original type; checked ones are wrapped in IllegalStateException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("create bean " + clazz.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("create bean " + clazz.getName() + " failed", e);
        }
    }

    private static Constructor<?> findConstructor(Class<?> clazz, Object[] args) {
        // Returns the first constructor in getDeclaredConstructors order whose parameter count
        // matches and whose parameters accept every argument. When several fit, the winner depends
        // on that reflection order, which Java does not specify.
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean match = true;
            // The loop stops at the first parameter that does not accept its argument.
            for (int i = 0; i < types.length && match; i++) {
                match = accepts(types[i], args[i]);
            }
            if (match) {
                return constructor;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        // A null argument fits any reference type but no primitive, because null cannot be
        // unboxed.
        if (arg == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            // Primitive parameters are compared through their wrapper, so an Integer fits an int
            // parameter. No widening is applied: an Integer does not fit a long parameter.
            type = wrap(type);
        }
        return type.isInstance(arg);
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        // Any primitive not matched above gets Character here; char is the only primitive left
        // that a constructor parameter can have.
        return Character.class;
    }
}
