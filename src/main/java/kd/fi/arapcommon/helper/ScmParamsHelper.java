/*
 * Reports whether a supply-chain application-level parameter, found by its number, is switched on.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 供应链系统参数帮助类
 */
public class ScmParamsHelper {

    public final static String SBS_SCMCAPPLEVELPARAM = "sbs_scmcapplevelparam";

    public final static String BIZDATE_EQUAL_BOOKDATE = "INV0004";

    public final static String BIZ_FIN_INT = "INV0005";

    /**
     * 判断系统参数是否启用
     * @param paramNumber 系统参数号
     * @return 参数存在且启用时为true
     */
    public static boolean isEnable(String paramNumber) {
        // 参数集读取
        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(SBS_SCMCAPPLEVELPARAM, "enable",
                new QFilter("number", "=", paramNumber).toArray());
        // A parameter number with no matching record counts as disabled rather than failing.
        return systemCallParam != null && systemCallParam.getBoolean("enable");
    }
}
