/*
 * Maps a bill entity key to a builder class name and creates an IBuildBill by reflection, passing
 * the key to the class's public String constructor. Unknown keys and reflection failures both
 * surface as KDBizException with a localized message.
 */
package kd.fi.arapcommon.toolkit;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class BuildBillFactory {	
	
	/**
	 * Two payable and two receivable keys share the same two implementation classes; the entity
	 * key handed to the constructor lets one class serve both sides.
	 */
	private static Map<String,String> serviceMap = new HashMap<String,String>(6);
	
	static {
		serviceMap.put("ap_busbill", "kd.fi.arapcommon.toolkit.impl.BusBillBuilderImpl");
		serviceMap.put("ap_finapbill", "kd.fi.arapcommon.toolkit.impl.FinBillBuilderImpl");
		serviceMap.put("ar_busbill", "kd.fi.arapcommon.toolkit.impl.BusBillBuilderImpl");
		serviceMap.put("ar_finarbill", "kd.fi.arapcommon.toolkit.impl.FinBillBuilderImpl");
	}
	
	public static IBuildBill getService(String entityKey){
		IBuildBill iBuilder = null;
		String className = serviceMap.get(entityKey);
		// Any key other than the four registered ones, including null, stops here before
		// reflection is attempted.
		if(className == null) {
			throw new KDBizException(ResManager.loadKDString("%s对应的实现类未找到", "BuildBillFactory_0",
                    "fi-arapcommon", new Object[]{entityKey}));
		}
		
		try {
			Class<?> clazz = Class.forName(className);
		    Constructor<?> constructor = clazz.getConstructor(String.class);
		    iBuilder = (IBuildBill) constructor.newInstance(entityKey);
		    return iBuilder;
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到", "BuildBillFactory_0", "fi-arapcommon", new Object[] {entityKey})));
		}catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("单据转换异常：%s", "BuildBillFactory_1", "fi-arapcommon", new Object[] {e.getMessage()})));
		}
	}
}
