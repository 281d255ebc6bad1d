package kd.fi.arapcommon.intertax;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 税务云税务规则查询服务：按物料与往来户匹配适用的税组
 */
public class TaxRuleService {

    private static final String CLOUD_ID = "taxc";
    private static final String APP_ID = "gte";
    private static final String SERVICE_NAME = "TaxRuleService";

    private TaxRuleService() {
    }

    /**
     * 查询适用的税组
     *
     * @param materialId 物料id
     * @param asstactType 往来类型：1 供应商，2 客户
     * @param asstactId 往来户id
     * @return 税组id，没有符合的规则时为 null
     */
    public static String query(String materialId, String asstactType, String asstactId) {
        // A remote call to the tax cloud rule service; the arguments are passed through unchanged.
        Object result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "query", materialId, asstactType,
            asstactId);
        // Any non-null result is turned into its string form.
        return result == null ? null : String.valueOf(result);
    }
}
