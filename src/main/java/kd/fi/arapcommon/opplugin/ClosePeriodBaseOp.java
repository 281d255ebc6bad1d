/*
 * Runs the period-close checks for receivable or payable initialization records and, when the
 * whole operation succeeds, saves a close record and balance for each organization. The begin step
 * locks the organizations of all records, then checks each record in turn. doClosePeriod fills an
 * unsaved check-item object with one row per check and turns any failed rows into an operation
 * error. If the caller supplies closeCacheKey, that object is also serialized into the shared "gl"
 * app cache. The end step inserts exchange-adjustment records for participating organizations,
 * then saves the close record and balance. Subclasses supply the init entity key.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 往来-关账检查 公共基础操作插件
 */
public class ClosePeriodBaseOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(ClosePeriodBaseOp.class);
    /**
     * Entity key of the check-item object whose "entryentity" collection gets one row per check
     * run.
     */
    private static final String closeStatus = "bd_closecheckitem";

    /**
     * Joined with the caller's closeCacheKey variable to form the cache key, e.g. closeCacheKey
     * "123" gives "periodClose_123".
     */
    private static final String CACHE_KEY_PREFIX = "periodClose_";
    /**
     * Static, so every instance of this plugin writes check results into the same "gl" app cache.
     */
    private static IAppCache cache = AppCache.get("gl");


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 按组织在事务内加并发控制
        Set<Long> orgIds = Arrays.stream(e.getDataEntities()).map((dataEntity) -> dataEntity.getLong("org.id")).collect(Collectors.toSet());
        // The lock name follows the init entity key, e.g. "ar_init" gives "ar_initcloseperiod".
        String bizName = getInitEntityKey()+"closeperiod";
        // All organization ids of the batch are locked inside the transaction before any record is
        // checked.
        ConcurrencyCtrlUtil.addCtrlInTX(
                "bos_org", bizName,
                orgIds, false);
        for (DynamicObject init : e.getDataEntities()) {
            DynamicObject org = init.getDynamicObject("org");
            // A record without an organization marks the whole operation failed and returns at
            // once, so the records after it are not checked.
            if(ObjectUtils.isEmpty(org)){
                operationResult.setSuccess(false);
                return;
            }
            InitHelper helper = new InitHelper((Long) org.getPkValue(), getInitEntityKey());
            doClosePeriod(helper.getInitId(), new HashMap<>());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // isAr looks only at the first two characters of the key, so "ar_init" selects "ar" and
        // anything else selects "ap".
        AdjExchService adjExchService = new AdjExchService(isAr(getInitEntityKey())?"ar":"ap");
        // 批量查是否参与汇兑调整的参数
        List<Long> orgIds = adjExchService.getOrgIds(e.getDataEntities());
        // Participation flags for all organizations are fetched in one batch and looked up by
        // organization id below.
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
        for (DynamicObject init : e.getDataEntities()) {
            DynamicObject org = init.getDynamicObject("org");
            InitHelper helper = new InitHelper((Long) org.getPkValue(), getInitEntityKey());
            // 参与汇兑调整并且处理成功
            if(operationResult.isSuccess() && orgAndParamMap.get(org.getLong("id"))){
                // The init record is reloaded here to read its state after the begin step.
                DynamicObject curinitData = BusinessDataServiceHelper.loadSingle(helper.getInitId(), getInitEntityKey());
                // 统一插入汇兑调整记录
                adjExchService.insertAdjExchRecord(curinitData, false);
            }
            // 处理成功
            if (operationResult.isSuccess()){
                // 保存关账记录
                DynamicObject curinitData = BusinessDataServiceHelper.loadSingle(helper.getInitId(), getInitEntityKey());
                // A missing init record returns from the method, which also ends the loop for the
                // remaining records.
                if(curinitData == null)
                    return;
                DynamicObject curperiodDO = curinitData.getDynamicObject("curperiod");
                String appNum = "ap";
                // Only "ar_init" maps to "ar"; every other key falls back to "ap".
                if("ar_init".equals(getInitEntityKey())){
                    appNum="ar";
                }
                if(curperiodDO != null){
                    CloseRecordService closeRecordService = new CloseRecordService(appNum);
                    // The close record is keyed by organization and by the current period's end
                    // date truncated to the day.
                    closeRecordService.saveCloseRecord(org.getLong("id"), DateUtils.truncateDate(curperiodDO.getDate("enddate")));

                    // 保存余额
                    BalanceService balanceService = new BalanceService(appNum);
                    // The balance is saved only when the init record has a current period.
                    balanceService.saveBalance(org.getLong("id"), curperiodDO);
                }
            }

        }


    }

    /**
     * Subclasses override this to return their init entity key, such as "ar_init". When it returns
     * null, doClosePeriod returns before any check, and the close-account form falls back to
     * "ap_closeaccount".
     */
    protected String getInitEntityKey() {
        return null;
    }

    /**
     * Loads the init record and runs closeCheck. On failure it marks the operation failed and adds
     * one error whose message lists every failed check item, separated by tabs. It then stamps
     * company, period, subsystem and book onto the check object so a cached copy is
     * self-describing.
     */
    private void doClosePeriod(Object initId, Map<Long, Boolean> orgAndParamMap) {
        String initKey = getInitEntityKey();
        if (initKey == null)
            return;
        // 校验
        DynamicObject init = BusinessDataServiceHelper.loadSingle(initId, initKey);
        // This object is only a container for the check results and is never saved.
        DynamicObject closeCheckItem = BusinessDataServiceHelper.newDynamicObject(closeStatus);
        String curperiod = "";
        // 组织
        Long orgId = (Long) init.getDynamicObject("org").getPkValue();
        if(!closeCheck(init, closeCheckItem)){
            operationResult.setSuccess(false);
            OperateErrorInfo error = new OperateErrorInfo();
            error.setErrorLevel(ErrorLevel.Error.toString());
            DynamicObjectCollection entries = closeCheckItem.getDynamicObjectCollection("entryentity");
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : entries) {
                // "0" marks a failed check and "1" a passed one, as the check methods set them.
                if("0".equals(entry.getString("checkstate"))) {
                    sb.append(entry.get("checkitem"));
                    sb.append('\t');
                }
            }
            // On failure the period falls back to the reachperiod variable, or "0" if it has no
            // value. It is replaced below whenever the init record has a current period.
            if (operateOption.containsVariable("reachperiod")) {
                curperiod = operateOption.getVariableValue("reachperiod", "0");
            }
            error.setMessage(sb.toString());
            error.setPkValue(init.getPkValue());
            operationResult.getAllErrorInfo().add(error);
        }

        DynamicObject curperiodDO = init.getDynamicObject("curperiod");
        if (curperiodDO != null)
            curperiod = curperiodDO.getPkValue().toString();
        // Company is stored as the organization id in string form.
        closeCheckItem.set("company", init.getDynamicObject("org").getPkValue().toString());
        closeCheckItem.set("period", curperiod);
        closeCheckItem.set("subsysformnum", initKey);
        closeCheckItem.set("accountbooks", initId);
        Map<String, String> variables = operateOption.getVariables();

        // The check result is cached only when the caller passes closeCacheKey, so the caller can
        // read it back under the prefixed key.
        if(variables.get("closeCacheKey")!=null){
            cache.put(CACHE_KEY_PREFIX + variables.get("closeCacheKey"), DataEntitySerializer.serializerToString(closeCheckItem));
        }
    }

    private boolean isAr(String initKey) {
        String appName = initKey.substring(0, 2);
        if ("ar".equals(appName)) {
            return true;
        }
        return false;
    }


    /**
     * Clears earlier rows, then runs the checks in order: init finished, target period reached,
     * period closed. It stops at the first failure. A failure at the first check leaves one row;
     * later failures may follow a passing period row.
     */
    private boolean closeCheck(DynamicObject init, DynamicObject closeCheckItem) {
        DynamicObjectCollection entries = closeCheckItem.getDynamicObjectCollection("entryentity");
        entries.clear();
        if (!orgIsfinishInit(init, entries)) {
            return false;
        }
        long orgPk = (Long)init.getDynamicObject("org").getPkValue();
        // curperiod is non-null here because orgIsfinishInit returns true only when it is set.
        long curPerPk = (Long)init.getDynamicObject("curperiod").getPkValue();
        // 是否达到用户指定期间 存在时指定的期间不能比当前期间小
        if (operateOption.containsVariable("reachperiod")) {
            String periodPk = getOption().getVariableValue("reachperiod");
            // reachperiod must parse as a long period id; a non-numeric value throws
            // NumberFormatException.
            if (!isLegalPeriod(curPerPk, entries, Long.parseLong(periodPk))) {
                return false;
            }
        }
        return isCloseAcct(orgPk, curPerPk, init.getDate("currentdate"), entries);
    }

    /**
     * Compares the period numbers of the current period and the target period. For example,
     * current 4 and target 5 passes. Current 5 and target 5 fails, unless the target is an
     * adjusting period and the current one is not, in which case 5 <= 5 passes.
     */
    private boolean isLegalPeriod(long curPerPk, DynamicObjectCollection entries, long periodPk) {
        // 校验当前期间小于待结账期间
        DynamicObject periodN = QueryServiceHelper.queryOne("bd_period", "number,isadjustperiod", new QFilter("id", "=", periodPk).toArray());
        DynamicObject currentPeriod = QueryServiceHelper.queryOne("bd_period", "number,isadjustperiod", new QFilter("id", "=", curPerPk).toArray());
        // 待结账期间为调整期且当前期间不是调整期时 期间编号可以相等
        boolean isTrue = periodN.getBoolean("isadjustperiod") && !currentPeriod.getBoolean("isadjustperiod") ?
                                        currentPeriod.getInt("number") <= periodN.getInt("number") :
                                        currentPeriod.getInt("number") <  periodN.getInt("number");
        String icon = "/icons/pc/entrance/cn_dianzihuidan_48_48.png";
        if (isTrue) {
            setSuccessInfo(entries, ResManager.loadKDString("是当前期间", "ClosePeriodBaseOp_0", "fi-arapcommon", new Object[0]), "1", icon);
            return true;
        } else {
            setCheckInfo(entries, ResManager.loadKDString("期间范围不符",
                    "ClosePeriodBaseOp_1", "fi-arapcommon", new Object[0]), "0", null, null,
                    ResManager.loadKDString("当前期间大于或等于待结账期间。", "ClosePeriodBaseOp_2", "fi-arapcommon", new Object[0]), icon);
            return false;
        }
    }

    /**
     * Passes without adding a row only when isfinishinit is true and curperiod is set. Otherwise
     * it adds one failed row that links to the close-account form filtered by the organization,
     * with the same text as item and message.
     */
    private boolean orgIsfinishInit(DynamicObject init, DynamicObjectCollection entries) {
        if (init.getBoolean("isfinishinit") && init.getDynamicObject("curperiod") != null) {
            return true;
        }
        // The icon comes from a menu entry of the "gl" app.
        String icon = AppMetadataCache.getAppMenuInfo("gl", "14TBH+QADE14").getShortcutIcon();
        String closeAcctKey = null;
        String initKey = getInitEntityKey();
        // 根据初始化单据确定结账单据
        if("ar_init".equals(initKey)){
            closeAcctKey = "ar_closeaccount";
        }else{
            closeAcctKey = "ap_closeaccount";
        }
        // The filter uses the org id as the org value, as isCloseAcct does.
        QFilter qf = new QFilter("org", "=", init.getDynamicObject("org").getPkValue());
        String errorInfo = ResManager.loadKDString("组织未结束初始化或当前期间为空。", "ClosePeriodBaseOp_3", "fi-arapcommon", new Object[0]);
        setCheckInfo(entries, errorInfo, "0", qf.toSerializedString(), closeAcctKey, errorInfo, icon);
        return false;
    }

    /**
     * Counts the period as closed once the init record's currentdate has reached the period's end
     * date; a currentdate equal to enddate already passes. Otherwise it adds a failed row that
     * links to the close-account form filtered by the organization.
     */
    private boolean isCloseAcct(long orgPk, long periodPk, Date currentDate, DynamicObjectCollection entries) {
        boolean isClose = false;
        // The period is read through the cache by primary key.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
        Date endDate = currPeriod.getDate("enddate");
        String icon = AppMetadataCache.getAppMenuInfo("gl", "14TBH+QADE14").getShortcutIcon();
        if (currentDate.getTime() >= endDate.getTime()) {
            setSuccessInfo(entries, ResManager.loadKDString("已完成关账",
                    "ClosePeriodBaseOp_4", "fi-arapcommon", new Object[0]), "1", icon);
            isClose = true;
        } else {
            String closeAcctKey = null;
            String initKey = getInitEntityKey();
            if("ar_init".equals(initKey)){
                closeAcctKey = "ar_closeaccount";
            }else{
                closeAcctKey = "ap_closeaccount";
            }
            QFilter qf = new QFilter("org", "=", orgPk);
            setCheckInfo(entries, ResManager.loadKDString("未完成关账",
                    "ClosePeriodBaseOp_5", "fi-arapcommon", new Object[0]),
                    "0", qf.toSerializedString(), closeAcctKey, "", icon);
        }
        return isClose;
    }

    /**
     * 填充校验信息
     * @param entries  核查分录集合
     * @param checkitem 核查项
     * @param checkstate    核查结果
     * @param formquery 核查查询
     * @param formnumber    关账表单编号
     * @param message   未通过核查信息
     * @param menuid    核查项图标
     */
    private DynamicObject setCheckInfo(DynamicObjectCollection entries, String checkitem, String checkstate, String formquery, String formnumber, String message, String menuid) {
        // Builds the base row through setSuccessInfo, then adds the fields the failure drill-down
        // uses.
        DynamicObject entry = setSuccessInfo(entries, checkitem, checkstate, menuid);
        entry.set("formquery", formquery);
        entry.set("formnumber", formnumber);
        entry.set("message", message);
        return entry;
    }

    /**
     * 填充校验信息
     * @param entries  核查分录集合
     * @param checkitem 核查项
     * @param checkstate    核查结果
     * @param menuid    核查项图标
     */
    private DynamicObject setSuccessInfo(DynamicObjectCollection entries, String checkitem, String checkstate, String menuid) {
        // Each call appends a new row of the collection's own type and returns it so callers can
        // set more fields.
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("checkitem", checkitem);
        entry.set("checkstate", checkstate);
        entry.set("menuid", menuid);
        entries.add(entry);
        return entry;
    }
}
