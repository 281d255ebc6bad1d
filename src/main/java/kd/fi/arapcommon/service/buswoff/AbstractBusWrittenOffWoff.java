/*
 * Builds and reverses business write-off bills for financial bills that have themselves been
 * written off (iswrittenoff), tying each reversing financial bill to the source financial bill it
 * reverses. getFinDataSet or unAuditValidate fills the srcFinIdToWrittenOff map (source financial
 * id to reversing financial id), and the filters, match, resetWoffBill and buildBusWoffResult read
 * that map, so they depend on it being filled first. match and prepareUnWoff split records by each
 * adjustment bill's source type and redo matching per type with fields from the subclass's
 * initMatchSelector. prepareUnWoff checks for over-reversal before undoing write-back, and
 * prepareDelWoff turns its findings into per-bill errors and returns the ids of the write-off
 * business bills tied to cleared reversing bills.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;

/**
 * Subclasses supply the per-type match fields and the validation message; the id map field is
 * instance state written by several methods, so all calls on one instance share it.
 */
public abstract class AbstractBusWrittenOffWoff extends AbstractBusWoffService{

    //源财务单ID -> 冲销财务单ID
    private Map<Long,Long> srcFinIdToWrittenOff = new HashMap<>(2);
    /**
     * The BOTP row map is not used here; assignment falls back to plain busWoff over the given
     * financial ids.
     */
    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long,BFRowId> sourceBusBFRowMap) {
        return busWoff(finIds);
    }

    /**
     * Pairs the financial and business entry fields for group number, group seq and core bill
     * type, number and entry seq; the common fields are put last, so on a key clash the common
     * mapping replaces these.
     */
    @Override
    protected Map<String, String> getOtherMatchField() {
        Map<String, String> matchFieldMapCommon = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(2);
        matchFieldMap.put(finModel.ENTRY + ".groupnumber", busModel.ENTRY + ".groupnumber");
        matchFieldMap.put(finModel.ENTRY + ".groupseq", busModel.ENTRY + ".groupseq");
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLTYPE, busModel.ENTRY + "." + busModel.E_COREBILLTYPE);
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLNO, busModel.ENTRY + "." + busModel.E_COREBILLNO);
        matchFieldMap.put(finModel.ENTRY + "." + finModel.E_COREBILLENTRYSEQ, busModel.ENTRY + "." + busModel.E_COREBILLENTRYSEQ);
        matchFieldMap.putAll(matchFieldMapCommon);
        return matchFieldMap;
    }

    /**
     * Selects the source financial bills (the map keys), not the reversing bills; the set is empty
     * until getFinDataSet or unAuditValidate has filled the map.
     */
    @Override
    protected QFilter getFinQFilter() {
        return new QFilter("id","in",srcFinIdToWrittenOff.keySet());
    }

    /**
     * Only the org and isbasedonamt fields are checked for presence; the rest are appended
     * regardless of what the inherited selector already holds.
     */
    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        List<String> selector = super.getFinSelector(finMatchFields);

        if(!selector.contains(finModel.HEAD_ORG)){
            selector.add(finModel.HEAD_ORG);
        }
        if(!selector.contains("payproperty.isbasedonamt")){
            selector.add("payproperty.isbasedonamt");
        }
        selector.add("asstact.masterid");
        selector.add("currency.amtprecision");
        selector.add("basecurrency.amtprecision");
        selector.add(finModel.HEAD_EXCHANGERATE);
        selector.add(finModel.HEAD_QUOTATION);
        selector.add(finModel.HEAD_ISINCLUDETAX);
        selector.add(finModel.ENTRY + "." + finModel.E_SOURCEBILLID);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTMODE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTRATE);
        selector.add(finModel.ENTRY + "." + finModel.E_DISCOUNTAMOUNT);
        selector.add(finModel.ENTRY + "." + finModel.E_UNITPRICE);
        selector.add(finModel.ENTRY + "." + finModel.E_TAXUNITPRICE);

        return selector;
    }

    /**
     * matchFields is not used: the query reads only reversing bills among the parameter's bill
     * ids, one row per entry, and records each entry's source bill id against the bill id. Entries
     * of one bill that share a source rewrite the same key; entries pointing to two sources give
     * two keys for one reversing id.
     */
    @Override
    protected DataSet getFinDataSet(List<String> matchFields) {
        QFilter filter = new QFilter("id", "in", busWoffParam.getBillIds()).and("iswrittenoff","=",Boolean.TRUE);
        DataSet writtenOffDataSet = QueryServiceHelper.queryDataSet("queryWrittenOff",
                busWoffParam.getFinEntity(), "id" + "," + finModel.ENTRY + "." + finModel.E_SOURCEBILLID,
                new QFilter[]{filter}, "");

        // The copy is iterated so the dataset handed back to the caller is left unread.
        writtenOffDataSet.copy().forEach(row -> {
            srcFinIdToWrittenOff.put(row.getLong(finModel.ENTRY + "." + finModel.E_SOURCEBILLID), row.getLong("id"));
        });
        return writtenOffDataSet;
    }

    /**
     * Business bills are those adjustment bills (isadjust true) whose srcfinbillid is one of the
     * source financial bills.
     */
    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        return new QFilter(busModel.HEAD_SRCFINBILLID, "in", srcFinIdToWrittenOff.keySet()).and(busModel.HEAD_ISADJUST,"=",Boolean.TRUE);
    }

    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        List<String> selector = super.getBusSelector(matchFields);
        selector.add(busModel.HEAD_SRCFINBILLID);
        selector.add(busModel.HEAD_BILLSRCTYPE);
        selector.add(busModel.ENTRY + "." + busModel.E_SOURCEBILLID);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);
        return selector;
    }

    /**
     * Returns a record for every adjustment-bill row with a source type; rows of any non-DIRECT
     * type are then matched again, per type, against their original source business bills, and the
     * matching helpers fill the records in place.
     */
    @Override
    protected List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet, List<String> busMatchFields) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(64);
        if(finDataSet==null||busDataSet==null){
            return woffRecordListVO;
        }
        Set<Long> needMatchSrcBusIdSet = new HashSet<>(2);
        for (Row row : busDataSet) {
            String billsrctype = row.getString(busModel.HEAD_BILLSRCTYPE);
            // Rows with an empty source type are neither recorded nor rematched.
            if(StringUtils.isEmpty(billsrctype)){
                continue;
            }
            // finId is the adjustment bill's source financial bill, srcBusId and the entry id come
            // from the entry's source, and the adjustment bill id is kept as the write-off
            // business id.
            BusWoffRecordVO vo = new BusWoffRecordVO(row.getLong(busModel.HEAD_SRCFINBILLID),
                    row.getLong("entry.e_srcbillid"),
                    row.getLong("entry.e_srcentryid"), row.getLong("id"),
                    row.getBigDecimal("entry.e_quantity"),
                    row.getBigDecimal("entry.e_amount"));
            vo.setWoffBusEntryId(row.getLong(busModel.ENTRY_PK));
            vo.setWoffBusBillNo(row.getString(busModel.HEAD_BILLNO));
            vo.setWoffBillSrcType(billsrctype);
            woffRecordListVO.add(vo);
            // DIRECT records stay in the result but their source bills are neither locked nor
            // rematched.
            if(!WoffModeEnum.DIRECT.getValue().equals(billsrctype)){
                needMatchSrcBusIdSet.add(row.getLong(busModel.ENTRY + "." + busModel.E_SOURCEBILLID));
            }
        }

        logger.info("----------BusWoffService 需要加锁控制并发的最初源暂估单ID集合：" + needMatchSrcBusIdSet);
        // Locks the source business bills under the "woff" key inside the transaction before any
        // matching reads or changes them.
        ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", needMatchSrcBusIdSet);
        Map<String, List<BusWoffRecordVO>> woffModeListVOMap = woffRecordListVO.stream()
                .collect(Collectors.groupingBy(BusWoffRecordVO::getWoffBillSrcType));
        for(Map.Entry<String,List<BusWoffRecordVO>> woffModeListVOMapEntry : woffModeListVOMap.entrySet()){
            if(WoffModeEnum.DIRECT.getValue().equals(woffModeListVOMapEntry.getKey())){
                continue;
            }
            // initMatchSelector writes into these lists, so they are cleared for each type; the
            // caller's lists end up holding the last type's fields.
            finMatchFields.clear();
            busMatchFields.clear();
            initMatchSelector(woffModeListVOMapEntry.getKey(),finMatchFields,busMatchFields);
            // Uses the inherited query rather than the override above, so the reversing-bill
            // lookup and the map are not redone.
            DataSet srcFinDataSet = super.getFinDataSet(finMatchFields);
            Set<Long> srcBusIdSet = woffModeListVOMapEntry.getValue().stream().map(BusWoffRecordVO::getSrcBusId).collect(Collectors.toSet());
            DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);

            // PREPAID goes through prepaidWoffMatch with the configured batch size, every other
            // non-DIRECT type through woffMatch; both calls pass true for the two flags.
            if(WoffModeEnum.PREPAID.getValue().equals(woffModeListVOMapEntry.getKey())){
                int batchSize = getBusWoffBatchSize();
                BusWoffHelper.prepaidWoffMatch(finModel,srcFinDataSet,srcBusDataSet,
                        woffModeListVOMapEntry.getValue(),
                        batchSize,true,true);
            }else{
                woffMatch(srcFinDataSet,finMatchFields,srcBusDataSet,busMatchFields,
                        woffModeListVOMapEntry.getValue(),true,true);
            }
        }
        return woffRecordListVO;
    }
    /**
     * Subclass hook: fills the two lists with the financial and business fields to match for the
     * given source type.
     */
    abstract void initMatchSelector(String woffBillSrcType, List<String> finMatchFields, List<String> busMatchFields);
    @Override
    protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
        BusWoffHelper.calculatorFinInvoice(finModel,finRow,finEnableInvoiceVO,busWoffRecordVO);
    }

    /**
     * Fills a generated write-off bill from the records whose write-off business id equals this
     * bill's source bill id.
     */
    @Override
    protected void resetWoffBill(DynamicObject woffBill, List<BusWoffRecordVO> woffRecordListVO, QueryUtil queryUtil) {
        if(ObjectUtils.isEmpty(woffRecordListVO)){
            return;
        }
        Map<Long, List<BusWoffRecordVO>> woffRecordListVOBySrcBusEntryId = woffRecordListVO.stream().collect(Collectors.groupingBy(BusWoffRecordVO::getWoffBusId));
        List<BusWoffRecordVO> busWoffRecordListVO = woffRecordListVOBySrcBusEntryId.get(woffBill.getLong(busModel.HEAD_SOURCEBILLID));
        // Source type and the write-off flag are set even when no record matches this bill.
        woffBill.set(busModel.HEAD_BILLSRCTYPE,busWoffParam.getWoffMode().getValue());
        woffBill.set(busModel.HEAD_WRITEOFFBUSINESS,Boolean.TRUE);
        if(ObjectUtils.isEmpty(busWoffRecordListVO)){
            return;
        }
        // Only the first record is used; srcfinbillid becomes the reversing financial id, which is
        // how prepareDelWoff later finds this bill from a reversing id.
        BusWoffRecordVO busWoffRecordVO = busWoffRecordListVO.get(0);
        woffBill.set(busModel.HEAD_SRCFINBILLID, srcFinIdToWrittenOff.get(busWoffRecordVO.getFinId()));
        // Remark carries the adjustment business bill's number; the biz date is copied only when
        // the record has one.
        woffBill.set(busModel.HEAD_REMARK, String.format(ResManager.loadKDString("冲销%s", "BusBillWriteBackFromFinBillAuditService_0", "fi-arapcommon"), busWoffRecordVO.getWoffBusBillNo()));

        Date bizDate = busWoffRecordVO.getWoffBizDate();
        if (!EmptyUtils.isEmpty(bizDate)) {
            woffBill.set(busModel.HEAD_BIZDATE, bizDate);
        }
    }

    /**
     * For each id, takes the source entry ids of records whose write-off business id equals it and
     * updates with the whole id set plus those entries, passing true where prepareUnWoff passes
     * false.
     */
    @Override
    protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
        Map<Long, List<BusWoffRecordVO>> woffRecordListVOByWoffBusId = woffRecordListVO.stream().collect(Collectors.groupingBy(BusWoffRecordVO::getWoffBusId));
        for(Long srcBusId: srcBusIdSet){
            Set<Long> srcBusEntryIdSet = woffRecordListVOByWoffBusId.get(srcBusId).stream().map(BusWoffRecordVO::getSrcBusEntryId).collect(Collectors.toSet());
            BusWoffHelper.writeOffExecSqlUpdate(busWoffParam.getBusEntity(),true,srcBusIdSet,srcBusEntryIdSet);
        }
    }

    /**
     * Financial ids are reported as reversing ids, translated through the map from each record's
     * source financial id.
     */
    @Override
    protected void buildBusWoffResult(BusWoffResult result, List<BusWoffRecordVO> woffRecordListVO, List<Object> woffBillIds) {
        for(BusWoffRecordVO vo : woffRecordListVO){
            result.getFinBillIds().add(srcFinIdToWrittenOff.get(vo.getFinId()));
            result.getSrcBusBillIds().add(vo.getSrcBusId());
        }
        result.getWoffBillIds().addAll(woffBillIds);
    }
    /**
     * Checks, without locking or writing, whether undoing the reversals would over-consume source
     * business lines; returns source financial id to offending business bill numbers, empty for a
     * null or empty input.
     */
    public Map<Long,Set<String>> unAuditValidate(Map<Long,Long> srcFinIdToWrittenOff){
        Map<Long,Set<String>> overfullSrcFinBillnoMap = new HashMap<>(2);
        if(ObjectUtils.isEmpty(srcFinIdToWrittenOff)){
            return overfullSrcFinBillnoMap;
        }
        // The caller's map becomes the field itself, so entries prepareUnWoff removes are removed
        // from the caller's map too.
        this.srcFinIdToWrittenOff = srcFinIdToWrittenOff;
        // Parameters are built from the reversing ids, the map values.
        initBusWoffParam(srcFinIdToWrittenOff.values().stream().collect(Collectors.toSet()));
        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);
        // Validation-only mode with no collector for reversing ids.
        overfullSrcFinBillnoMap = prepareUnWoff(srcFinIdToWrittenOff.keySet(),null,true,finMatchFields,busMatchFields);
        return overfullSrcFinBillnoMap;
    }
    /**
     * Finds the adjustment bills of the given source financial bills, reruns matching per source
     * type in reverse, and collects over-consumed business bill numbers per source financial id;
     * when onlyValidator is false it also locks and undoes write-back for source bills with no
     * problem.
     */
    private Map<Long,Set<String>> prepareUnWoff(Set<Long> srcFinIds,Set<Long> writtenOffIdSet,boolean onlyValidator,List<String> finMatchFields, List<String> busMatchFields){
        Map<Long,Set<String>> overfullSrcFinBillnoMap = new HashMap<>(2);
        //先取出来
        QFilter filter = new QFilter(busModel.HEAD_SRCFINBILLID,"in",srcFinIds)
                .and(busModel.HEAD_ISADJUST,"=",Boolean.TRUE);
        // No adjustment bills means nothing to undo and an empty result.
        Set<Long> woffIdSet = getBusIdSet(filter);
        if (ObjectUtils.isEmpty(woffIdSet)) {
            return overfullSrcFinBillnoMap;
        }

        // Locks are taken only when acting, not when validating.
        if(!onlyValidator){
            logger.info("----------BusWoffService 需要加锁控制并发的冲销源财务单对应的单到暂估冲回单ID集合：" + woffIdSet);
            ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", woffIdSet);
        }

        DataSet woffDataSet = getBusDataSet(woffIdSet, busMatchFields);
        Set<Long> srcBusIdSet = new HashSet<>(2);
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
        // One record per adjustment-bill entry row; srcBusIdSet gathers the source business ids of
        // all types together.
        for (Row row : woffDataSet) {
            srcBusIdSet.add(row.getLong("entry.e_srcbillid"));
            BusWoffRecordVO vo = new BusWoffRecordVO(row.getLong(busModel.HEAD_SRCFINBILLID),
                    row.getLong("entry.e_srcbillid"),
                    row.getLong("entry.e_srcentryid"), row.getLong("id"),
                    row.getBigDecimal("entry.e_quantity"),
                    row.getBigDecimal("entry.e_amount"));
            vo.setBasedonAmt(row.getBoolean("payproperty.isbasedonamt"));
            vo.setWoffBillSrcType(row.getString(busModel.HEAD_BILLSRCTYPE));
            woffRecordListVO.add(vo);
        }

        if(!onlyValidator){
            logger.info("----------BusWoffService 需要加锁控制并发的需要重新占用的源暂估单ID集合：" + srcBusIdSet);
            ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);
        }

        //按照单据来源类型：为空--在源财务单上移除，按照单到暂估处理，按照预付单到暂估处理
        Map<String, List<BusWoffRecordVO>> woffModeListVOMap = woffRecordListVO.stream()
                .collect(Collectors.groupingBy(BusWoffRecordVO::getWoffBillSrcType));

        for(Map.Entry<String,List<BusWoffRecordVO>> woffModeListVOMapEntry : woffModeListVOMap.entrySet()){
            String woffBillSrcType = woffModeListVOMapEntry.getKey();
            List<BusWoffRecordVO> woffRecordListVOTemp = woffModeListVOMapEntry.getValue();
            // An empty type drops its source financial id from the map, so it takes no part in the
            // write-back below or in the error loop of prepareDelWoff.
            if(ObjectUtils.isEmpty(woffBillSrcType)){
                //为空：在源财务单上移除
                for(BusWoffRecordVO vo : woffRecordListVOTemp){
                        srcFinIdToWrittenOff.remove(vo.getFinId());
                }
                continue;
            }
            finMatchFields.clear();
            busMatchFields.clear();
            initMatchSelector(woffBillSrcType,finMatchFields,busMatchFields);
            DataSet srcFinDataSet = super.getFinDataSet(finMatchFields);
            // A type is skipped when either its financial or its business data is empty.
            if(ObjectUtils.isEmpty(srcFinDataSet)){
                continue;
            }
            // Loaded for all source business ids, not only this type's records.
            DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
            if(ObjectUtils.isEmpty(srcBusDataSet)){
                continue;
            }
            Map<Long,Set<String>> overfullSrcFinBillnoMapTemp = new HashMap<>(2);
            if(WoffModeEnum.DIRECT.getValue().equals(woffBillSrcType)){
                // DIRECT records are checked against BOTP links by botpUnWoffValidator, which
                // reads the same way whatever onlyValidator is.
                overfullSrcFinBillnoMapTemp = botpUnWoffValidator(srcBusDataSet, woffRecordListVOTemp);
            }else if(WoffModeEnum.PREPAID.getValue().equals(woffBillSrcType)){
                int batchSize = getBusWoffBatchSize();
                Map<Long, String> overfullSrcFinBillnoTemp= BusWoffHelper.prepaidWoffMatch(finModel,srcFinDataSet,srcBusDataSet,
                        woffRecordListVOTemp,
                        batchSize,false,!onlyValidator);
                // The prepaid helper gives at most one bill number per financial id, so each is
                // wrapped in a set.
                for(Map.Entry<Long, String> entry : overfullSrcFinBillnoTemp.entrySet()){
                    overfullSrcFinBillnoMapTemp.computeIfAbsent(entry.getKey(),v->new HashSet<>(2)).add(entry.getValue());
                }
            }else{
                overfullSrcFinBillnoMapTemp = woffMatch(srcFinDataSet,finMatchFields,srcBusDataSet,busMatchFields,
                        woffRecordListVOTemp,false,!onlyValidator);
            }
            if(ObjectUtils.isEmpty(overfullSrcFinBillnoMapTemp)){
                continue;
            }
            overfullSrcFinBillnoMap.putAll(overfullSrcFinBillnoMapTemp);
        }
        // A source financial bill counts as clear only when no bill number was collected for it;
        // its reversing id then goes to the caller's collector when one was given.
        if(!onlyValidator){
            Set<Long> srcFinIdSetOk = new HashSet<>(2);
            for (Map.Entry<Long, Long> mapEntry : srcFinIdToWrittenOff.entrySet()) {
                Long srcFinId = mapEntry.getKey();
                Set<String> overfulfilBillnoTemp = overfullSrcFinBillnoMap.get(srcFinId);
                if (ObjectUtils.isEmpty(overfulfilBillnoTemp)) {
                    //没有异常的源应付
                    srcFinIdSetOk.add(srcFinId);
                    if(writtenOffIdSet!=null){
                       writtenOffIdSet.add(mapEntry.getValue());
                    }
                }
            }

            //处理那些需要冲回写暂估单的源暂估单
            if(!srcFinIdSetOk.isEmpty()){
                Set<Long>srcBusIdSetOk = new HashSet<>(2);
                Set<Long>srcBusEntryIdSetOk = new HashSet<>(2);
                // Only records of cleared source financial bills take part in undoing the
                // write-back, which passes false, the opposite flag to writeBackSrcBusEntry.
                for (BusWoffRecordVO vo : woffRecordListVO) {
                    if(srcFinIdSetOk.contains(vo.getFinId())){
                        srcBusIdSetOk.add(vo.getSrcBusId());
                        srcBusEntryIdSetOk.add(vo.getSrcBusEntryId());
                    }
                }
                //暂估冲回写暂估
                BusWoffHelper.writeOffExecSqlUpdate(busWoffParam.getBusEntity(), false, srcBusIdSetOk, srcBusEntryIdSetOk);
            }
        }
        return overfullSrcFinBillnoMap;
    }
    /**
     * For each source business entry with both adjustment records and downstream financial rows,
     * compares the summed adjustment quantity or amount against what is left on that entry;
     * returns financial id to source business bill numbers for every entry that would be
     * over-consumed.
     */
    private Map<Long,Set<String>> botpUnWoffValidator(DataSet srcBusDataSet, List<BusWoffRecordVO> botpWoffRecordListVO){
        Map<Long,Set<String>> overfullSrcFinBillnoMap = new HashMap<>(2);
        if(ObjectUtils.isEmpty(botpWoffRecordListVO)){
            return overfullSrcFinBillnoMap;
        }
        Map<Long,List<BusWoffRecordVO>> botpWoffRecordListVOBySrcBusEntryId = new HashMap<>(2);
        Set<Long> srcBusIdSet = new HashSet<>(2);
        Set<Long> srcBusEntryIdSet = new HashSet<>(2);
        for (BusWoffRecordVO vo : botpWoffRecordListVO) {
            srcBusIdSet.add(vo.getSrcBusId());
            srcBusEntryIdSet.add(vo.getSrcBusEntryId());
            botpWoffRecordListVOBySrcBusEntryId.computeIfAbsent(vo.getSrcBusEntryId(),v -> new ArrayList<>(2)).add(vo);
        }

        // Maps each source business entry id to its linked target rows in the financial entity;
        // entries with none are skipped below.
        Map<Long, List<Long>> srcBusToSrcFin = BOTPNewHelper.loadNearTargetRowIds(busWoffParam.getBusEntity(), busModel.ENTRY,
                srcBusIdSet.toArray(new Long[0]), srcBusEntryIdSet.toArray(new Long[0]),busWoffParam.getFinEntity());
        for(Row srcBusRow : srcBusDataSet){
            Long srcBusEntryId = srcBusRow.getLong(busModel.ENTRY_PK);
            List<BusWoffRecordVO> botpWoffRecordListVOTemp = botpWoffRecordListVOBySrcBusEntryId.getOrDefault(srcBusEntryId,new ArrayList<>(2));
            List<Long> srcFinEntryIds = srcBusToSrcFin.getOrDefault(srcBusEntryId, new ArrayList<>(2));
            if(botpWoffRecordListVOTemp.isEmpty()||srcFinEntryIds.isEmpty()){
                continue;
            }
            // Sums all adjustment records on this entry, so several reversals count together.
            BigDecimal woffQuantity = BigDecimal.ZERO;
            BigDecimal woffAmount = BigDecimal.ZERO;
            for(BusWoffRecordVO vo : botpWoffRecordListVOTemp){
                woffQuantity = woffQuantity.add(vo.getQuantity());
                woffAmount = woffAmount.add(vo.getAmount());
            }

            Boolean isBasedonAmt = srcBusRow.getBoolean("payproperty.isbasedonamt");
            BigDecimal unWoffQty = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_UNWOFFQTY);
            BigDecimal unInvocedQty = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_UNINVOICEDQTY);
            BigDecimal unWoffNoTaxAmt = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_UNWOFFNOTAXAMT);
            BigDecimal unInvoiceNoTaxAmt = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_UNINVNOTAXAMT);

            BigDecimal quantity = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_QUANTITY);
            BigDecimal amount = srcBusRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_AMOUNT);
            boolean overfulfil = false;
            // isbasedonamt chooses amount fields over quantity fields; the two branches follow the
            // same rule.
            if(isBasedonAmt){
                // A remaining value whose sign is opposite to the line's amount (product below
                // zero) is flagged at once.
                if(unWoffNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0||
                        unInvoiceNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0){
                    overfulfil = true;
                }else{
                    // The smaller magnitude of the two remaining values sets the limit, ties
                    // taking the uninvoiced one: amount 100, unwritten-off 60, uninvoiced 40 gives
                    // 40, and a summed reversal of -50 exceeds it since 40 < 50.
                    BigDecimal canWoffAmt = unInvoiceNoTaxAmt.abs().compareTo(unWoffNoTaxAmt.abs()) > 0 ? unWoffNoTaxAmt : unInvoiceNoTaxAmt;
                    if(canWoffAmt.abs().compareTo(woffAmount.abs())<0){
                        overfulfil = true;
                    }
                }
            }else{
                if(unWoffQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0||
                        unInvocedQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0){
                    overfulfil = true;
                }else{
                    BigDecimal canWoffQty=unInvocedQty.abs().compareTo(unWoffQty.abs()) > 0 ? unWoffQty : unInvocedQty;
                    if(canWoffQty.abs().compareTo(woffQuantity.abs())<0){
                        overfulfil = true;
                    }
                }
            }
            // Every record on an over-consumed entry flags its financial id with this source
            // bill's number.
            if(overfulfil){
                for(BusWoffRecordVO vo : botpWoffRecordListVOTemp){
                        overfullSrcFinBillnoMap.computeIfAbsent(vo.getFinId(),v-> new HashSet<>(2)).add(srcBusRow.getString(busModel.HEAD_BILLNO));
                }
            }
        }
        return overfullSrcFinBillnoMap;
    }

    /**
     * Runs the reverse check in acting mode, records errors for blocked bills, and returns the ids
     * of business bills whose srcfinbillid is a cleared reversing id.
     */
    @Override
    protected Object[] prepareDelWoff(BusWoffResult result) {
        List<String> finMatchFields = new ArrayList<>(2);
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);
        //查询冲销财务单，记录源财务单与冲销财务单的对应关系
        getFinDataSet(finMatchFields);
        Set<Long> writtenOffIdSet = new HashSet<>(2);
        Map<Long,Set<String>> overfullSrcFinBillnoMap = prepareUnWoff(srcFinIdToWrittenOff.keySet(),writtenOffIdSet,false,finMatchFields,busMatchFields);
        //某些源财务单依然有预警有错误的暂估冲销单，需要剔除写暂估
        Map<Long, String> errors = result.getErrors();
        // Errors are keyed by the reversing financial id; sources removed for an empty type are
        // not visited.
        for (Map.Entry<Long, Long> mapEntry : srcFinIdToWrittenOff.entrySet()) {
            Long srcFinId = mapEntry.getKey();
            Set<String> overfulfilBillnoTemp = overfullSrcFinBillnoMap.get(srcFinId);
            if (!ObjectUtils.isEmpty(overfulfilBillnoTemp)) {
                // getValidatorError supplies a format with one placeholder for the comma-joined
                // bill numbers.
                errors.put(mapEntry.getValue(), String.format(getValidatorError(), String.join(",", overfulfilBillnoTemp)));
            }
        }
        Set<Long> writtenOffWoffId = new HashSet<>(2);
        // These bills are found through the srcfinbillid that resetWoffBill set to the reversing
        // id.
        if(!ObjectUtils.isEmpty(writtenOffIdSet)){
            DataSet writtenOffWoffDataSet = QueryServiceHelper.queryDataSet("",
                    busWoffParam.getBusEntity(),"id" + "," + busModel.ENTRY + "." + busModel.E_SOURCEBILLID,
                    new QFilter[]{new QFilter(busModel.HEAD_SRCFINBILLID,"in",writtenOffIdSet)}, "");

            for(Row row : writtenOffWoffDataSet){
                writtenOffWoffId.add(row.getLong("id"));
                result.getSrcBusBillIds().add(row.getLong(busModel.ENTRY + "." + busModel.E_SOURCEBILLID));
            }

            // Financial ids in the result become the cleared reversing ids, replacing whatever the
            // result held.
            result.setFinBillIds(writtenOffIdSet);
            result.getWoffBillIds().addAll(writtenOffWoffId);
        }

        // Empty when no source financial bill was cleared.
        return writtenOffWoffId.toArray();
    }
    /**
     * Subclass hook: format string taking the comma-joined business bill numbers for one blocked
     * bill.
     */
    abstract String getValidatorError();
}
