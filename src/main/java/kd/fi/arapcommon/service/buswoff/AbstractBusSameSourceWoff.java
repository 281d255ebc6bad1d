/*
 * Links financial entries to the business entries they came from: a pair matches when both carry
 * the same source bill entry id. getSrcBusQFilter limits the business query to the entry ids found
 * on the financial rows. match indexes business rows by that id and pairs each financial row
 * through the index; fee bill types also need the same line type and expense item. Deleting links
 * locks the source business documents and re-matches them before writing back, as in the
 * field-based matcher.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 勾销服务基类
 * <p>
 * 场景是：根据源单分录ID相同的业务单据建立勾销关系
 */
public abstract class AbstractBusSameSourceWoff extends AbstractBusWoffService {

    /**
     * The source-row map is ignored, so an assigned write-off is the same as a normal one for
     * these financial ids.
     */
    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        // 该场景不使用指定的源单行，直接执行业务勾销
        return busWoff(finIds);
    }

    /**
     * 获取单据的匹配字段
     *
     * @return key：财务单据字段，value：业务单据字段
     */
    @Override
    protected Map<String, String> getOtherMatchField() {
        // The source-entry pair goes in first and the common pairs are added after it, so a common
        // entry with the same financial key replaces it.
        Map<String, String> matchFieldMapCommon = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(1);
        // 根据源单分录ID相等匹配
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID, busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID);
        matchFieldMap.putAll(matchFieldMapCommon);
        return matchFieldMap;
    }

    /**
     * No extra match fields are added here, because matching is done by source entry id in match
     * rather than by a field list.
     */
    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {
        // 不需要额外的匹配字段
    }

    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        List<String> selector = super.getFinSelector(finMatchFields);
        // Org and amount basis are read here only as data for the record calculation, because this
        // subclass has no match-field list to carry them.
        selector.add(finModel.HEAD_ORG);
        selector.add("payproperty.isbasedonamt");
        selector.add("currency.amtprecision");
        selector.add("basecurrency.amtprecision");
        selector.add(finModel.HEAD_EXCHANGERATE);
        selector.add(finModel.HEAD_QUOTATION);
        selector.add(finModel.HEAD_ISINCLUDETAX);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);
        selector.add(finModel.ENTRY + "." + finModel.E_UNITPRICE);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE);
        return selector;
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {
        // 不需要额外的匹配字段
    }

    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        // The invoiced quantity and untaxed amount columns are added to the base business
        // selector.
        List<String> selector = super.getBusSelector(matchFields);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);
        return selector;
    }

    /**
     * 根据财务单据的源单分录ID获取业务单据过滤条件
     *
     * @param finDataSet 财务单据数据集
     * @return 业务单据过滤条件，没有源单分录ID时返回 null
     */
    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        QFilter filter = super.getSrcBusQFilter(finDataSet);
        Set<Long> srcEntryIdSet = new HashSet<>(8);
        // A copy is walked so the financial data set is still available to match. Example: source
        // entry values empty, 0, 12 and 12 give the set {12}.
        for (Row row : finDataSet.copy()) {
            if (!ObjectUtils.isEmpty(row.get(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID))) {
                Long srcEntryId = row.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID);
                if (srcEntryId != 0) {
                    srcEntryIdSet.add(srcEntryId);
                }
            }
        }
        // When no row has a usable source entry id, null is returned instead of the base filter.
        if (!ObjectUtils.isEmpty(srcEntryIdSet)) {
            filter.and(busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID, "in", srcEntryIdSet);
        } else {
            filter = null;
        }
        return filter;
    }

    /**
     * 根据匹配条件匹配勾销
     *
     * @return 财务单的分录根据匹配条件匹配到业务单据的分录列表
     */
    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
        Map<Long, Row> busRowMap = new HashMap<>(8);
        for (Row row : busDataSet) {
            // putIfAbsent keeps only the first business row for each source entry id. If rows A
            // and B both carry id 1001, a financial row with 1001 is matched only to A.
            busRowMap.putIfAbsent(row.getLong(busModel.ENTRY + "." + busModel.E_SOURCEBILLENTRYID), row);
        }
        // 以财务单为中心的可开票记录, 单次匹配过程中共享
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        // 以源业务单据为中心的可勾销记录, 单次匹配过程中共享
        Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);
        // Financial rows are handled in data-set order, and the two maps above carry running
        // totals from one row to the next.
        for (Row finRow : finDataSet) {
            // 根据源单分录ID确定业务单据
            Long srcBusEntryId = finRow.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID);
            // A financial row with no source entry id, or one whose id has no business row in the
            // index, gets no record.
            if (ObjectUtils.isEmpty(srcBusEntryId)) {
                continue;
            }
            Row busRow = busRowMap.get(srcBusEntryId);
            if (busRow == null) {
                continue;
            }
            String billTypeNum = busRow.getString("billtype.number");
            Long finLineTypeId = finRow.getLong(finModel.ENTRY + "." + finModel.E_LINETYPE);
            Long finexpenseItemId = finRow.getLong(finModel.ENTRY + "." + finModel.E_EXPENSEITEM);
            // For the two fee bill types, the financial row and the business row must have the
            // same line type and the same expense item; otherwise the row is skipped.
            if ("ap_busbill_salefee_BT_S".equals(billTypeNum) || "ap_busbill_purfee_BT_S".equals(billTypeNum)) {
                Long busLineTypeId = busRow.getLong(busModel.ENTRY + "." + busModel.E_LINETYPE);
                Long expenseItem = busRow.getLong(busModel.ENTRY + "." + busModel.E_EXPENSEITEM);
                // 费用类单据的行类型和费用项目相等才勾销
                if (!finLineTypeId.equals(busLineTypeId) || !expenseItem.equals(finexpenseItemId)) {
                    continue;
                }
            }
            // dealWoffRecord returns null when no record should be made, and such pairs are left
            // out.
            BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow, busEnableWoffRecordListVO, busRow);
            if (woffRecordVO != null) {
                woffRecordListVO.add(woffRecordVO);
            }
        }
        return woffRecordListVO;
    }

    @Override
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        BusWoffHelper.calculatorFinInvoice(this.finModel, finRow, finEnableInvoiceVO, busWoffRecordVO);
    }

    @Override
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        // The batch size from the base class controls how many records BusWoffHelper writes back
        // at a time.
        int batchSize = getBusWoffBatchSize();
        BusWoffHelper.writeBackSrcBusEntry(busWoffParam.getBusEntity(), srcBusIdSet, woffRecordListVO, batchSize);
    }

    @Override
    protected Object[] prepareDelWoff(BusWoffResult result) {

        Set<Long> delWoffIds = new HashSet<>(8);
        List<BusWoffRecordVO> woffRecordListVO = this.getWoffRecordVO(result, delWoffIds);
        // Write-back runs only when records exist, but the delete ids are returned either way. An
        // empty set gives an empty array, not null.
        if (!woffRecordListVO.isEmpty()) {
            // 回写源业务单据
            this.writeBackSrcBusEntry(woffRecordListVO);
        }
        return delWoffIds.toArray();
    }

    /**
     * 加锁后按勾销记录重新匹配，回写源业务单据
     *
     * @param woffRecordListVO 勾销关系实体列表
     */
    private void writeBackSrcBusEntry(List<BusWoffRecordVO> woffRecordListVO) {
        if (ObjectUtils.isEmpty(woffRecordListVO)) {
            return;
        }

        // 1. 加锁控制并发
        Set<Long> srcBusIdSet = woffRecordListVO.stream().map(BusWoffRecordVO::getSrcBusId).collect(Collectors.toSet());
        // The distinct source business ids are logged and then locked under the "woff" key before
        // their rows are reloaded.
        logger.info("----------BusWoffService \u9700\u8981\u52a0\u9501\u63a7\u5236\u5e76\u53d1\u7684\u6700\u521d\u6e90\u6682\u4f30\u5355ID\u96c6\u5408 \uff1a"
                + srcBusIdSet);
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);

        // 2. 获取参与匹配的字段
        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);

        // 3. 获取源业务单数据集
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
        // Without source business rows or related financial rows, the method returns before
        // woffMatch, so nothing is written back.
        if (ObjectUtils.isEmpty(srcBusDataSet)) {
            return;
        }

        // 4. 获取相关的财务单数据集
        DataSet finDataSet = getFinDataSet(finMatchFields);
        if (ObjectUtils.isEmpty(finDataSet)) {
            return;
        }

        // 5. 按勾销记录执行匹配
        woffMatch(finDataSet, finMatchFields, srcBusDataSet, busMatchFields, woffRecordListVO, true, true);
    }
}
