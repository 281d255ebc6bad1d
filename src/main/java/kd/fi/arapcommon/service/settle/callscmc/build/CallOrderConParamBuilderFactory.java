/*
 * Chooses an ICallOrderConParamBuilder implementation by entity name and creates it from its class
 * name. Only four entity names are mapped, and the map is filled once in the static block.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class CallOrderConParamBuilderFactory {

    private static Map<String, String> serviceMap = new HashMap<>(8);

    static {
        serviceMap.put("ap_finapbill", "kd.fi.arapcommon.service.settle.callscmc.build.FinApCallOrderConParamImpl");
        serviceMap.put("ar_finarbill", "kd.fi.arapcommon.service.settle.callscmc.build.FinArCallOrderConParamImpl");
        serviceMap.put("cas_paybill", "kd.fi.arapcommon.service.settle.callscmc.build.CasPayCallOrderConParamImpl");
        serviceMap.put("cas_recbill", "kd.fi.arapcommon.service.settle.callscmc.build.CasRecCallOrderConParamImpl");
    }

    public static ICallOrderConParamBuilder getBuildCallOrderConParamService(String entityName) {
        String className = serviceMap.get(entityName);
        // Unlike CallOrderConServiceFactory, an unknown entity name here throws a RuntimeException
        // with a localized message that includes the name, instead of returning null.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-arapcommon"), entityName));
        }
        return (ICallOrderConParamBuilder) TypesContainer.createInstance(className);
    }

}
