/*
 * Maps each settlement-relation value to the fully qualified class name of an ICallOrderConInvoker
 * implementation and creates that class by name on request. The map is filled once in the static
 * initializer and only read afterwards, so callers need no setup before looking up an invoker.
 * Several relations share one implementation class. A relation with no entry yields null rather
 * than an exception.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class CallOrderConServiceFactory {

	/**
	 * Keyed by SettleRelationEnum values. It holds class names rather than instances, and
	 * TypesContainer.createInstance is called on every lookup.
	 */
	private static Map<String, String> serviceMap = new HashMap<>(32);

	static {
		serviceMap.put(SettleRelationEnum.APSELF.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApSelfCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.ARSELF.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArSelfCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.APARSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApArCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.APPAYSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApPayCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.RECSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArRecCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.ARAPSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArApCallOrderConServiceImpl");
		// PAYTRANS and APLIQUIDATIONSETTLE share ApDirectCallOrderConServiceImpl. ARTRANSFER,
		// ARLIQUIDATIONSETTLE and BADDEBTLOSS share ArDirectCallOrderConServiceImpl. RECPAYSETTLE
		// and RECCLEARINGSETTLE share RecDirectCallOrderConServiceImpl.
		serviceMap.put(SettleRelationEnum.PAYTRANS.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.APRECSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApRecCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.APLIQUIDATIONSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ApDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.ARTRANSFER.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.ARPAYSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArPayCallOrderConServiceImpl");
		// 坏账损失核销后，回写采销
		serviceMap.put(SettleRelationEnum.BADDEBTLOSS.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.ArDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.PAYRECSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.PayRecCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.PAYSELF.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.PayDirectCallOrderConServiceImpl");

		serviceMap.put(SettleRelationEnum.RECPAYSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.RecDirectCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.RECSELF.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.RecSelfCallOrderConServiceImpl");
		serviceMap.put(SettleRelationEnum.RECCLEARINGSETTLE.getValue(), "kd.fi.arapcommon.service.settle.callscmc.impl.RecDirectCallOrderConServiceImpl");

	}

	/**
	 * Returns null for a null or unmapped serviceName, so callers must check the result before
	 * calling initParam or invoke on it.
	 */
	public static ICallOrderConInvoker getCallOrderConService(String serviceName) {
		String className = serviceMap.get(serviceName);
		return className == null ? null : (ICallOrderConInvoker) TypesContainer.createInstance(className);
	}

}
