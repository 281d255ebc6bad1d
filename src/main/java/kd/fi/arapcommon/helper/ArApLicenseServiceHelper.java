/*
 * Checks whether the current user holds a license, choosing the kind of check from the platform
 * product version and logging both the version and the result.
 */
package kd.fi.arapcommon.helper;

import kd.bos.context.RequestContext;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 应收应付许可校验辅助类
 * 
 *
 */
public class ArApLicenseServiceHelper {
	
	private static final Log logger = LogFactory.getLog(ArApLicenseServiceHelper.class);
	
	/**
	 * 产品版本为2.0、3.0时校验的用户组id = 4
	 */
	private static final Long groupId_v2 = 4L;

	/**
	 * 校验license
	 * 
	 * @param appNumber 应用编码 比如：fi 
	 * @param bizObjNumberber 元数据编码 比如：我的开户申请：ifm_provpartopen
	 * @return licenseCheckResult
	 */
	public static LicenseCheckResult check(String appNumber, String bizObjNumberber) {
		// 2.0、3.0版本按用户组校验，其他版本按应用和业务对象校验
		String productVersion = LicenseServiceHelper.getProductVersion();
		logger.info("当前许可证号:" + productVersion);
		LicenseCheckResult licenseCheckResult;
		// A null version fails both equals calls and falls to the app-and-object check. Versions
		// "2.0" and "3.0" check only whether the current user is in group groupId_v2, ignoring
		// both arguments.
		if ("3.0".equals(productVersion) || "2.0".equals(productVersion)) {
			licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), groupId_v2);
		} else {
			licenseCheckResult = LicenseServiceHelper.checkByAppAndBizObj(appNumber, bizObjNumberber,
					RequestContext.get().getCurrUserId());
		}
		logger.info("许可校验结果:" + licenseCheckResult.getHasLicense());
		return licenseCheckResult;
	}
}
