/*
 * Reads the AR or AP initialization setup of one organization and exposes its fields through
 * getters that return null or false when no setup was found. The constructor loads the record from
 * cache once, and each getter reads that stored object. Static helpers count opening bills against
 * a configurable threshold, run the finish or undo initialization operation under a lightweight
 * lock, and notify the current user through the message center. checkInit uses the getters to name
 * every missing base setting in one business exception.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.concurrency.BillConcuControlParam;
import kd.fi.arapcommon.service.concurrency.LightLockCtrlNoDBStrategy;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * @description: 应收应付初始化辅助类
 */
public class InitHelper {
    /**
     * Null when the org has no setup record; for "ar_init" with several records it holds the one
     * picked by the constructor.
     */
    private DynamicObject init;

    /**
     * Kept so checkInit can still name the organization when no setup record exists.
     */
    private final long orgId;

    private final String entity;

    private static final Log logger = LogFactory.getLog(InitHelper.class);

    public InitHelper(long orgId, String entity) {
        this.orgId = orgId;
        this.entity = entity;
        QFilter qFilter = new QFilter("org", "=", orgId);

        if("ar_init".equals(entity)) {
            // For "ar_init", policytype.type is also loaded so that the constructor can prefer the
            // record whose policy type is "master".
            Map<Object, DynamicObject> initMap = BusinessDataServiceHelper.loadFromCache(entity, getSelectors() + ", policytype.type" , new QFilter[] { qFilter });
            if(!ObjectUtils.isEmpty(initMap)) {
                Collection<DynamicObject> inits = initMap.values();
                if (inits.size() == 1){
                    this.init = inits.iterator().next();
                } else {
                    // The loop does not break, so if several records are "master" the last one
                    // iterated is kept.
                    for (DynamicObject obj : inits) {
                        DynamicObject policytype = obj.getDynamicObject("policytype");
                        if (policytype != null && "master".equals(policytype.getString("type"))) {
                            this.init = obj;
                        }
                    }
                    if (this.init == null && !inits.isEmpty()) {
                        // 如果没找到主账簿，就取第一个
                        this.init = inits.iterator().next();
                    }
                }
            }
        }else{
            // Other setup entities are expected to have one record per org and load it directly.
            this.init = BusinessDataServiceHelper.loadSingleFromCache(entity, getSelectors(),  new QFilter[] { qFilter });
        }
    }

    /**
     * Both load paths use this list, and the getters read their fields from it.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("org");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("periodtype");
        selectors.add("startperiod");
        selectors.add("curperiod");
        selectors.add("startdate");
        selectors.add("currentdate");
        return String.join(",", selectors);
    }

    public Object getInitId() {
        if (this.init == null) {
            return null;
        }

        return this.init.getPkValue();
    }

    public DynamicObject getStandardCurrency() {
        if (this.init == null) {
            return null;
        }

        return this.init.getDynamicObject("standardcurrency");
    }

    public DynamicObject getExrateTable() {
        if (this.init == null) {
            return null;
        }

        return this.init.getDynamicObject("exratetable");
    }

    public boolean isFinishInit() {
        if (this.init == null) {
            return false;
        }

        return this.init.getBoolean("isfinishinit");
    }

    public Date getStartDate() {
        if (this.init == null) {
            return null;
        }

        Date startDate = this.init.getDate("startdate");
        // The stored start date is passed through DateUtils.getDataFormat(..., true) before it is
        // returned, and a missing date stays null.
        return startDate == null ? null : DateUtils.getDataFormat(startDate, true);
    }

    public Date getCurrentDate() {
        if (this.init == null) {
            return null;
        }

        Date currentDate = this.init.getDate("currentdate");
        return currentDate == null ? null : DateUtils.getDataFormat(currentDate, true);
    }

    public boolean isFinishSetting() {
        // Setting counts as finished as soon as a start date exists, whatever isfinishinit holds.
        return getStartDate() != null;
    }

    public Object getCurperiodId() {
        if (this.init == null) {
            return null;
        }

        DynamicObject curperiod = init.getDynamicObject("curperiod");
        // A setup record without a current period yields null rather than failing.
        return curperiod == null ? null : curperiod.getPkValue();
    }

    public DynamicObject getPeriodType() {
        if (this.init == null) {
            return null;
        }

        return this.init.getDynamicObject("periodtype");
    }

    public DynamicObject getStartPeriod(){
        if (this.init == null) {
            return null;
        }

        return this.init.getDynamicObject("startperiod");
    }

    public DynamicObject getInit(){
        return init;
    }

    /**
     * 校验单据数据量/反初始化时校验数据量
     * key 单据标识
     * value 单据数量
     * isOver 是否超过阈值
     */
    public static Map<String, Object> checkDataVolume(boolean isAr, boolean isCloseInit, List<Long> orgIds) {
        // With no orgs the map is empty and has no "isOver" key, so callers must handle a missing
        // flag.
        Map<String, Object> result = new HashMap<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // 默认2w数据
        String dataSize = StdConfig.get("initDataSize");
        // The threshold comes from the "initDataSize" config entry and defaults to 20000; a value
        // that is not a number makes parseLong throw.
        long threshold = EmptyUtils.isNotEmpty(dataSize)? Long.parseLong(dataSize) : 20000L;
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // 初始化校验已审核单据，反初始化校验已提交单据
        QFilter statusFilter = new QFilter("billstatus", "=", isCloseInit ? BillStatusEnum.SUBMIT.getValue() : BillStatusEnum.AUDIT.getValue());
        // 期初
        QFilter periodFilter = new QFilter("isperiod", "=", Boolean.TRUE);

        // Financial and business bills are counted only if they are opening-period bills, while
        // received and paid bills are counted by org and status alone.
        QFilter[] filter = new QFilter[]{orgFilter, statusFilter, periodFilter};
        QFilter[] filterForRecAndPay = new QFilter[]{orgFilter, statusFilter};
        long count;
        if (isAr) {
            DataSet billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ar_finarbill",
                    "count(1)", filter, null);
            // Each count query returns a single row, and its value is stored per entity before it
            // is added to the total.
            int finsize = billDataSet.next().getInteger("count(1)");
            count = finsize;
            result.put("ar_finarbill", finsize);
            billDataSet.close();

            billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ar_busbill",
                    "count(1)", filter, null);
            int bussize = billDataSet.next().getInteger("count(1)");
            count += bussize;
            result.put("ar_busbill", bussize);
            billDataSet.close();

            billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ar_receivedbill",
                    "count(1)", filterForRecAndPay, null);
            int recsize = billDataSet.next().getInteger("count(1)");
            count += recsize;
            result.put("ar_receivedbill", recsize);
            billDataSet.close();
        } else {
            DataSet billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ap_finapbill",
                    "count(1)", filter, null);
            int finsize = billDataSet.next().getInteger("count(1)");
            count = finsize;
            result.put("ap_finapbill", finsize);
            billDataSet.close();

            billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ap_busbill",
                    "count(1)", filter, null);
            int bussize = billDataSet.next().getInteger("count(1)");
            count += bussize;
            result.put("ap_busbill", bussize);
            billDataSet.close();

            billDataSet = QueryServiceHelper.queryDataSet("initDataCheck", "ap_paidbill",
                    "count(1)", filterForRecAndPay, null);
            int paysize = billDataSet.next().getInteger("count(1)");
            count += paysize;
            result.put("ap_paidbill", paysize);
            billDataSet.close();
        }
        // The check is strictly greater: with the default, 12000 + 5000 + 3000 = 20000 gives false
        // and 20001 gives true.
        result.put("isOver", count > threshold);
        return result;
    }

    public static void invokeInitializeOp(Set<Long> ids, String billEntity, String biz, String opKey,
                                          boolean isFinishInit, IFormView view, boolean isSendMessage) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // 判断是否应收
        boolean isAr = "ar_init".equals(billEntity);
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, ids);
        // 关闭等待
        param.setNeedWait(false);
        LightLockCtrlNoDBStrategy lock = new LightLockCtrlNoDBStrategy(param);
        // addCtrl runs before the try block, so finally releases only a lock that was actually
        // taken.
        lock.addCtrl();
        try {
            QFilter idFilter = new QFilter("id", "in", ids);
            // Org names are read before the operation runs so that the success message can name
            // the orgs that succeeded.
            DynamicObjectCollection inits = QueryServiceHelper.query(billEntity,
                    "id, org.name, isfinishinit", idFilter.toArray());
            Map<Long, String> orgNameMap = new HashMap<>(8);
            for (DynamicObject init : inits) {
                Long id = init.getLong("id");
                String orgName = init.getString("org.name");
                orgNameMap.put(id, orgName);
            }
            // The operation runs on the view; only its successful primary keys go into the
            // message, and the set drops duplicate org names.
            OperationResult operationResult = view.invokeOperation(opKey);
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty() && isSendMessage) {
                Set<String> orgNames = new HashSet<>(8);
                for (Object successPkId : successPkIds) {
                    // Keys are parsed through toString, and a key missing from the earlier query
                    // adds a null name.
                    Long id = Long.parseLong(successPkId.toString());
                    orgNames.add(orgNameMap.get(id));
                }
                String orgNameMsg = String.join("、", orgNames);
                String resultMessage = isFinishInit? ResManager.loadKDString("结算组织“%s”：结束初始化", "InitHelper_2", "fi-arapcommon", orgNameMsg) : ResManager.loadKDString("结算组织“%s”：反初始化", "InitHelper_3", "fi-arapcommon", orgNameMsg);
                String successMsg = ResManager.loadKDString("成功", "InitHelper_4", "fi-arapcommon");
                InitHelper.sendMessage(resultMessage + successMsg, isAr);
            }
            // The assertion runs after the success message, so on partial success the user is
            // notified first. Any exception, including one from the assertion, is caught; its
            // message is sent when isSendMessage is true, and it is not rethrown.
            OperationHelper.assertResult(operationResult);
        } catch (Exception e) {
            if (isSendMessage) {
                InitHelper.sendMessage(e.getMessage(), isAr);
            }
        } finally {
            // The lock is released on every path, including after a caught failure.
            lock.releaseCtrl();
        }
    }

    /**
     * 发送消息
     */
    public static void sendMessage(String resultMessage, boolean isAr) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(ResManager.loadKDString("初始化通知，请查阅。", "InitHelper_6", "fi-arapcommon"));
        messageInfo.setContent(resultMessage);
        String senderName = isAr? ResManager.loadKDString("应收初始化", "InitHelper_7", "fi-arapcommon") : ResManager.loadKDString("应付初始化", "InitHelper_9", "fi-arapcommon");
        messageInfo.setSenderName(senderName);
        long currUserId = RequestContext.get().getCurrUserId();
        // Only the current user receives the notice.
        messageInfo.setUserIds(Collections.singletonList(currUserId));
        messageInfo.setTag(ResManager.loadKDString("必读", "InitHelper_8", "fi-arapcommon"));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());
        String source = isAr ? "ar" : "ap";
        messageInfo.setSource(source);
        List<MessageInfo> infos = new ArrayList<>(2);
        infos.add(messageInfo);
        // The response is read as a map whose "data" entry holds "successMsgIds"; only the first
        // id is logged, and a missing entry logs nothing.
        Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(infos);
        Object data = result.get("data");
        if (data != null) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object successMsgIds = dataMap.get("successMsgIds");
            if (successMsgIds != null) {
                List<Long> msgIdList = (List<Long>) successMsgIds;
                if(!msgIdList.isEmpty()){
                    logger.info("初始化后发送到消息中心的消息ID:" + msgIdList.get(0));
                }
            }
        }
    }

    /**
     * 校验业务主币种、汇率表、期间类型是否设置
     *
     */
    public void checkInit() {
        // Missing fields are joined with "、", e.g. a missing currency and period type give two
        // labels in that order.
        StringBuilder errMsg = new StringBuilder();
        if (ObjectUtils.isEmpty(getStandardCurrency())) {
            errMsg.append(ResManager.loadKDString("业务主币种", "InitHelper_10", "fi-arapcommon"));
        }
        if (ObjectUtils.isEmpty(getExrateTable())) {
            if (errMsg.length() > 0) {
                errMsg.append("、");
            }
            errMsg.append(ResManager.loadKDString("汇率表", "InitHelper_11", "fi-arapcommon"));
        }
        if (ObjectUtils.isEmpty(getPeriodType())) {
            if (errMsg.length() > 0) {
                errMsg.append("、");
            }
            errMsg.append(ResManager.loadKDString("期间类型", "InitHelper_12", "fi-arapcommon"));
        }
        if (errMsg.length() > 0) {
            // With no init record each getter above returned null, so every field is named and
            // the org name is read from the org itself.
            String initEntity = entity;
            // The application name in the message follows the setup entity, with anything other
            // than "ar_init" treated as payables.
            String appName = "ar_init".equals(initEntity) ?
                    ResManager.loadKDString("应收", "InitHelper_13", "fi-arapcommon") : ResManager.loadKDString("应付", "InitHelper_14", "fi-arapcommon");
            // The exception names the org, the missing fields and the application whose setup must
            // be checked.
            throw new KDBizException(String.format(ResManager.loadKDString("组织：%1$s初始化设置字段%2$s错误，请到%3$s应用下检查初始化设置。", "InitHelper_0", "fi-arapcommon"),
                    init == null ? BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name").getString("name") : init.getString("org.name"),
                    errMsg.toString(), appName));
        }
    }
}
