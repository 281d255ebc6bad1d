/*
 * Wraps the platform's distributed-transaction SDK for this module. Callers open a global EC
 * session on the "fi" database route, register one remote service branch on it, and later ask
 * which bill IDs still have unfinished transactions. Each register method calls begin first,
 * because register and the session flags set after it (async, business type, business info) act on
 * the session just begun. The switch methods combine the platform-wide EC switch with per-feature
 * keys read from StdConfig.
 */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

public class ECServiceHelper {

    /**
     * The current thread's session is reused as re-entrant only when its scenes code equals the
     * requested one; a missing or different session leads to a combination session instead.
     * scenesCode must not be null, since equals is called on it. Every session begun here is then
     * made asynchronous.
     */
    public static void begin(String scenesCode) {
        ECSession session = DtxContext.getDtxSession();
        if (session != null && scenesCode.equals(session.getScenesCode())) {
            // 当前会话与本次业务场景相同，按重入方式开启
            ECGlobalSession.begin(scenesCode, DBRoute.of("fi"), GlobalSessionType.REENTRANT);
        } else {
            ECGlobalSession.begin(scenesCode, DBRoute.of("fi"), GlobalSessionType.COMBINATION);
        }

        ECGlobalSession.setAsync(true);
    }

    public static void beginAndRegister(String scenesCode, String branchScenesCode, String cloudId, String appId,
            String serviceName, Param param, String bizId) {
        begin(scenesCode);
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    /**
     * 包含：批量业务标识（BusinessType），和BusinessInfo（单据内码信息）
     */
    public static void beginAndRegisterWithBusInfo(String scenesCode, String branchScenesCode, String cloudId,
            String appId, String serviceName, Param param, String bizId, List<Object> businessPks) {
        // Each primary key is stored by its toString value, so 1001L becomes "1001", and a null
        // element would fail here. The business type is always set to scenesCode, but business
        // info is set only when at least one key was given.
        begin(scenesCode);

        List<String> businessInfo = new ArrayList<>(10);
        if (businessPks != null && !businessPks.isEmpty()) {
            for (Object pk : businessPks) {
                businessInfo.add(pk.toString());
            }
        }

        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, businessInfo);
        ECGlobalSession.setBusinessType(scenesCode);
        if (businessInfo.size() > 0) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
    }

    /**
     * 通过业务标识，批量获取未完成事务的单据id。参数为空时返回空集合
     * 
     * @param businessType
     *            业务标识
     * @param businessIds
     *            检测单据id集合
     * @return 检测不通过的单据id集合
     */
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        // A blank type or an empty ID list returns a new, modifiable empty list without calling
        // the SDK.
        if (StringUtils.isEmpty(businessType) || ObjectUtils.isEmpty(businessIds)) {
            return new ArrayList<>(1);
        }
        return TxCheckUtil.loadUnfinishedTx(businessType, businessIds);
    }

    /**
     * 通过业务标识，批量获取未完成事务的单据id。参数为空时返回空集合
     * 
     * @param businessType
     *            业务标识
     * @param businessIds
     *            检测单据id集合
     * @return 检测不通过的单据id集合
     */
    public static List<String> loadUnfinishedTx(String businessType, Set<Long> businessIds) {
        if (StringUtils.isEmpty(businessType) || ObjectUtils.isEmpty(businessIds)) {
            return new ArrayList<>(1);
        }

        // Each Long becomes its decimal string, in the set's iteration order. The work is then
        // handed to the List overload, so the emptiness check and the SDK call live in one place.
        List<String> businessIdList = new ArrayList<>(businessIds.size());
        for (Long businessId : businessIds) {
            businessIdList.add(businessId.toString());
        }

        return ECServiceHelper.loadUnfinishedTx(businessType, businessIdList);
    }

    /**
     * verifyim_ec_enable 未配置为 false 时启用（默认启用）
     */
    public static boolean isVerifyImOpened() {
        // Only the exact lowercase string "false" turns this off. A missing key or "FALSE" leaves
        // it on, as long as the global EC switch is open.
        return ECServiceSwitch.isOpened() && !"false".equals(StdConfig.get("verifyim_ec_enable"));
    }

    /**
     * verifycal_ec_enable 未配置为 false 时启用（默认启用）
     */
    public static boolean isVerifyCalOpened() {
        return ECServiceSwitch.isOpened() && !"false".equals(StdConfig.get("verifycal_ec_enable"));
    }

    /**
     * 仅在 settlewborder_ec_enable 配置为 true 时启用（默认不启用）
     */
    public static boolean isSettleWbOrderOpened() {
        // This switch has the opposite default to the others: only the exact string "true" turns
        // it on, so a missing key keeps it off.
        return ECServiceSwitch.isOpened() && "true".equals(StdConfig.get("settlewborder_ec_enable"));
    }

    /**
     * settlewborderandcon_ec_enable 未配置为 false 时启用（默认启用）
     */
    public static boolean isSettleWbOrderAndConOpened() {
        return ECServiceSwitch.isOpened() && !"false".equals(StdConfig.get("settlewborderandcon_ec_enable"));
    }

}
