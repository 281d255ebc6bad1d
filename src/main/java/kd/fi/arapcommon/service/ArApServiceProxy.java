/*
 * Wraps a service object in a cglib subclass proxy that logs calls to methods carrying
 * ServiceInvokeLog under the given service name. createObj builds the proxy with this interceptor
 * as its callback. intercept runs the superclass method on the proxy itself and records either the
 * result or the thrown error before passing it on.
 */
package kd.fi.arapcommon.service;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ArApServiceProxy implements MethodInterceptor {

    private static Log logger = LogFactory.getLog(ArApServiceProxy.class);

    /*
     *将代理目标对象传递给代理类
     */
    private Object target;
    private String serviceName;

    public ArApServiceProxy(Object target, String serviceName){
        this.target = target;
        this.serviceName = serviceName;
    }

    /*
     *将被代理对象生成动态代理对象
     */
    public Object createObj(){
        // cglib subclasses the target's class, so that class must be non-final, and create()
        // without arguments needs a no-argument constructor.
        Enhancer hancer = new Enhancer();
        hancer.setSuperclass(target.getClass());
        hancer.setCallback(this);
        hancer.setClassLoader(target.getClass().getClassLoader());

        return hancer.create();
    }

    @Override
    public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy)
        throws Throwable {

        Object result = null;

        ServiceInvokeLog annotation = method.getAnnotation(ServiceInvokeLog.class);

        try {
             result = methodProxy.invokeSuper(o, objects);
        }catch (Throwable e){
            //捕获异常
            if(annotation != null){
                LogUtil.addInvokeErrorLog(serviceName, objects, e, true);
            }
            // The error is rethrown unchanged, so logging never swallows a failure.
            throw e;
        }

        if(annotation != null){
            LogUtil.addInvokeLog(serviceName, objects, result, true);
        }

        return result;
    }
}
