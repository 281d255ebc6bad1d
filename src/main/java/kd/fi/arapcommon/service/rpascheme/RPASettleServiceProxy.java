/*
 * Wraps a settlement object in a cglib subclass proxy that runs every method normally. After
 * doSettle returns a list, the proxy stamps each SettleRecordVO in it with the progress log's id.
 * The log is held on this interceptor, so every proxy created from one instance shares it.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.SettleRecordVO;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * RPA智能结算服务代理：代理结算模板，把每次结算（doSettle）生成的结算记录关联到结算进度日志（settlelogentryid）
 */
public class RPASettleServiceProxy implements MethodInterceptor {

    private static final String DO_SETTLE = "doSettle";

    /*
     *结算进度日志
     */
    private DynamicObject settleLog;

    /*
     *将被代理对象生成动态代理对象
     */
    public Object getInstance(Object target, DynamicObject settleLog) {
        // Replaces the stored log, and proxies made earlier by this instance also see the new one
        // because they all use this as their callback.
        this.settleLog = settleLog;
        Enhancer hancer = new Enhancer();
        // The proxy subclasses the target's class; target only supplies the class and class loader,
        // and the proxy itself does the settling.
        hancer.setSuperclass(target.getClass());
        hancer.setCallback(this);
        hancer.setClassLoader(target.getClass().getClassLoader());
        return hancer.create();
    }

    @Override
    public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        // The real method runs first, and tagging happens only afterwards and only on a List
        // result, so exceptions pass through untouched and elements that are not SettleRecordVO
        // are skipped.
        Object result = methodProxy.invokeSuper(o, objects);
        if (DO_SETTLE.equals(method.getName()) && result instanceof List && settleLog != null) {
            Long logId = settleLog.getLong("id");
            for (Object record : (List<?>) result) {
                if (record instanceof SettleRecordVO) {
                    ((SettleRecordVO) record).setSettleLogEntryId(logId);
                }
            }
        }
        return result;
    }
}
