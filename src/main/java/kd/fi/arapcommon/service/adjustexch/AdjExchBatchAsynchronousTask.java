/*
 * Runs the foreign-exchange adjustment as a scheduled background task over a batch of
 * organizations, then updates the matching adjustment records. execute deserializes the transfer
 * object from the task parameter map and calls AdjustExchangeService.adjustExchange once per org.
 * It collects each AdjustExchangeResult in a map keyed by the org id as a string. Progress is
 * reported before each org, and checkIsStop lets a stop request end the loop between orgs. In the
 * finally block, reBuildAdjExchRecord writes the successful results onto the ar_adjustexch or
 * ap_adjustexch records and feedbackCustomdata returns the result map, so both also run when an
 * org throws partway through.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.vo.adjexch.AdjExchTransferObject;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeResult;

/**
 * @Desc: 批量调汇后台任务
 */
public class AdjExchBatchAsynchronousTask extends AbstractTask {
    protected static final Log logger = LogFactory.getLog(AdjExchBatchAsynchronousTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //进度
        feedbackProgress(0, ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u4e2d", "AdjExchBatchAsynchronousTask_0", "fi-arapcommon", new Object[0]), null);

        // The parameter map must carry the key adjExchTransferObject holding a JSON string; if the
        // key is missing, toString on null throws before any work starts.
        AdjExchTransferObject adjExchTransferObject = SerializationUtils.fromJsonString(map.get("adjExchTransferObject").toString(), AdjExchTransferObject.class);
        //获取参数值
        Set<Long> orgIds = adjExchTransferObject.getOrgIds();
        String bizSystem = adjExchTransferObject.getBizSystem();
        //是否是第一个期间
        Boolean firstPeriod = adjExchTransferObject.getFirstPeriod();
        //本期期间ID
        Long adjExchPeriodId = adjExchTransferObject.getCurPeriodId();
        String adjExchMode = adjExchTransferObject.getAdjExchMode();
        Map<String, BigDecimal> rateMap = adjExchTransferObject.getRateMap();
        Map<String, String> quotationMap = adjExchTransferObject.getQuotationMap();
        // Filled in loop order, so when an org throws, only the orgs already processed are in it;
        // that partial map is what the finally block persists and returns.
        Map<String, Object> result = new HashMap<>(8);

        try {
            int count = 0;
            AdjustExchangeService adjustExchangeService = new AdjustExchangeService();
            for (Long orgPk : orgIds) {
                checkIsStop();
                // The percent is taken before count is incremented, so it reflects finished orgs:
                // with 4 orgs it reports 0, 25, 50 and 75. An empty orgIds skips the loop, so this
                // division never runs with a zero size.
                int percent = count * 100 / orgIds.size();
                feedbackProgress(percent, ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u4e2d", "AdjExchBatchAsynchronousTask_0", "fi-arapcommon", new Object[0]), null);
                count++;

                // One service instance serves every org, and adjExchMode is not passed to it; the
                // mode is only stamped onto the records afterwards.
                AdjustExchangeResult adjustExchangeResult = adjustExchangeService.adjustExchange(bizSystem, orgPk, firstPeriod, adjExchPeriodId, rateMap, quotationMap);
                result.put(orgPk.toString(), adjustExchangeResult);
                // 打印后台日志
                logger.info(String.format("AdjExchBatchAsynchronousTask-AdjustExchangeResult:orgId:%s,period:%s,sucess:%s,errMsg:%s,gainloss:%s",
                        orgPk,
                        adjustExchangeResult.getPeriodId(),
                        adjustExchangeResult.isSuccess(),
                        adjustExchangeResult.getErrorMsg(),
                        adjustExchangeResult.getTotalgainloss()));
            }
        } finally {
            //更新调汇记录
            reBuildAdjExchRecord(result, bizSystem, adjExchMode);
            //返回结果
            feedbackCustomdata(result);
        }
    }

    /**
     * 设置调汇记录
     *
     * @param result        执行结果
     * @param bizSystem     bizSystem
     * @param adjExchMode   调汇模式
     */
    private void reBuildAdjExchRecord(Map<String, Object> result, String bizSystem, String adjExchMode) {
        // Only successful results are gathered: org ids into a set for the IN filter, period ids
        // in result order, and each org's total gain/loss for lookup by org id.
        Map<Long, Object> orgTotalgainlossMap = new HashMap<>(2);
        List<Long> periodIds = new ArrayList<>(2);
        Set<Long> orgIds = new HashSet<>(2);
        for (Map.Entry<String, Object> resultData : result.entrySet()) {
            AdjustExchangeResult adjustExchangeResult = (AdjustExchangeResult) resultData.getValue();
            if (adjustExchangeResult.isSuccess()) {
                Long orgId = Long.valueOf(resultData.getKey());
                orgIds.add(orgId);
                periodIds.add(adjustExchangeResult.getPeriodId());
                orgTotalgainlossMap.put(orgId, adjustExchangeResult.getTotalgainloss());
            }
        }
        // When no org succeeded, nothing is loaded or saved.
        if (orgIds.size() == 0) {
            return;
        }
        //过滤条件
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // The period filter takes the period id of the first successful result in map iteration
        // order.
        QFilter periodFilter = new QFilter("period", "=", periodIds.get(0));
        QFilter bizSystemFilter = new QFilter("bizsystem", "=", bizSystem);

        // A bizSystem of "ar" in any letter case selects ar_adjustexch, and every other value
        // selects ap_adjustexch; the save below makes the same choice.
        DynamicObject[] adjExchRecords = BusinessDataServiceHelper.load("ar".equalsIgnoreCase(bizSystem) ? "ar_adjustexch" : "ap_adjustexch",
                getAdjExchRecordSelector(),
                new QFilter[]{orgFilter, periodFilter, bizSystemFilter});
        //设置调汇记录属性
        for (DynamicObject adjExchRecord : adjExchRecords) {
            adjExchRecord.set("isadjexch", Boolean.TRUE);
            adjExchRecord.set("adjexchmode", adjExchMode);
            // Gain/loss is looked up by the record's org id; if that org has no entry in the map,
            // the field is set to null.
            adjExchRecord.set("gainloss", orgTotalgainlossMap.get(adjExchRecord.getDynamicObject("org").getLong("id")));
        }

        //保存调汇记录
        OperationServiceHelper
                .executeOperate("save", "ar".equalsIgnoreCase(bizSystem) ? "ar_adjustexch" : "ap_adjustexch", adjExchRecords, OperateOption.create());
    }

    /**
     * Returns the comma-joined field list for loading adjustment records, covering the three
     * header fields updated above plus the e_ prefixed fields.
     */
    public static String getAdjExchRecordSelector() {
        List<String> selectors = new ArrayList<>(16);
        selectors.add("id");
        selectors.add("org");
        selectors.add("isadjexch");
        selectors.add("gainloss");
        selectors.add("adjexchmode");
        selectors.add("adjexchdate");
        selectors.add("e_fromcurr");
        selectors.add("e_tocurr");
        selectors.add("e_exratetable");
        selectors.add("e_exratedate");
        selectors.add("e_exrate");
        selectors.add("e_quotation");
        return String.join(",", selectors);
    }

    /**
     * 删除本期调汇单，存在已生成凭证的调汇单时报错
     *
     * @param periodId
     * @param orgId
     * @param bizSystem
     */
    private void deleteAdjExch(Long periodId, Long orgId, String bizSystem) {
        // Period, org and bizsystem are combined into one filter. The voucher check passes
        // isvoucher as a second filter, so any vouchered bill in scope throws KDBizException
        // before anything is deleted.
        QFilter exitFilter = new QFilter("period.id", "=", periodId);
        exitFilter.and(new QFilter("org.id", "=", orgId));
        exitFilter.and(new QFilter("bizsystem", "=", bizSystem));

        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        boolean isVoucherAdjExchBillTap = QueryServiceHelper.exists("ap_adjexchbill", new QFilter[]{exitFilter, isVoucherFilter});
        if (isVoucherAdjExchBillTap) {
            throw new KDBizException(ResManager.loadKDString("\u672c\u671f\u5b58\u5728\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u8c03\u6c47\u5355\uff0c\u8bf7\u5220\u9664\u540e\u91cd\u8bd5\u3002", "AdjExchBatchAsynchronousTask_1", "fi-arapcommon", new Object[0]));
        }

        // toArray passes the combined filter alone, so every ap_adjexchbill row for that org,
        // period and bizsystem is deleted; by this point none of them is vouchered.
        boolean exitsTap = QueryServiceHelper.exists("ap_adjexchbill", exitFilter.toArray());
        if (exitsTap) {
            DeleteServiceHelper.delete("ap_adjexchbill", exitFilter.toArray());
            logger.info("----- \u5220\u9664\u8c03\u6c47\u5355\uff1a\u7ec4\u7ec7\uff1a%s\uff0c\u671f\u95f4\uff1a%s\uff0c\u4e1a\u52a1\uff1a%s ------ ", orgId, periodId, bizSystem);
        }

    }

    /**
     * 根据不同的应用获取结算模式参数
     *
     * @param orgID
     * @param appID
     * @return
     */
    private Object getCurOrgSettleModel(Long orgID, String appID) {
        Object settleModel;
        // Only the exact lowercase "ar" reads AR parameter ar_003; any other appID, including
        // null, reads AP parameter ap_003.
        if ("ar".equals(appID)) {
            //直接获取参数中的设置
            settleModel = SystemParameterHelper.getARAppParameter(orgID, "ar_003");
        } else {
            //直接获取参数中的设置
            settleModel = SystemParameterHelper.getAPAppParameter(orgID, "ap_003");
        }
        return settleModel;
    }

    /**
     * 判断是否是应收
     *
     * @param bizSystem
     * @return true：应收；false：应付
     */
    private Boolean isAr(String bizSystem) {
        // Matches only the exact uppercase "AR"; null, "ar" or any other text returns false.
        return "AR".equals(bizSystem) ? true : false;
    }
}
