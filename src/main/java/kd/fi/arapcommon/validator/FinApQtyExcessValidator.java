/*
 * Warns when the base quantity pushed from purchase-in entries (im_purinbill) into downstream
 * bills of entityName exceeds what each entry still holds. validate keeps only the submitted bills
 * whose head source type is im_purinbill. directBillValidator then totals this submission's
 * quantities per source entry and loads the purchase-in bills. It calls calculateAllPurBillQtyMap
 * to add the quantities of other existing downstream entries found through BOTPHelper.
 * directBillValidator returns messages keyed by purchase-in entry id, and validate attaches at
 * most one of them to each bill through addMessage.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

@Deprecated
public class FinApQtyExcessValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(FinApQtyExcessValidator.class);

    protected String entityName = "ap_finapbill";

    /**
     * Built from entityName while this class's field initializers run, so a subclass that gives
     * entityName another value must also replace billModel, or field names keep following
     * ap_finapbill.
     */
    protected BillModel billModel = BillModelFactory.getModel(entityName);

    @Override
    public Set<String> preparePropertys() {
        // Head source type plus the entry fields used to link rows to purchase-in entries and to
        // sum their quantities.
        Set<String> selectors = new HashSet<>(8);
        selectors.add(billModel.HEAD_SOURCEBILLTYPE);
        selectors.add(billModel.E_SEQ);
        selectors.add(billModel.E_SOURCEBILLID);
        selectors.add(billModel.E_SOURCEBILLENTRYID);
        selectors.add(billModel.E_BASEUNITQTY);
        return selectors;
    }

    @Override
    public void validate() {
        logger.info("FinApQtyExcessValidator entityName is : " + entityName);
        // 源单为采购入库单的下游单据
        List<ExtendedDataEntity> directPurInAps = new ArrayList<>(64);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            // Bills from other sources are left unchecked.
            if ("im_purinbill".equals(finApBill.getString(billModel.HEAD_SOURCEBILLTYPE))) {
                directPurInAps.add(dataEntity);
            }
        }

        logger.info("FinApQtyExcessValidator validate size : " + directPurInAps.size());

        if (directPurInAps.isEmpty()) {
            return;
        }

        // 计算采购入库单的下游基本数量总和是否超出其数量
        Map<Long, String> excessPurInMessage = directBillValidator(directPurInAps);

        // No purchase-in entry is over its limit, so no bill gets a message.
        if (ObjectUtils.isEmpty(excessPurInMessage)) {
            return;
        }

        //为超额的分录行添加提示信息
        for (ExtendedDataEntity directPurInAp : directPurInAps) {
            DynamicObject bill = directPurInAp.getDataEntity();
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailRow : detailEntry) {
                long eSourceEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
                // Messages are keyed by purchase-in entry id, so every row pointing at an
                // over-limit entry matches, even rows in different bills.
                String excessMessage = excessPurInMessage.get(eSourceEntryId);
                if (excessMessage == null) {
                    continue;
                }
                String message = ResManager.loadKDString("存在超额下推风险，分录第%1$s行%2$s", "FinApQtyExcessValidator_0", "fi-arapcommon", new Object[0]);
                // The row's seq fills %1$s and the upstream detail fills %2$s.
                addMessage(directPurInAp, String.format(message, detailRow.getInt("seq"), excessMessage));
                // 该单存在超额即停止，继续校验下一张单据
                break;
            }
        }
    }


    protected Map<Long, String> directBillValidator(List<ExtendedDataEntity> directPurInEntities) {
        // 采购入库单
        Set<Long> purBillIds = new HashSet<>(64);
        // 采购入库单对应的当前财务应付单分录ID
        Set<Long> needRemoveFinApEntryIds = new HashSet<>(64);
        // 当前计算的采购入库单明细数量 Map<入库单分录ID ,数量>
        Map<Long, BigDecimal> calculatePurBillQtyMap = new HashMap<>(64);
        // 构造采购入库单号、当前提交单据分录与采购入库单分录行映射，存在直接从采购入库单下推的情况
        for (ExtendedDataEntity entity : directPurInEntities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailRow : detailEntry) {
                // Remembered so that calculateAllPurBillQtyMap can leave these rows out when
                // adding existing downstream quantities, which would otherwise be counted twice.
                needRemoveFinApEntryIds.add(detailRow.getLong("id"));
                purBillIds.add(detailRow.getLong(billModel.E_SOURCEBILLID));
                // 先计算本次提交下游单的数量，也就是已下推的数量
                long purEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
                // Several rows, even across bills, may point at one purchase-in entry; their
                // quantities are summed, for example 3 and 2 give 5.
                BigDecimal baseQty = calculatePurBillQtyMap.getOrDefault(purEntryId, BigDecimal.ZERO);
                baseQty = baseQty.add(detailRow.getBigDecimal(billModel.E_BASEUNITQTY));
                calculatePurBillQtyMap.put(purEntryId, baseQty);
            }
        }

        if (purBillIds.isEmpty()) {
            // Reached only when the bills have no entry rows.
            return new HashMap<>(8);
        }
        // 查询上游采购入库单数量信息
        QFilter filter = new QFilter("id", "in", purBillIds);
        String selectors = "billno,billentry.id,billentry.baseqty,billentry.entrysettleorg,billentry.returnbaseqty";
        DynamicObject[] purInBills = BusinessDataServiceHelper.load("im_purinbill",
                selectors, new QFilter[]{filter});
        // 采购入库单明细ID
        List<Long> purInEntryIds = new ArrayList<>(64);
        // 结算组织ID
        Set<Long> orgIds = new HashSet<>(64);
        // 收集上游采购入库单分录ID及结算组织
        for (DynamicObject purInBill : purInBills) {
            DynamicObjectCollection billEntry = purInBill.getDynamicObjectCollection("billentry");
            for (DynamicObject detailRow : billEntry) {
                purInEntryIds.add(detailRow.getLong("id"));
                // Settlement orgs later limit which existing downstream bills are counted, matched
                // against their head org.
                orgIds.add(detailRow.getLong("entrysettleorg.id"));
            }
        }
        // 累加同源的其他下游单分录数量
        calculateAllPurBillQtyMap(calculatePurBillQtyMap, purInEntryIds, orgIds, needRemoveFinApEntryIds);
        // 上游采购入库明细数量总和是否超额校验
        Map<Long, String> result = new HashMap<>(64);
        // One label when entityName is ap_finapbill and the other for any other entity.
        String billName = "ap_finapbill".equals(entityName) ? ResManager.loadKDString("财务应付单", "FinApQtyExcessValidator_1", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("暂估应付单", "FinApQtyExcessValidator_2", "fi-arapcommon", new Object[0]);
        // 遍历采购入库单，判断下游单汇总数量是否大于采购入库单数量
        for (DynamicObject purInBill : purInBills) {
            DynamicObjectCollection billEntry = purInBill.getDynamicObjectCollection("billentry");
            for (DynamicObject purInRow : billEntry) {
                // 采购入库明细数量
                BigDecimal purInQty = purInRow.getBigDecimal("baseqty").subtract(purInRow.getBigDecimal("returnbaseqty"));
                // 下游单汇算明细数量总和
                BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInRow.getLong("id"), BigDecimal.ZERO);
                // 下游单汇算明细数量总和的绝对值应当不大于采购入库单数量的绝对值，且两者不能异号
                if (calculatePurBillQty.abs().compareTo(purInQty.abs()) <= 0 && calculatePurBillQty.multiply(purInQty).signum() >= 0) {
                    continue;
                }

                String message = ResManager.loadKDString(
                        "上游采购入库单%1$s所关联的%2$s基本数量[%3$s]总和大于采购入库单的基本数量-已退库基本数量[%4$s]，请检查。",
                        "FinApQtyExcessValidator_3", "fi-arapcommon", new Object[0]);

                // Keyed by purchase-in entry id, which validate matches against each row's source
                // entry id.
                result.put(purInRow.getLong("id"), String.format(message, purInBill.getString("billno"),
                        billName, calculatePurBillQty, purInQty));
            }
        }

        return result;
    }

    protected void calculateAllPurBillQtyMap(Map<Long, BigDecimal> calculatePurBillQtyMap,
                                             List<Long> purInEntryIds, Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // 反查当前所有业务数据应付单列表
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("im_purinbill", "billentry",
                purInEntryIds.toArray(new Long[0]), entityName);
        if (ObjectUtils.isEmpty(targetRowIdsMap)) {
            return;
        }
        List<Long> finApEntryIds = new ArrayList<>(64);
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            finApEntryIds.addAll(entry.getValue());
        }
        // 排除本次提交的分录，其数量已计入
        finApEntryIds.removeAll(needRemoveFinApEntryIds);
        // If the only downstream rows are this submission's, the totals stay as
        // directBillValidator computed them.
        if (ObjectUtils.isEmpty(finApEntryIds)) {
            return;
        }
        List<String> selectors = new ArrayList<>(8);
        selectors.add(billModel.ENTRY_PK);
        selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
        // Only downstream bills whose head org is one of the purchase-in settlement orgs are
        // counted.
        QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
        filter.and(new QFilter(billModel.ENTRY_PK, "in", finApEntryIds));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName,
                String.join(",", selectors), new QFilter[]{filter}, "");
        // Map<分录ID，应付单分录数量>
        Map<Long, BigDecimal> billEntryQtyMap = new HashMap<>(64);
        for (Row finApBill : finApDataSet) {
            billEntryQtyMap.put(finApBill.getLong(billModel.ENTRY_PK),
                    finApBill.getBigDecimal(billModel.E_BASEUNITQTY));
        }
        finApDataSet.close();
        // 下游应付单汇算明细数量应当取源单关联所有明细的同源下推之和
        for (Map.Entry<Long, Set<Long>> entrySet : targetRowIdsMap.entrySet()) {
            Long purInEntryId = entrySet.getKey();
            Set<Long> apEntryIds = entrySet.getValue();
            // The sets still hold this submission's entry ids, but the query excluded them, so
            // they add zero here, as do rows filtered out by org. Example: entry 100 has 5 from
            // this submission plus one other downstream row of 4, giving 9.
            BigDecimal calculatePurBillQty = calculatePurBillQtyMap.getOrDefault(purInEntryId, BigDecimal.ZERO);
            for (Long apEntryId : apEntryIds) {
                BigDecimal apEntryQty = billEntryQtyMap.getOrDefault(apEntryId, BigDecimal.ZERO);
                calculatePurBillQty = calculatePurBillQty.add(apEntryQty);
            }
            calculatePurBillQtyMap.put(purInEntryId, calculatePurBillQty);
        }
    }
}
