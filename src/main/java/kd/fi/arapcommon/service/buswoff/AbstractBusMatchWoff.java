/*
 * Creates write-off links between financial and business documents whose header and entry fields
 * agree, doing the work one organization at a time inside a single transaction. busWoff is the
 * entry point. It collects the organizations of the selected financial documents and gets one
 * filter per organization from the subclass. For each organization it loads the financial rows
 * sorted by the match fields, finds and locks the source business documents, loads their rows,
 * matches the two sides and saves write-off bills. matchAmt sorts rows into zero, positive and
 * other groups, pairs the zero group itself and hands the other two groups to the subclass.
 * prepareDelWoff locks, re-matches and writes back the source business documents when links are
 * removed.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * 勾销服务基类
 * <p>
 * 场景是：按匹配字段匹配财务单据与业务单据建立勾销关系
 * <p>
 * 注意：财务单据、业务单据均按数量、金额的正负、零值分组后再匹配勾销
 */
public abstract class AbstractBusMatchWoff extends AbstractBusWoffService {

    /**
     * The source-row map is ignored, so an assigned write-off behaves exactly like a normal one
     * for the same financial ids.
     */
    @Override
    public BusWoffResult busAssignWoff(Set<Long> finIds, Map<Long, BFRowId> sourceBusBFRowMap) {
        // 该场景不使用指定的源单行，直接执行业务勾销
        return busWoff(finIds);
    }

    /**
     * 根据应用参数获取各组织的过滤条件
     *
     * @param orgIds 组织ID集合
     * @return key：组织ID，value：应用参数转化的过滤条件
     */
    protected abstract Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds);

    /**
     * 执行业务勾销
     *
     * @param finIds 参与勾销的财务单据ID列表
     * @return 业务勾销结果
     */
    @Override
    public BusWoffResult busWoff(Set<Long> finIds) {

        // 初始化勾销结果
        BusWoffResult result = new BusWoffResult();

        // 1. 传入参数校验
        if (ObjectUtils.isEmpty(finIds)) {
            // A null or empty id set returns an empty result before any parameters are set up, any
            // idempotency check runs or any transaction is opened.
            return result;
        }

        // 2. 初始化勾销参数
        initBusWoffParam(finIds);

        // 3. 幂等校验
        idempotentValidator();

        // 4. 开启事务
        try (TXHandle tx = TX.required("buswoff")) {

            // Every early return inside this block closes the transaction without marking
            // rollback; only a thrown Throwable marks it.
            try {
                logger.info("----------BusWoffService " + this.getClass().getSimpleName() + " start----------");

                // 5. 预校验
                DataSet dataSet = QueryServiceHelper.queryDataSet("", busWoffParam.getFinEntity(),
                        "id,org", new QFilter[] {getFinQFilter()}, "");
                // This query only checks that some financial document passes the financial filter
                // and reads its org. It is not reused for matching.
                if (!dataSet.hasNext()) {
                    return result;
                }

                // 预查询得到财务单据的组织，用于根据应用参数获取过滤条件
                List<Long> orgIds = new ArrayList<>(2);
                // One org is added per returned row, so the list can hold the same org more than
                // once before it goes to getQFilterByAppParameters.
                dataSet.forEach(row -> {
                    orgIds.add(row.getLong("org"));
                });

                // 6. 根据应用参数获取过滤条件：组织 --> 应用参数
                Map<Long, QFilter> filterByOrgId = this.getQFilterByAppParameters(orgIds);
                // With no org filters there is nothing to match against, so the still-empty result
                // is returned.
                if (ObjectUtils.isEmpty(filterByOrgId)) {
                    return result;
                }

                // 7. 初始化匹配字段（看具体的业务实现）
                List<String> finMatchFields = new ArrayList<>(2);
                List<String> busMatchFields = new ArrayList<>(2);
                // Both lists start empty and are filled by initMatchSelector. The same field lists
                // are reused for every organization in the loop below.
                initMatchSelector(finMatchFields, busMatchFields);

                // 8. 按照（组织 + 应用参数）分组执行勾销
                for (Map.Entry<Long, QFilter> filterByOrgIdEntry : filterByOrgId.entrySet()) {

                    // 8.1 获取财务单据
                    DataSet finDataSet = getFinDataSet(filterByOrgIdEntry.getKey(), finMatchFields);
                    // getFinDataSet returns null when the organization has no matching financial
                    // rows. In that case the method returns the result gathered so far, and any
                    // organizations not yet visited are not processed.
                    if (ObjectUtils.isEmpty(finDataSet)) {
                        return result;
                    }

                    // 8.2 获取源业务单据ID集合
                    QFilter srcBusQFilter = new QFilter(finModel.HEAD_ORG, "=", filterByOrgIdEntry.getKey())
                            .and(getSrcBusQFilter(finDataSet))
                            .and(filterByOrgIdEntry.getValue());
                    // An organization with no source business ids is skipped, and the loop moves
                    // on to the next organization.
                    Set<Long> srcBusIdSet = getBusIdSet(srcBusQFilter);
                    if (ObjectUtils.isEmpty(srcBusIdSet)) {
                        continue;
                    }
                    // After logging, the ids are locked under the "woff" key inside this
                    // transaction before their rows are read. The read, the match and the save all
                    // happen while the lock is held.
                    logger.info("----------BusWoffService \u9700\u8981\u52a0\u9501\u63a7\u5236\u5e76\u53d1\u7684\u9700\u8981\u51b2\u56de\u7684\u6e90\u6682\u4f30\u5355ID\u96c6\u5408\uff1a" + srcBusIdSet);

                    // 8.3 给业务单据加锁
                    ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), "woff", srcBusIdSet);

                    // 8.4 获取源业务单据数据集
                    DataSet busDataSet = getBusDataSet(srcBusIdSet, busMatchFields);

                    // 9. 循环匹配，得到需要新增的勾销关系
                    List<BusWoffRecordVO> woffRecordListV0 = this.match(finDataSet, finMatchFields, busDataSet, busMatchFields);

                    // 10. 保存勾销单
                    List<Object> woffBillIds = this.batchBusWoff(woffRecordListV0);

                    // 11. 汇总勾销结果
                    for (BusWoffRecordVO vo : woffRecordListV0) {
                        // Each saved record adds its financial id and its source business id to
                        // the result. A document linked by several records is added once per
                        // record.
                        result.getFinBillIds().add(vo.getFinId());
                        result.getSrcBusBillIds().add(vo.getSrcBusId());
                    }
                    // The write-off bill ids returned by batchBusWoff for this organization are
                    // added to the ids from earlier organizations.
                    result.getWoffBillIds().addAll(woffBillIds);
                }
                // The result holds every organization that had source business ids. If none did,
                // it is returned empty.
                return result;
            } catch (Throwable e) {
                // Rollback is marked before rethrowing, so a failure in any organization undoes
                // the write-off bills saved for earlier organizations in the same transaction.
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }

    @Override
    protected void initFinMatchSelector(List<String> finMatchFields) {
        // Header fields (org, currency, contact type, contact, amount basis) and entry fields
        // (present flag, line type, material, unit, expense item) make up the financial match key.
        // Material, unit and expense item are compared by master id.
        finMatchFields.add(finModel.HEAD_ORG);
        finMatchFields.add(finModel.HEAD_CURRENCY);
        finMatchFields.add(finModel.HEAD_ASSTACTTYPE);
        finMatchFields.add(finModel.HEAD_ASSTACT);
        finMatchFields.add("payproperty.isbasedonamt");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_ISPRESENT);
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_LINETYPE);
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_MATERIAL + ".masterid");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_MEASUREUNIT + ".masterid");
        finMatchFields.add(finModel.ENTRY + "." + finModel.E_EXPENSEITEM + ".masterid");
    }

    @Override
    protected List<String> getFinSelector(List<String> finMatchFields) {
        // These fields are read only for amount and invoice calculation. They are not added to the
        // match key.
        List<String> selector = super.getFinSelector(finMatchFields);

        selector.add("asstact.masterid");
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

    /**
     * 按组织查询参与匹配的财务单据数据集
     *
     * @param orgId       组织ID
     * @param matchFields 参与匹配的字段
     * @return 财务单据数据集，无数据时返回 null
     */
    protected DataSet getFinDataSet(Long orgId, List<String> matchFields) {
        // 查询字段（去重）
        List<String> selector = this.getFinSelector(matchFields);
        // Duplicates are removed through a HashSet, so the selector order is not kept. Only the
        // field set matters for the query string.
        Set<String> selectorSet = new HashSet<>(selector);
        selector = new ArrayList<>(selectorSet);
        // 过滤条件：必须跟传入的组织ID相同
        QFilter filter = getFinQFilter().and(finModel.HEAD_ORG, "=", orgId);
        // The base financial filter is narrowed to one organization, so each loop pass in busWoff
        // sees only that organization's rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryFin4Match", busWoffParam.getFinEntity(), String.join(",", selector), new QFilter[] {filter}, "");
        if (!dataSet.hasNext()) {
            return null;
        }
        // 收集需要特殊处理的往来户ID（应收取供应商，应付取客户）
        Boolean isAr = "ar_finarbill".equals(busWoffParam.getFinEntity());
        String needDealAsstacttype = isAr ? "bd_supplier" : "bd_customer";
        Set<Long> needDealAsstactIdSet = new HashSet<>(2);
        // The loop walks a copy, so the original data set can still be read by the contact
        // handling and the sort below.
        for (Row row : dataSet.copy()) {
            if (needDealAsstacttype.equals(row.getString("asstacttype"))) {
                needDealAsstactIdSet.add(row.getLong("asstact"));
            }
        }
        // The collected contacts are rewritten only when the match fields include "asstact".
        // Otherwise the set is collected and left unused.
        if (matchFields.contains("asstact")) {
            dataSet = dealAsstactDataSet(needDealAsstacttype, needDealAsstactIdSet, dataSet, selector);
        }
        // 按照匹配字段排序
        dataSet = dataSet.orderBy(getOrderByField(matchFields).toArray(new String[] {}));
        // Rows come back ordered by the match-field order fields, so rows with equal keys are
        // adjacent when the matcher reads them.
        return dataSet;
    }

    @Override
    protected DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet, List<String> selector) {
        // All contact rewriting is delegated to BusWoffHelper with the same selector, so the
        // returned data set keeps the queried columns.
        dataSet = BusWoffHelper.dealAsstactDataSet(asstacttype, asstactIdSet, dataSet, selector);
        return dataSet;
    }

    @Override
    protected void initBusMatchSelector(List<String> busMatchFields) {
        // This mirrors the financial match list in the same order, so the two lists can be
        // compared field by field.
        busMatchFields.add(busModel.HEAD_ORG);
        busMatchFields.add(busModel.HEAD_CURRENCY);
        busMatchFields.add(busModel.HEAD_ASSTACTTYPE);
        busMatchFields.add(busModel.HEAD_ASSTACT);
        busMatchFields.add("payproperty.isbasedonamt");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_ISPRESENT);
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_LINETYPE);
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_MATERIAL + ".masterid");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_MEASUREUNIT + ".masterid");
        busMatchFields.add(busModel.ENTRY + "." + busModel.E_EXPENSEITEM + ".masterid");
    }

    /**
     * 获取业务单据查询字段
     *
     * @param matchFields 参与匹配的字段
     * @return 查询字段
     */
    @Override
    protected List<String> getBusSelector(List<String> matchFields) {
        // These columns add the source financial bill, the bill source type, the entry source bill
        // and the quantity and untaxed amount already invoiced to the base business selector.
        List<String> selector = super.getBusSelector(matchFields);
        selector.add(busModel.HEAD_SRCFINBILLID);
        selector.add(busModel.HEAD_BILLSRCTYPE);
        selector.add(busModel.ENTRY + "." + busModel.E_SOURCEBILLID);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDQTY);
        selector.add(busModel.ENTRY + "." + busModel.E_INVOICEDONOTAXAMT);
        return selector;
    }

    /**
     * 按零值、正数、其余分组后匹配勾销
     *
     * @return 勾销关系实体列表
     */
    protected List<BusWoffRecordVO> matchAmt(List<Row> finRows, List<Row> busRows) {
        List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(2);
        // If either side is null or empty, nothing is grouped and an empty list is returned.
        if (ObjectUtils.isEmpty(finRows) || ObjectUtils.isEmpty(busRows)) {
            return woffRecordListVO;
        }
        // 将匹配到的数据根据数量和金额的不同情况分组
        List<Row> finZeroList = new ArrayList<>(2);
        List<Row> busZeroList = new ArrayList<>(2);
        List<Row> finPositiveList = new ArrayList<>(2);
        List<Row> busPositiveList = new ArrayList<>(2);
        List<Row> finNegativeList = new ArrayList<>(2);
        List<Row> busNegativeList = new ArrayList<>(2);
        // 对财务单分类
        for (Row finRow : finRows) {
            // 按金额勾销且金额为0时归入零值组
            if (finRow.getBoolean("payproperty.isbasedonamt")
                    && finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_AMOUNT).compareTo(BigDecimal.ZERO) == 0) {
                // A row counts as zero only when it is amount-based and its entry amount is
                // exactly 0. For example, amount 0.00 with isbasedonamt true goes here whatever
                // its quantity is.
                finZeroList.add(finRow);
            } else if (finRow.getBigDecimal(finModel.ENTRY + "." + finModel.E_QUANTITY).compareTo(BigDecimal.ZERO) > 0) {
                // 数量为正数
                finPositiveList.add(finRow);
            } else {
                // 其余
                finNegativeList.add(finRow);
            }
        }
        // 对业务单分类
        for (Row busRow : busRows) {
            // 按金额勾销且金额为0时归入零值组
            if (busRow.getBoolean("payproperty.isbasedonamt")
                    && busRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_AMOUNT).compareTo(BigDecimal.ZERO) == 0) {
                // The business rows use the same split as the financial rows. Example: not
                // amount-based with quantity 0 fails both tests and goes to the other group, the
                // same as quantity -3.
                busZeroList.add(busRow);
            } else if (busRow.getBigDecimal(busModel.ENTRY + "." + busModel.E_QUANTITY).compareTo(BigDecimal.ZERO) > 0) {
                // 数量为正数
                busPositiveList.add(busRow);
            } else {
                // 其余
                busNegativeList.add(busRow);
            }
        }

        // 以财务单为中心的可开票记录, 单次匹配过程中共享
        Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
        // 以源业务单据为中心的可勾销记录, 单次匹配过程中共享
        Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO = new HashMap<>(2);

        // 零值单据按 bookdate 顺序（空值排最后）
        if (!ObjectUtils.isEmpty(finZeroList) && !ObjectUtils.isEmpty(busZeroList)) {
            // Each zero list is sorted by bookdate, with null dates last, so pairing below is by
            // position in date order.
            finZeroList = finZeroList.stream().parallel()
                    .sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo)))
                    .collect(Collectors.toList());
            busZeroList = busZeroList.stream().parallel()
                    .sorted(Comparator.comparing(row -> row.getDate("bookdate"), Comparator.nullsLast(Date::compareTo)))
                    .collect(Collectors.toList());
            // 按位置一一匹配勾销
            for (int i = 0; i < finZeroList.size() && i < busZeroList.size(); i++) {
                // Pairs stop at the shorter list. For example, 3 financial and 2 business zero
                // rows give pairs (0,0) and (1,1), and the third financial row stays unlinked. A
                // pair is dropped when dealWoffRecord returns null.
                BusWoffRecordVO woffRecordVO = dealWoffRecord(finEnableInvoiceListVO, finZeroList.get(i), busEnableWoffRecordListVO, busZeroList.get(i));
                if (woffRecordVO != null) {
                    woffRecordListVO.add(woffRecordVO);
                }
            }
        }
        // The two shared maps are used only for the zero group. The positive and other groups go
        // to the subclass matcher without them.
        woffRecordListVO.addAll(getWoffRecordListVO(finPositiveList, busPositiveList));
        woffRecordListVO.addAll(getWoffRecordListVO(finNegativeList, busNegativeList));
        return woffRecordListVO;
    }

    /**
     * 匹配同一分组（正数或其余）的财务单据行与业务单据行
     *
     * @param finRows 财务单据行对象列表
     * @param busRows 业务单据行对象列表
     * @return 勾销关系实体列表
     */
    protected abstract List<BusWoffRecordVO> getWoffRecordListVO(List<Row> finRows, List<Row> busRows);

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

        // getWoffRecordVO fills this set with the write-off ids to delete and returns the records
        // tied to them.
        Set<Long> delWoffIds = new HashSet<>(8);
        List<BusWoffRecordVO> woffRecordListVO = this.getWoffRecordVO(result, delWoffIds);
        // When there are no records, null is returned instead of an array, and nothing is written
        // back.
        if (woffRecordListVO.isEmpty()) {
            return null;
        }
        // 回写源业务单据
        this.writeBackSrcBusEntry(woffRecordListVO);
        return delWoffIds.toArray();
    }

    /**
     * 加锁后按勾销记录重新匹配，回写源业务单据
     *
     * @param woffRecordListVO 勾销关系实体列表
     */
    private void writeBackSrcBusEntry(List<BusWoffRecordVO> woffRecordListVO) {
        // An empty list means there is nothing to re-match, so nothing is locked.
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
        // The match fields are rebuilt with the same initMatchSelector used by busWoff, so
        // matching on deletion compares the same fields.
        List<String> busMatchFields = new ArrayList<>(2);
        initMatchSelector(finMatchFields, busMatchFields);

        // 3. 获取源业务单数据集
        DataSet srcBusDataSet = getBusDataSet(srcBusIdSet, busMatchFields);
        // Without source business rows or related financial rows, no write-back runs.
        if (ObjectUtils.isEmpty(srcBusDataSet)) {
            return;
        }

        // 4. 获取相关的财务单数据集
        DataSet finDataSet = getFinDataSet(finMatchFields);
        // The single-argument getFinDataSet overload loads financial rows without the per-org
        // filter used in busWoff.
        if (ObjectUtils.isEmpty(finDataSet)) {
            return;
        }

        // 5. 按勾销记录执行匹配
        woffMatch(finDataSet, finMatchFields, srcBusDataSet, busMatchFields, woffRecordListVO, true, true);
    }
}
