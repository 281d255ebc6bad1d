/*
 * Wraps a settle service in a CGLIB subclass proxy that counts settle records. createObj stores
 * the log entry row and builds the proxy. intercept runs every proxied method through its
 * superclass implementation, and after each doSettle call that returns a List it adds the list
 * size to the entry's settlerecordcount. All proxies created by one instance share its entryLog,
 * so calling createObj again redirects their counting to the new row.
 */
package kd.fi.arapcommon.service;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * 方案结算服务代理：代理结算模板，每次结算（doSettle）生成的结算记录数累加到结算日志明细行的 settlerecordcount
 */
public class SettleServiceProxy implements MethodInterceptor {

    private static final Log logger = LogFactory.getLog(SettleServiceProxy.class);

    private static final String DO_SETTLE = "doSettle";

    /*
     *结算日志明细行
     */
    private DynamicObject entryLog;

    /*
     *将被代理对象生成动态代理对象
     */
    public Object createObj(Object target, DynamicObject entryLog) {
        this.entryLog = entryLog;
        Enhancer hancer = new Enhancer();
        // The proxy subclasses the target's class; target only supplies the class and class loader,
        // and the proxy itself does the settling.
        hancer.setSuperclass(target.getClass());
        hancer.setCallback(this);
        hancer.setClassLoader(target.getClass().getClassLoader());
        // Enhancer.create uses the superclass's no-argument constructor, so the target's class
        // must provide one.
        return hancer.create();
    }

    @Override
    public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        Object result = methodProxy.invokeSuper(o, objects);
        // Only the method name is checked, so any overload named doSettle is counted; a non-List
        // result or a null entry row skips counting.
        if (DO_SETTLE.equals(method.getName()) && result instanceof List && entryLog != null) {
            int count = ((List<?>) result).size();
            // Running total: for example, a stored count of 5 plus a doSettle returning 3 records
            // gives 8.
            entryLog.set("settlerecordcount", entryLog.getInt("settlerecordcount") + count);
            logger.info("SettleServiceProxy settle record count: " + count);
        }
        return result;
    }
}
