/*
 * Blocks audit of clearing bills whose clearing amounts would not fully settle their upstream
 * documents. validate() first calls getSourceId() to group source ids by source bill type. Receipt
 * and payment types carry entry ids, and validateRecOrPay checks each of their entries against
 * that entry's unsettled amount. All other types carry bill ids and are pooled; getSourceAmt()
 * turns them into a map from bill number to remaining amount (locked minus settled), which
 * validate(Map) compares with per-source-bill totals of the clearing rows. The isAr flag selects
 * the receivable or payable source entity and the error wording.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 清理结算性校验。
 */
public class LiquidationAuditValidator extends AbstractValidator {
    //true应收 false应付
    private Boolean isAr;

    /**
     * The flag must be non-null, because getSourceAmt and validate(Map) unbox it in their if
     * tests.
     */
    public LiquidationAuditValidator(Boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        //来源ID
        Map<String, Set<Long>> sourceMap = getSourceId();
        // Source ids are grouped by source bill type, so receipt and payment types issue one query
        // per type and all other types share one query, rather than one per bill.
        Set<Long> otherSourceIds = new HashSet<>(64);
        for (Map.Entry<String, Set<Long>> entry : sourceMap.entrySet()) {
            String sourceBillType = entry.getKey();
            Set<Long> sourceIds = entry.getValue();
            // Skips a type with no collected ids, so no query is issued with an empty IN list.
            if (sourceIds == null || sourceIds.size() <= 0) {
                continue;
            }
            // These four types are the same ones for which getSourceId collects source entry ids
            // rather than bill ids, so the ids here are entry ids.
            if ("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType)
                    || "cas_paybill".equals(sourceBillType) || "ap_paidbill".equals(sourceBillType)) {
                validateRecOrPay(sourceIds, sourceBillType);
            } else {
                // Ids of every non-receipt/payment type are merged, because getSourceAmt looks all
                // of them up in one entity chosen only by isAr.
                otherSourceIds.addAll(sourceIds);
            }
        }
        if (!otherSourceIds.isEmpty()) {
            Map<String, BigDecimal> sourceAmt = getSourceAmt(otherSourceIds);
            validate(sourceAmt);
        }
    }

    /**
     * 校验收付款
     * @param sourceIds 来源分录ids
     * @param billEntity entity
     */
    private void validateRecOrPay(Set<Long> sourceIds, String billEntity) {
        Map<Long, BigDecimal> sourceAmt = new HashMap<>(64);
        // The query is flattened to one row per entry, so each source entry id maps to that
        // entry's current unsettled amount.
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntity, "entry.id,entry.e_unsettledamt",
                new QFilter[]{new QFilter("entry.id", "in", sourceIds)});
        for (DynamicObject bill : bills) {
            Long entryId = bill.getLong("entry.id");
            BigDecimal unsettledAmt = bill.getBigDecimal("entry.e_unsettledamt");
            sourceAmt.put(entryId, unsettledAmt);
        }

        // Every bill in the batch is scanned, but a row whose source entry id is absent from this
        // type's query result is skipped below, so rows of other source types are not checked
        // here.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryInfo : entryCol) {
                // 上游项剩余可结算金额
                Long sourceEntryId = entryInfo.getLong("sourceentryid");
                if (sourceAmt.get(sourceEntryId) == null){
                    continue;
                }
                BigDecimal unsettledAmt = sourceAmt.get(sourceEntryId);
                // 清理金额
                BigDecimal clearAmt = entryInfo.getBigDecimal("unsettleamt");
                //如果上游项剩余可结算金额 != 清理金额
                if (unsettledAmt.compareTo(clearAmt) != 0) {
                    String message = String.format(ResManager.loadKDString("分录第%s行无法完全结算，请修改清理金额。",
                            "LiquidationAuditValidatoro_2", "fi-arapcommon"), entryInfo.getInt("seq"));
                    addErrorMessage(entity, message);
                }
            }
        }
    }

    /**
     * 校验逻辑
     *
     * @param sourceAmt 来源单据编号 -> 来源单剩余额度
     */
    private void validate(Map<String, BigDecimal> sourceAmt) {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            //仅校验单据状态为B的单据
            if (!"B".equals(billStatus)) {
                continue;
            }
            String billno = bill.getString("billno");
            String sourceBillType = bill.getString("sourcebilltype");
            // 收付款在上边判断
            if ("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType)
                    || "cas_paybill".equals(sourceBillType) || "ap_paidbill".equals(sourceBillType)) {
                // Receipt/payment-sourced bills were already checked per entry, and their rows
                // would not match keys in the bill-number map.
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
            // 相同来源单据，单据行合计
            Map<String, BigDecimal> liquidation = new HashMap<>(64);
            // Rows are totalled per source bill number. For example, rows of 30 and 70 from the
            // same source bill give 100.
            for (DynamicObject row : entry) {
                String sourceBillno = row.getString("sourcebillno");
                BigDecimal rowamt = row.getBigDecimal("unsettleamt");
                BigDecimal liquiAmt = liquidation.get(sourceBillno);
                // 同来源单据时累加
                if (liquiAmt == null){
                    liquidation.put(sourceBillno, rowamt);
                } else {
                    liquidation.put(sourceBillno, liquiAmt.add(rowamt));
                }
            }

            // 遍历判断
            for (Iterator<Map.Entry<String, BigDecimal>> iterator = liquidation.entrySet().iterator(); iterator.hasNext();){
                Map.Entry<String, BigDecimal> next = iterator.next();
                String key = next.getKey();
                BigDecimal value = next.getValue();
                // 对应源单剩余可结算
                BigDecimal sourcedifAmt = sourceAmt.get(key);
                // A source bill number missing from the queried amounts produces no error.
                if (sourcedifAmt == null) {
                    continue;
                }
                // 上游剩余可结算 != 同来源单据合计清理金额
                if (sourcedifAmt.compareTo(value) != 0){
                    String errorMessageTemplate =  ResManager.loadKDString("未清项清理单%1$s上游应付单%2$s存在在途下游单据，无法清理。",
                            "LiquidationAuditValidatoro_1", "fi-arapcommon");
                    // The payable wording is the default and is replaced by the receivable wording
                    // when isAr is true.
                    if (isAr){
                        errorMessageTemplate = ResManager.loadKDString("未清项清理单%1$s上游应收单%2$s存在在途下游单据，无法清理。",
                                "LiquidationAuditValidatoro_3", "fi-arapcommon");
                    }
                    String message = String.format(errorMessageTemplate, billno, key);
                    addErrorMessage(entity, message);
                }
            }
        }
    }

    /**
     * 获取来源Id，收付款取来源分录id，其他取来源单据id
     *
     * @return 来源单据类型 -> 来源id
     */
    public Map<String, Set<Long>> getSourceId() {
        //key(来源单据类型)-> 单据id或分录id
        Map<String, Set<Long>> map = new HashMap<>();
        // The source bill type is read from the header, so all rows of one bill land in the same
        // set. Because the values are sets, an id shared by several rows or bills is kept once.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billInfo = entity.getDataEntity();
            String sourceBillType = billInfo.getString("sourcebilltype");
            DynamicObjectCollection entry = billInfo.getDynamicObjectCollection("entryentity");
            Set<Long> sourceIds;
            for (DynamicObject row : entry) {
                // 收付款
                if ("cas_recbill".equals(sourceBillType) || "ar_receivedbill".equals(sourceBillType)
                        || "cas_paybill".equals(sourceBillType) || "ap_paidbill".equals(sourceBillType)) {
                    if (map.get(sourceBillType) == null) {
                        sourceIds = new HashSet<>(64);
                        Long sourceEntryId = row.getLong("sourceentryid");
                        sourceIds.add(sourceEntryId);
                        map.put(sourceBillType, sourceIds);
                    } else {
                        sourceIds = map.get(sourceBillType);
                        Long sourceEntryId = row.getLong("sourceentryid");
                        sourceIds.add(sourceEntryId);
                        map.put(sourceBillType, sourceIds);
                    }
                } else {
                    if (map.get(sourceBillType) == null) {
                        sourceIds = new HashSet<>(64);
                        Long sourceBillId = row.getLong("sourcebillid");
                        sourceIds.add(sourceBillId);
                        map.put(sourceBillType, sourceIds);
                    } else {
                        sourceIds = map.get(sourceBillType);
                        Long sourceBillId = row.getLong("sourcebillid");
                        sourceIds.add(sourceBillId);
                        map.put(sourceBillType, sourceIds);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 来源剩余额度
     * @param sourceIds 来源IDS
     * @return 来源单剩余额度
     */
    public Map<String, BigDecimal> getSourceAmt(Set<Long> sourceIds) {
        // 单据编号 -> 锁定金额减已结算金额的合计
        Map<String, BigDecimal> sourceAmt = new HashMap<>(64);
        // An empty id set returns an empty map without querying.
        if (sourceIds.size() <= 0) {
            return sourceAmt;
        }
        // 非收付款 应收单
        if (this.isAr) {
            // The query yields one row per entry, so each row's locked minus settled is summed by
            // bill number. For example, entries with 100 locked and 20 settled plus 50 locked and
            // 30 settled give 80 + 20 = 100.
            DynamicObjectCollection bills = QueryServiceHelper.query("ar_finarbill", "billno,entry.e_lockedamt,entry.e_settledamt",
                    new QFilter[]{new QFilter("id", "in", sourceIds)});
            for (DynamicObject bill : bills) {
                String billno = bill.getString("billno");
                BigDecimal difAmt = bill.getBigDecimal("entry.e_lockedamt").subtract(bill.getBigDecimal("entry.e_settledamt"));
                if (sourceAmt.get(billno) == null) {
                    sourceAmt.put(billno, difAmt);
                } else {
                    // 累加
                    BigDecimal positiondifAmt = sourceAmt.get(billno);
                    sourceAmt.put(billno, positiondifAmt.add(difAmt));
                }
            }
        } else{
            // The payable side repeats the same summation, using the detailentry entry and its
            // differently named amount fields.
            DynamicObjectCollection bills = QueryServiceHelper.query("ap_finapbill", "billno,detailentry.lockedamt,detailentry.settledamt",
                    new QFilter[]{new QFilter("id", "in", sourceIds)});
            for (DynamicObject bill : bills) {
                String billno = bill.getString("billno");
                BigDecimal difAmt = bill.getBigDecimal("detailentry.lockedamt").subtract(bill.getBigDecimal("detailentry.settledamt"));
                if (sourceAmt.get(billno) == null) {
                    sourceAmt.put(billno, difAmt);
                } else {
                    // 累加
                    BigDecimal positiondifAmt = sourceAmt.get(billno);
                    sourceAmt.put(billno, positiondifAmt.add(difAmt));
                }
            }
        }
        return sourceAmt;
    }
}
