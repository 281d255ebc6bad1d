/*
 * Runs a subclass-supplied batch update during a platform upgrade and reports the outcome as an
 * UpgradeResult. The update runs either before or after the upgrade SQL, inside one transaction.
 * The subclass only supplies the parameters. Their isExecuteAfterSql flag picks which of the two
 * hooks runs the update, so it runs at most once per upgrade pass.
 */
package kd.fi.arapcommon.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 应收应付升级插件公共抽象类
 *
 */
public abstract class AbstractUpgradePlugin implements IUpgradeService {

	/**
	 * 执行SQL之后执行
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String fromVersion, String toVersion, String dbRouteKey,
			String sqlFilePath) {
		BatchUpdateParam pluginParamVO = getPluginParamVO();
		// When the parameter object is empty, both hooks skip the batch and return null.
		if (!ObjectUtils.isEmpty(pluginParamVO) && pluginParamVO.isExecuteAfterSql()) {
			return execute();
		}
		return null;
	}

	/**
	 * 执行SQL之前执行
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String fromVersion, String toVersion, String dbRouteKey,
			String sqlFilePath) {
		BatchUpdateParam pluginParamVO = getPluginParamVO();
		if (!ObjectUtils.isEmpty(pluginParamVO) && !pluginParamVO.isExecuteAfterSql()) {
			return execute();
		}
		return null;
	}

	/**
	 * 执行
	 */
	private UpgradeResult execute() {
		Map<String, Object> upgradeResultMap = new HashMap<>(4);
		boolean success = true;
		String info = "ArApBaseUpgradePlugin Upgrade SUCCESS!";
		// getPluginParamVO is called again here, so it must return the same parameters the hook
		// tested. A bizObj starting with "ap" selects the payable check, and any other prefix
		// selects the receivable check.
		BatchUpdateParam paramVO = getPluginParamVO();
		boolean initFlag = paramVO.getBizObj().startsWith("ap") ? ArApHelper.queryApIsNotInit() : ArApHelper.queryArIsNotInit();
		// The batch runs only when that check returns false; otherwise success is reported with
		// the default message.
		if (!initFlag) {
			TXHandle tx = TX.required("beginUpgradeTask");
			try {
				paramVO.setUpgradePlugin(true);
				UpgradeConfigHelper.batchExecute(paramVO);
			} catch (Exception e) {
				// A failure rolls back the whole batch, and the stack trace replaces the message
				// and the result is reported as failed.
				tx.markRollback();
				success = false;
				info = ArApHelper.getStackTraceMessage(e);
			}finally {
				if (tx != null) {
					tx.close();
				}
			}
		}
		// log and info carry the same text: either the success message or the failure stack trace.
		upgradeResultMap.put("success", success);
		upgradeResultMap.put("log", info);
		upgradeResultMap.put("el", "");
		upgradeResultMap.put("info", info);
		return new UpgradeResult(upgradeResultMap);
	}

	/**
	 * 获取参数
	 */
	protected abstract BatchUpdateParam getPluginParamVO();

}
