/*
 * Writes off AR estimated business bills (ar_busbill) from AR prepaid financial bills
 * (ar_finarbill) whose source is an AP financial bill, in PREPAID mode. It either takes the
 * financial-entry to business-entry relations given by the caller, or derives them by walking from
 * each AR entry to its source AP entry, then to that entry's upstream AP estimated entry, then
 * down to the AR estimated entry pushed from it. The derived relations are stored in the shared
 * busWoffParam map, which the bus filter and match hooks both read. Undoing a write-off reverses
 * the write-back under a lock on the source business bills.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 代垫凭证核销业务单
 */
public class BusPrepaidWoffFromFinAr extends AbstractBusWoffService {

    /**
     * 代垫凭证核销业务单据
     *
     * @param finIds               代垫凭证ID
     * @param sourceBusBFRowMap    要核销的应收暂估单分录关系（key为应收代垫单分录ID，value为要核销的应收暂估单分录BFRowId）
     */
    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        // The overridden hooks below read busWoffParam, finModel and busModel, so the parameters
        // must be set up before busWoff runs.
        initBusWoffParam(finIds, sourceBusBFRowMap);
        return busWoff(finIds);
    }

    @Override
    protected void initBusWoffParam(Set<Long> billIds){
        // The financial side is ar_finarbill and the business side is ar_busbill; the numeric
        // string is passed through as the write-off rule id.
        busWoffParam = new BusWoffParam("ar_finarbill", "ar_busbill", billIds,
                "697561685841434624", WoffModeEnum.PREPAID);
        finModel = (FinBillModel) BillModelFactory.getModel("ar_finarbill");
        busModel = (BusBillModel) BillModelFactory.getModel("ar_busbill");
    }

    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        // Adds the extra header and entry fields needed for amount and tax conversion to the base
        // selector; precision, rate, quotation and price fields feed the prepaid calculation.
        List<String> selector = super.getFinSelector(finMatchFields);
        selector.add(finModel.HEAD_SOURCEBILLTYPE);
        selector.add(finModel.HEAD_BILLTYPE);
        // 币别精度
        selector.add("currency.amtprecision");
        // 本位币币别精度
        selector.add("basecurrency.amtprecision");
        // 汇率和换算方式
        selector.add(finModel.HEAD_EXCHANGERATE);
        selector.add(finModel.HEAD_QUOTATION);
        // 是否含税
        selector.add(finModel.HEAD_ISINCLUDETAX);
        // 源单ID
        selector.add(finModel.ENTRY + "." + finModel.E_SOURCEBILLID);
        // 应收暂估核销应收代垫用到的财务字段
        selector.add(finModel.ENTRY + "." + finModel.E_TAXRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);
        selector.add(finModel.ENTRY + "." + finModel.E_UNITPRICE);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE);
        return selector;
    }

    @Override
    protected QFilter getFinQFilter() {
        // Narrows the base filter to AR financial bills whose source bill type is ap_finapbill, so
        // only bills pushed from AP bills are handled.
        return super.getFinQFilter().and(BusWoffHelper.getFinArQFilter())
                .and(finModel.HEAD_SOURCEBILLTYPE, "=", "ap_finapbill");
    }

    /**
     * 获取需要核销的业务单的qfilter
     * 1.优先使用由外部传入的财务单分录与源业务单分录的关系
     * 2.否则通过应收代垫单的源应付单及其上游应付暂估单，查找下游应收暂估单
     */
    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        // This is the live map inside busWoffParam: entries derived below are put straight into
        // it, and match later reads the same map.
        Map<Long, BFRowId> sourceBusBFRowMap = busWoffParam.getSourceBusBFRowMap();
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            Map<Long, Long> srcFinApTofinArMap = new HashMap<>(8);
            // 源应付单id
            Set<Long> srcFinApIdSet = new HashSet<>(2);

            // 收集代垫类型应收单的源应付单分录
            for (Row row : finDataSet.copy()) {
                // A row is collected as a prepaid row only when its bill type is none of the four
                // listed AR types.
                long billtypeId = row.getLong(finModel.HEAD_BILLTYPE);
                if (BillTypeConsts.ARFIN_STANDARD.compareTo(billtypeId) != 0
                        && BillTypeConsts.ARFIN_SERSAL.compareTo(billtypeId) != 0
                        && BillTypeConsts.ARFIN_EXPENSE.compareTo(billtypeId) != 0
                        && BillTypeConsts.ARFIN_BORROW.compareTo(billtypeId) != 0) {
                    // 应付单分录行id -> 应收代垫单分录行id
                    srcFinApTofinArMap.put(row.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLENTRYID), row.getLong(finModel.ENTRY_PK));
                    // 源应付单id
                    srcFinApIdSet.add(row.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLID));
                }
            }

            // Null means there is nothing to write off; it is returned at each step where the
            // chain yields no rows.
            if (ObjectUtils.isEmpty(srcFinApTofinArMap)) {
                return null;
            }

            // 查询勾选了代垫的源应付单分录
            QFilter srcFinApFilter = new QFilter("id", "in", srcFinApIdSet)
                    .and("detailentry.id", "in", srcFinApTofinArMap.keySet())
                    .and("detailentry.e_prepaid", "=", Boolean.TRUE);
            // Only AP entries that belong to the collected AP bills, are sources of the collected
            // AR entries and carry the e_prepaid flag come back.
            DataSet srcFinApDataSet = QueryServiceHelper.queryDataSet("PrepaidWoff-querySrcFinAp",
                    "ap_finapbill",
                    "id,sourcebilltype,detailentry.id,detailentry.e_sourcebillid,detailentry.e_sourcebillentryid",
                    new QFilter[]{srcFinApFilter}, "");
            if (!srcFinApDataSet.hasNext()) {
                return null;
            }
            Map<Long, Long> srcBusApTofinApMap = new HashMap<>(8);
            // 应付暂估业务单id
            Set<Long> srcBusApIdSet = new HashSet<>(2);
            // 源单不是应付暂估单的应付单分录id -> 单据id
            Map<Long, Long> finApEntryIdToBillId = new HashMap<>(8);
            for (Row row : srcFinApDataSet) {
                // An AP entry pushed directly from ap_busbill already holds its source business
                // entry; any other AP entry is resolved through the BOTP link records below.
                if ("ap_busbill".equals(row.getString("sourcebilltype"))) {
                    // 应付暂估业务单分录行ID -> 应付代垫单分录行ID
                    srcBusApTofinApMap.put(row.getLong("detailentry.e_sourcebillentryid"), row.getLong("detailentry.id"));
                    srcBusApIdSet.add(row.getLong("detailentry.e_sourcebillid"));
                } else {
                    // 应付代垫单的分录及单据id
                    finApEntryIdToBillId.put(row.getLong("detailentry.id"), row.getLong("id"));
                }
            }

            if (!ObjectUtils.isEmpty(finApEntryIdToBillId)) {
                // 查询应付代垫单的上游应付暂估业务单
                Map<Long, BFRowId> sourceBusApBFRowMap = BOTPHelper.loadNearSrcBFRowIdMap("ap_finapbill", "detailentry", finApEntryIdToBillId.values().toArray(new Long[0]),
                        finApEntryIdToBillId.keySet().toArray(new Long[0]), "ap_busbill");
                for (Map.Entry<Long, BFRowId> sourceBusApBFRowEntry : sourceBusApBFRowMap.entrySet()) {
                    // 源分录ID和源单ID
                    BFRowId srcBusApBFRowId = sourceBusApBFRowEntry.getValue();
                    // 应付暂估业务单分录行ID -> 应付代垫单分录行ID
                    srcBusApTofinApMap.put(srcBusApBFRowId.getEntryId(), sourceBusApBFRowEntry.getKey());
                    // 应付暂估业务单单ID
                    srcBusApIdSet.add(srcBusApBFRowId.getBillId());
                }
            }

            if (ObjectUtils.isEmpty(srcBusApTofinApMap)) {
                return null;
            }

            // 过滤掉非代垫的应付暂估单据
            QFilter srcBusApFilter = new QFilter("id", "in", srcBusApIdSet).and(
                    "entry.id", "in", srcBusApTofinApMap.keySet());
            srcBusApFilter.and("entry.e_prepaid", "=", Boolean.TRUE);

            // Keeps only upstream AP estimated entries that are themselves flagged e_prepaid.
            DataSet srcBusApDataSet = QueryServiceHelper.queryDataSet("PrepaidWoff-querySrcBusAp",
                    "ap_busbill",
                    "id,entry.id",
                    new QFilter[]{srcBusApFilter}, "");
            if (!srcBusApDataSet.hasNext()) {
                return null;
            }

            // 代垫的应付暂估业务单分录id -> 单据id
            Map<Long, Long> busApEntryIdToBillId = new HashMap<>(8);
            for (Row row : srcBusApDataSet) {
                busApEntryIdToBillId.put(row.getLong("entry.id"), row.getLong("id"));
            }

            // 根据应付暂估可以核销的业务单的行ids，查询下游应收暂估（可核销的）业务单
            Map<Long, List<BFRowId>> targetBusBFRowIdsMap = BOTPHelper.loadTarBFRowIdMap("ap_busbill",
                    "entry", busApEntryIdToBillId.values().toArray(new Long[0]),
                    busApEntryIdToBillId.keySet().toArray(new Long[0]), busWoffParam.getBusEntity());

            // Closes the chain. Example: AR entry 10 from AP entry 20, AP entry 20 from AP
            // estimated entry 30, and entry 30 pushed to AR estimated entry 40 of bill 4, gives 10
            // -> (bill 4, entry 40). Only the first downstream row of each AP estimated entry is
            // used.
            for (Map.Entry<Long, List<BFRowId>> targetBusRowIdEntry : targetBusBFRowIdsMap.entrySet()) {
                // 应付暂估业务单分录行ID -> 应付代垫单分录行ID
                Long finApEntryId = srcBusApTofinApMap.get(targetBusRowIdEntry.getKey());
                // key为应收代垫单分录ID，value为要核销的目标应收暂估单分录
                sourceBusBFRowMap.put(srcFinApTofinArMap.get(finApEntryId), targetBusRowIdEntry.getValue().get(0));
            }
        } else {
            // When the caller supplied relations, the derivation above is skipped and those
            // relations are used as given.
            logger.info("----------代垫冲回分录关系由服务外部传入----------");
        }

        // 没有可核销的业务单分录
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            return null;
        }

        // Gathers bill and entry ids from the relations so the base filter is limited to exactly
        // those business entries.
        Set<Long> srcBusIds = new HashSet<>(8);
        Set<Long> srcBusEntryIds = new HashSet<>(sourceBusBFRowMap.size());
        for (Map.Entry<Long, BFRowId> bfRowIdEntry : sourceBusBFRowMap.entrySet()) {
            BFRowId bfRowId = bfRowIdEntry.getValue();
            srcBusIds.add(bfRowId.getBillId());
            srcBusEntryIds.add(bfRowId.getEntryId());
        }
        // 取主键即源单分录id为条件值构建qfilter
        return super.getSrcBusQFilter(finDataSet).and("id", "in", srcBusIds)
                .and(busModel.ENTRY_PK, "in", srcBusEntryIds);
    }

    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        // Adds the invoiced quantity and invoiced no-tax amount of each business entry to the base
        // selector.
        List<String> selector = super.getBusSelector(matchFields);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);
        return selector;
    }

    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        // An empty list is returned when there are no relations, so nothing is written off.
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
        Map<Long, BFRowId> sourceBusBFRowMap = busWoffParam.getSourceBusBFRowMap();
        if (ObjectUtils.isEmpty(sourceBusBFRowMap)) {
            return woffRecordListVO;
        }
        // 业务单分录ID -> 业务单行
        Map<Long, Row> busRowMap = new HashMap<>(8);
        // Indexes business rows by entry primary key so each financial row can find its related
        // business row.
        for (Row row : busDataSet) {
            busRowMap.put(row.getLong(busModel.ENTRY_PK), row);
        }
        // Both maps are passed to every dealWoffRecord call in the loop, so what is kept in them
        // carries over from one financial row to the next.
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);
        for (Row finRow : finDataSet) {
            // Financial rows without a relation, or whose related business entry id is empty, are
            // skipped.
            BFRowId srcBusRowId = sourceBusBFRowMap.get(finRow.getLong(finModel.ENTRY_PK));
            if (srcBusRowId == null) {
                continue;
            }
            Long srcBusEntryId = srcBusRowId.getEntryId();
            if (ObjectUtils.isEmpty(srcBusEntryId)) {
                continue;
            }
            BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finRow, busEnableWoffRecordListVO, busRowMap.get(srcBusEntryId));
            if (woffRecordVO != null) {
                woffRecordListVO.add(woffRecordVO);
            }
        }
        return woffRecordListVO;
    }

    @Override
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        // The amounts for the financial side are worked out by BusWoffHelper.calculatorFinInvoice
        // from the finance model and row.
        BusWoffHelper.calculatorFinInvoice(finModel, finRow, finEnableInvoiceVO, busWoffRecordVO);
    }

    @Override
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        // The write-back on the source business entries runs in batches of the configured size.
        int batchSize = getBusWoffBatchSize();
        BusWoffHelper.writeBackSrcBusEntry(busWoffParam.getBusEntity(), srcBusIdSet, woffRecordListVO, batchSize);
    }

    @Override
    protected Object[] prepareDelWoff(BusWoffResult result) {
        // 查询当前财务单生成的代垫核销业务单
        QFilter filter = new QFilter(busModel.HEAD_SRCFINBILLID, "in", busWoffParam.getBillIds())
                .and(busModel.HEAD_BILLSRCTYPE, "=", busWoffParam.getWoffMode().getValue());
        // Finds the write-off business bills created from these financial bills in PREPAID mode,
        // one row per entry, with their source bill, source entry, quantity and amount.
        DataSet woffDataSet = QueryServiceHelper.queryDataSet("prepaidPrepareDelWoff",
                busWoffParam.getBusEntity(),
                "id, srcfinbillid, billsrctype, entry.id, entry.e_srcbillid, entry.e_srcentryid, entry.e_quantity, entry.e_amount",
                new QFilter[]{filter}, "");
        // key-核销业务单分录ID，value-核销业务单ID
        Map<Long, Long> delWoffIdMap = new HashMap<>(8);
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
        for (Row row : woffDataSet) {
            // The result collects the financial and source business bill ids so the caller can see
            // which bills were affected.
            result.getFinBillIds().add(row.getLong(busModel.HEAD_SRCFINBILLID));
            result.getSrcBusBillIds().add(row.getLong("entry.e_srcbillid"));
            delWoffIdMap.put(row.getLong("entry.id"), row.getLong("id"));
            BusWoffRecordVO vo = new BusWoffRecordVO(row.getLong(busModel.HEAD_SRCFINBILLID),
                    row.getLong("entry.e_srcbillid"), row.getLong("entry.e_srcentryid"), row.getLong("id"),
                    row.getBigDecimal("entry.e_quantity"), row.getBigDecimal("entry.e_amount"));
            vo.setWoffBusEntryId(row.getLong("entry.id"));
            woffRecordListVO.add(vo);
        }

        // Null is returned when no write-off bills exist, and in that case no write-back is done.
        if (woffRecordListVO.isEmpty()) {
            return null;
        }
        // The source entries are reversed before the ids are handed back. The returned array holds
        // one bill id per entry, so a bill with several entries appears several times.
        writeBackSrcBusEntry(delWoffIdMap, woffRecordListVO);
        return delWoffIdMap.values().toArray();
    }

    /**
     * 根据源单Id回写情况
     */
    private void writeBackSrcBusEntry(Map<Long, Long> delWoffIdMap, List<BusWoffRecordVO> woffRecordListVO) {
        if (ObjectUtils.isEmpty(woffRecordListVO)) {
            return;
        }

        // Locks the source business bills within the transaction before their data is read, so
        // concurrent write-offs on the same bills are kept apart.
        Set<Long> srcBusIdSet = woffRecordListVO.stream().map(BusWoffRecordVO::getSrcBusId).collect(Collectors.toSet());
        //控制并发
        logger.info("----------BusWoffService 需要加锁控制并发的最初源暂估单ID集合 ："+ srcBusIdSet);
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);

        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        // 初始化业务单据和财务单据回写参与核销回写的字段
        initMatchSelector(finMatchFields, busMatchFields);
        // Reloads the source business rows and the current financial rows with the same fields
        // used in a forward write-off, so the reversal works from up-to-date values.
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);

        // 获取查询者字段集合
        List<String> selector = getFinSelector(finMatchFields);
        DataSet finDataSet = QueryServiceHelper.queryDataSet("queryFin",
                busWoffParam.getFinEntity(), String.join(",", selector),
                new QFilter[]{new QFilter("id", "in", busWoffParam.getBillIds())}, "");

        int batchSize = getBusWoffBatchSize();
        // The reversal is done by BusWoffHelper.prepaidWoffMatch on these rows and the recorded
        // write-off amounts, in batches of the configured size.
        BusWoffHelper.prepaidWoffMatch(finModel, finDataSet, srcBusDataSet, woffRecordListVO, batchSize, true, true);
    }

}
