/*
 * Picks the scheme import implementation for a bill entity key and creates it by reflection,
 * passing entityKey, orgPk and init to its (String, Long, DynamicObject) constructor. Six entity
 * keys are supported, and an unknown key or any failure while creating the instance ends in a
 * KDBizException.
 */
package kd.fi.arapcommon.init;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GlImportFactory {

    private final static Log logger = LogFactory.getLog(GlImportFactory.class);

    /**
     * Filled only by the static block below, one class name for each of the six bill entity keys.
     */
    private static Map<String, String> serviceMap = new HashMap<>(6);

    static {
        serviceMap.put("ap_busbill", "kd.fi.arapcommon.init.impl.BusApBillSchemeImpl");
        serviceMap.put("ap_finapbill", "kd.fi.arapcommon.init.impl.FinApBillSchemeImpl");
        serviceMap.put("ap_paidbill", "kd.fi.arapcommon.init.impl.PaidBillSchemeImpl");
        serviceMap.put("ar_busbill", "kd.fi.arapcommon.init.impl.BusArBillSchemeImpl");
        serviceMap.put("ar_finarbill", "kd.fi.arapcommon.init.impl.FinArBillSchemeImpl");
        serviceMap.put("ar_receivedbill", "kd.fi.arapcommon.init.impl.ReceivedBillSchemeImpl");
    }

    public static ISchemeImport getService(String entityKey, Long orgPk, DynamicObject init){
        ISchemeImport iScheme = null;
        String className = serviceMap.get(entityKey);
        // An unmapped key fails here, before any reflection is tried.
        if (className==null){
            throw new KDBizException(ResManager.loadKDString("%s对应的实现类未找到。", "GlImportFactory_0", "fi-arapcommon", entityKey));
        }
        try {
            Class<?> forName = Class.forName(className);
            Constructor<?> constructor = forName.getConstructor(String.class, Long.class, DynamicObject.class);
            iScheme = (ISchemeImport)constructor.newInstance(entityKey, orgPk, init);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            logger.error("---glimport.newInstance---", e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到。", "GlImportFactory_0", "fi-arapcommon", entityKey)));
        } catch (Exception e){
            logger.error("---glimport.convert---", e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("导入方案转换异常：%s", "GlImportFactory_1", "fi-arapcommon", e.getMessage())));
        }
        return iScheme;
    }
}
