/*
 * Runs async transaction records by reflection. parseAsyncTx copies a stored record into an
 * AsyncTx, and execute loads the named class and calls its execute(String) with the params. The
 * caller then records the outcome with handleSuccess or handleException. Each of those raises the
 * execute count by one and saves the record. Both handlers save the txObj that parseAsyncTx
 * stored, so they need an AsyncTx produced by parsing.
 */
package kd.fi.arapcommon.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 异步事务服务：解析异步事务记录，调用其执行类，并记录执行结果
 */
@Deprecated
public class AsyncTxService {

    private static final Log logger = LogFactory.getLog(AsyncTxService.class);

    /** 执行成功 */
    public static final String STATE_SUCCESS = "success";
    /** 执行失败 */
    public static final String STATE_ERROR = "err";

    /**
     * Error text longer than this is cut to its first 255 characters before it is saved.
     */
    private static final int ERROR_INFO_LENGTH = 255;

    /**
     * 解析异步事务记录；参数优先取大文本字段 params_tag
     */
    public AsyncTx parseAsyncTx(DynamicObject txObj) {
        AsyncTx asyncTx = new AsyncTx();
        asyncTx.setTxObj(txObj);
        asyncTx.setId(txObj.getPkValue());
        asyncTx.setGroup(txObj.getString("group"));
        asyncTx.setAction(txObj.getString("action"));
        asyncTx.setTask(txObj.getString("task"));
        asyncTx.setXid(txObj.getString("xid"));
        asyncTx.setExecuteClass(txObj.getString("executeclass"));
        // The large text field params_tag takes priority. Only when StringUtils.isEmpty reports it
        // empty does the params field supply the value.
        String params = txObj.getString("params_tag");
        asyncTx.setParams(StringUtils.isEmpty(params) ? txObj.getString("params") : params);
        asyncTx.setCreateTime(txObj.getDate("createtime"));
        asyncTx.setExecuteTimes(txObj.getInt("executetimes"));
        asyncTx.setState(txObj.getString("state"));
        return asyncTx;
    }

    /**
     * 执行异步事务：创建执行类实例并调用其 execute(String params)，失败时抛出异常
     */
    public void execute(AsyncTx asyncTx) {
        String executeClass = asyncTx.getExecuteClass();
        // A missing class name fails at once with the record id in the message, before anything is
        // logged or loaded.
        if (StringUtils.isEmpty(executeClass)) {
            throw new KDBizException("async tx " + asyncTx.getId() + " has no execute class");
        }
        logger.info("AsyncTxService.execute: " + asyncTx);
        try {
            // Trimmed so that surrounding spaces in the stored name do not make Class.forName
            // fail.
            Class<?> clazz = Class.forName(executeClass.trim());
            Method method = clazz.getMethod("execute", String.class);
            // A static execute needs no instance. Otherwise an accessible no-arg constructor is
            // required, and a missing or inaccessible one ends up in the
            // ReflectiveOperationException branch.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
            method.invoke(target, asyncTx.getParams());
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the execute method's own failure.
            // Runtime exceptions pass through unchanged, while checked exceptions and errors
            // become a KDBizException carrying their text.
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("async tx " + asyncTx.getId() + " execute class error: " + e);
        }
    }

    /**
     * 记录执行成功
     */
    public void handleSuccess(AsyncTx asyncTx) {
        // The counter is raised on the AsyncTx first and then copied to txObj, so both agree after
        // the save. errorinfo is cleared to drop text left by an earlier failure.
        asyncTx.setExecuteTimes(asyncTx.getExecuteTimes() + 1);
        asyncTx.setState(STATE_SUCCESS);
        DynamicObject txObj = asyncTx.getTxObj();
        txObj.set("executetimes", asyncTx.getExecuteTimes());
        txObj.set("state", STATE_SUCCESS);
        txObj.set("errorinfo", "");
        SaveServiceHelper.save(new DynamicObject[]{txObj});
    }

    /**
     * 记录执行失败及失败原因
     */
    public void handleException(AsyncTx asyncTx, Exception exc) {
        logger.error("AsyncTxService.execute failed: " + asyncTx, exc);
        asyncTx.setExecuteTimes(asyncTx.getExecuteTimes() + 1);
        asyncTx.setState(STATE_ERROR);
        // String.valueOf turns a null message into "null", so the length check and substring below
        // always have a string to work on.
        String message = String.valueOf(exc.getMessage());
        DynamicObject txObj = asyncTx.getTxObj();
        txObj.set("executetimes", asyncTx.getExecuteTimes());
        txObj.set("state", STATE_ERROR);
        // For example, a 300-character message is saved as its first 255 characters, and a message
        // of 255 characters or fewer is saved whole.
        txObj.set("errorinfo", message.length() > ERROR_INFO_LENGTH ? message.substring(0, ERROR_INFO_LENGTH) : message);
        SaveServiceHelper.save(new DynamicObject[]{txObj});
    }
}
