/*
 * Maps each settlement type key to the fully qualified class name of a manual settlement service,
 * and returns an instance of that class on request. The map is filled once in the static
 * initializer. getManualService looks up the key and, when no entry exists, throws a
 * RuntimeException with a localized message naming the key. Otherwise it builds the instance
 * through TypesContainer and casts it to IManualSettleService.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.IManualSettleService;

public class SettleConsoleSettleFactory {
    /**
     * Filled only in the static block and never changed afterwards; keys are settlement types and
     * values are class names.
     */
    private static Map<String, String> manualServiceMap;

    // 结算类型 -> 手工结算服务实现类
    static {
        manualServiceMap = new HashMap<>();
        manualServiceMap.put("appaysettle", "kd.fi.ap.mservice.ApPayManualSettleService");
        manualServiceMap.put("aparsettle", "kd.fi.ap.mservice.ApArManualSettleService");
        manualServiceMap.put("payrecsettle", "kd.fi.ap.mservice.PayRecManualSettleService");
        manualServiceMap.put("aprecsettle", "kd.fi.ap.mservice.ApRecManualSettleService");
        manualServiceMap.put("apself", "kd.fi.ap.mservice.ApSelfManualSettleService");
        manualServiceMap.put("payself", "kd.fi.ap.mservice.PaySelfManualSettleService");
        manualServiceMap.put("recsettle", "kd.fi.ar.mservice.ArRecManualSettleService");
        manualServiceMap.put("arapsettle", "kd.fi.ar.mservice.ArApManualSettleService");
        manualServiceMap.put("recpaysettle", "kd.fi.ar.mservice.RecPayManualSettleService");
        manualServiceMap.put("baddebtrecovery", "kd.fi.ar.mservice.BaddebtRecoveryManualSettleService");
        manualServiceMap.put("arpaysettle", "kd.fi.ar.mservice.ArPayManualSettleService");
        manualServiceMap.put("arself", "kd.fi.ar.mservice.ArSelfManualSettleService");
        manualServiceMap.put("recself", "kd.fi.ar.mservice.RecSelfManualSettleService");
    }

    public static IManualSettleService getManualService(String serviceName) {
        // Unknown or null keys both give a null class name here and so reach the exception below.
        String className = manualServiceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(
                String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleConsoleSettleFactory_0", "fi-arapcommon", new Object[0]), serviceName));
        }
        // The class is found by name at run time, so a mapped class that is absent from the
        // classpath fails here instead of at compile time.
        return (IManualSettleService) TypesContainer.createInstance(className);
    }
}
