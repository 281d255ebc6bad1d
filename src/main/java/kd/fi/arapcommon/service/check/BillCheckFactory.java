/*
 * Creates a bill check by reflection from a class name, passing the entity key and data model to
 * its constructor.
 */
package kd.fi.arapcommon.service.check;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据校验工厂
 */
public class BillCheckFactory {

	private static final Log logger = LogFactory.getLog(BillCheckFactory.class);
	
	public static IBillCheck getService(String plugin, String entityKey, IDataModel model){
		IBillCheck iCheck = null;
		try {
			// The plugin class must have a public constructor taking (String, IDataModel), because
			// getConstructor finds only public ones. A missing class or constructor becomes a "not
			// found" business error. Any other failure is logged and rethrown as a system error,
			// including a constructor that throws or a class that does not implement IBillCheck.
			Class<?> forName = Class.forName(plugin);
			Constructor<?> constructor = forName.getConstructor(String.class, IDataModel.class);
			iCheck = (IBillCheck) constructor.newInstance(entityKey, model);
			return iCheck;
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到。", "GlImportFactory_0", "fi-arapcommon", new Object[]{plugin})));
		} catch(Exception e){
			logger.error("---billcheck.newInstance---", e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
    }
}
