/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.standin.MetadataFiles;

/**
 * Calls a service of another cloud/application by name. The services this process offers are
 * registered with {@link #register} (by the runner, tests or other stand-in parts) or bound in a
 * metadata file of kind "service" (see {@link #bound}): the public
 * method of the given name whose parameters take the arguments is invoked. Calling a service that
 * is not registered fails as a call to an absent micro-service does.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    /** Offers the object's public methods as the service of the cloud and application. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static void unregister(String cloudId, String appId, String serviceName) {
        SERVICES.remove(key(cloudId, appId, serviceName));
    }

    /** Whether the service is offered here. */
    public static boolean isRegistered(String cloudId, String appId, String serviceName) {
        return SERVICES.containsKey(key(cloudId, appId, serviceName));
    }

    /** Invokes the method of the service with the arguments; what it returns. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.computeIfAbsent(key(cloudId, appId, serviceName),
                k -> bound(cloudId + "." + appId + "." + serviceName));
        if (service == null) {
            throw new KDBizException(new ErrorCode("service.notfound", "服务不存在：%s"),
                    key(cloudId, appId, serviceName) + "." + methodName);
        }
        Object[] args = params == null ? new Object[0] : params;
        Method method = find(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDBizException(new ErrorCode("service.methodnotfound", "服务方法不存在：%s"),
                    key(cloudId, appId, serviceName) + "." + methodName + "/" + args.length);
        }
        try {
            method.setAccessible(true);
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("service.error", "%s"), String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("service.error", "%s"), String.valueOf(e));
        }
    }

    /**
     * A new instance of the class that metadata/&lt;cloudId&gt;.&lt;appId&gt;.&lt;serviceName&gt;.json
     * ({"kind": "service", "class": ...}) binds, as the host offers another application's service;
     * null when none does.
     */
    private static Object bound(String metaKey) {
        JSONObject meta = MetadataFiles.get(metaKey);
        if (meta == null || !"service".equals(meta.getString("kind")) || meta.getString("class") == null) {
            return null;
        }
        try {
            return Class.forName(meta.getString("class")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("service.error", "%s"), String.valueOf(e));
        }
    }

    /** The public method of the name whose parameters accept the arguments. */
    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] ps = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < ps.length && fits; i++) {
                fits = args[i] == null ? !ps[i].isPrimitive() : box(ps[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
