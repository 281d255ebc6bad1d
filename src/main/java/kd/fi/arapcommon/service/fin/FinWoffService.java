/*
 * Generates and removes write-off bills in the AR or AP bus bill entity for a batch of finance
 * bills, and keeps the invoiced and uninvoiced amounts and quantities of the linked bus bill
 * entries in step. genWoffBill keeps the qualifying bills (getFinBillList), merges repeated
 * invoice-sourced entries (mergeFinBill) and hands each bill to an IWriteOff implementation. It
 * then numbers the generated bills per org, submits and audits them, and updates the source
 * entries through updateSrcBusEntry. delWoffBill reverses this: it resets write-off flags, records
 * negated totals, unaudits, updates the source entries and deletes the bills. The per-source-entry
 * total maps, entryPkGroup and allVerifyIds are instance state that nothing here clears, and
 * busEntityKey must be set by either public method before any helper runs.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.exception.OperationException;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.woff.IWriteOff;
import kd.fi.arapcommon.service.woff.impl.BusPushImpl;
import kd.fi.arapcommon.service.woff.impl.SrcSame4VerifyImpl;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ErrorInfo;

public class FinWoffService
{

    /**
     * LOG 日志信息
     */
    private static final Log logger = LogFactory.getLog(FinWoffService.class);

    /**
     * 应收参数 ar_004
     */
    private static final String AR004 = "ar_004";

    /**
     * 应付参数 ap_004
     */
    private static final String AP004 = "ap_004";

    /**
     * 单据实体标识
     */
    private static Set<String> busEntityKeys = new HashSet<>();

    /**
     * 是否应收
     */
    private boolean isAr = false;

    /**
     * Set at the start of genWoffBill and delWoffBill. It is the entity that setTargetBillsNo,
     * doOperation, getFinBillList, doOperation4Del and updateSrcBusEntry load, number and operate
     * on.
     */
    private String busEntityKey;//ar_busbill或ap_busbill

    /**
     * Running tax-inclusive amount per upstream source entry id, as held in the finance entry's
     * source-entry field. addVerifyValue adds positive values and setAfterVerifyValue adds negated
     * ones. retifyImBusData moves the total from uninvoiced to invoiced.
     */
    private Map<Long, BigDecimal> entryAmountMap = new HashMap<>(0);

    /**
     * Running no-tax amount per source entry id. It is filled only alongside entryAmountMap, so it
     * has a key exactly when entryAmountMap does.
     */
    private Map<Long, BigDecimal> entryNoTaxAmtMap = new HashMap<>(0);

    /**
     * Running no-tax local amount per source entry id. It is kept in lockstep with entryAmountMap.
     */
    private Map<Long, BigDecimal> entryNoTaxLocAmtMap = new HashMap<>(0);

    /**
     * Running tax-inclusive local amount per source entry id. It is kept in lockstep with
     * entryAmountMap.
     */
    private Map<Long, BigDecimal> entryLocAmtMap = new HashMap<>(0);

    /**
     * Running quantity per source entry id. It is filled in the same passes as the amount maps but
     * checked for null on its own in retifyImBusData.
     */
    private Map<Long, BigDecimal> entryQuantityMap = new HashMap<>(0);

    /**
     * Source entry pk mapped to the bus bill pks that BusEntryInfo results reported for it. It is
     * rebuilt at the end of genWoffBill, and updateSrcBusEntry reads it to find extra bills to
     * reload.
     */
    private Map<Long, Set<Long>> entryPkGroup = new HashMap<>(0);

    /**
     * Source entry ids already consumed during this instance's life. It holds entries flagged
     * e_isallverify and the upstream entries that write-off results marked, so a later finance
     * bill in the batch skips or drops them.
     */
    private Set<Long> allVerifyIds = new HashSet<>(0);

    /**
     * Shared by every instance: the two bus bill entity keys, matched against sourcebilltype and
     * against the keys of the upstream-link map.
     */
    static
    {
        busEntityKeys.add("ar_busbill");
        busEntityKeys.add("ap_busbill");
    }

    /**
     * isAr selects the AR or AP field and entity names used by every method, for example entry
     * versus detailentry and e_srcentryid versus e_sourcebillentryid.
     */
    public FinWoffService(boolean isAr)
    {
        this.isAr = isAr;
    }

    public void genWoffBill(DynamicObject[] finBills)
    {

        // Entry collection and source-entry field differ between AR and AP finance bills, and the
        // later grouping and removal both depend on these names.
        String entryKey = isAr ? "entry" : "detailentry";
        String srcEntryIdEntity = isAr ? "e_srcentryid" : "e_sourcebillentryid";
        busEntityKey = isAr ? "ar_busbill" : "ap_busbill";
        //筛选出存在原单据的单据列表
        List<DynamicObject> finList = getFinBillList(finBills);
        finList = mergeFinBill(finList);
        List<BusEntryInfo> busEntryInfos = new ArrayList<>(0);
        if (!finList.isEmpty())
        {
            // These lists are passed into every IWriteOff call, so each finance bill sees the bus
            // bills and write-offs produced by earlier bills in the same batch. lastBusBills later
            // drives doOperation.
            List<DynamicObject> woffList = new ArrayList<>();
            //最新处理过的采暂单
            List<BusEntryInfo> lastBusBills = new ArrayList<>();
            //最新处理过的核销单
            List<BusEntryInfo> lastPreWoffs = new ArrayList<>();
            List<BusEntryInfo> lastGenWoffs = new ArrayList<>();

            for (DynamicObject finbill : finList)
            {

                // Chooses whether the write-off implementation matches by amount or by quantity.
                boolean isAmt = finbill.getBoolean("payproperty.isbasedonamt");

                String sourcebilltype = finbill.getString("sourcebilltype");
                IWriteOff iWoff = null;

                DynamicObjectCollection entryList = finbill.getDynamicObjectCollection(entryKey);
                // 财务单分录的来源分录id
                List<Long> entrySrcIds = entryList.stream().map(entry -> entry.getLong(srcEntryIdEntity))
                    .collect(Collectors.toList());
                Set<Long> tmpVerifyIds = new HashSet<>(0);
                // scmc 上游数据
                if (isScmcBill(sourcebilltype))
                {
                    // A bill whose source entries have all been consumed by earlier bills is
                    // skipped whole. A bill with no entries is also skipped, because containsAll
                    // on an empty list is true.
                    if (allVerifyIds.containsAll(entrySrcIds))
                    {
                        continue;
                    }
                    // Totals are recorded before entries are removed, and addVerifyValue itself
                    // ignores ids already in allVerifyIds. Entries pointing at consumed ids are
                    // then removed from the bill in memory so SrcSame4VerifyImpl never sees them.
                    // This bill's own fully verified ids are added only after the removal, so its
                    // own entries survive.
                    tmpVerifyIds = addVerifyValue(srcEntryIdEntity, entryList);
                    iWoff = new SrcSame4VerifyImpl(isAr, sourcebilltype, isAmt);
                    finbill.getDynamicObjectCollection(entryKey).removeIf(
                        entry -> allVerifyIds.contains(entry.getLong(srcEntryIdEntity)));
                    allVerifyIds.addAll(tmpVerifyIds);
                }
                else
                {
                    // Bills not sourced from the listed supply-chain prefixes skip the
                    // allVerifyIds filtering and go straight to BusPushImpl.
                    iWoff = new BusPushImpl(isAr, isAmt);
                }

                Tuple<List<DynamicObject>, List<BusEntryInfo>> genResult =
                    iWoff.genWoffBill(finbill, lastBusBills, lastPreWoffs, lastGenWoffs);
                List<DynamicObject> woffBills = genResult.item1;
                List<BusEntryInfo> busEntrys = genResult.item2;

                // Only results flagged as write-offs with an upstream entry pk mark that upstream
                // entry as consumed. All results are kept for the entryPkGroup grouping.
                if (EmptyUtils.isNotEmpty(busEntrys))
                {
                    //被处理单据实际配置的上游单据pks
                    Set<Long> woffSmEntryPks = busEntrys.stream()
                        .filter(info -> info.isWoff() && Objects.nonNull(info.getSrcImEntryPk()))
                        .map(BusEntryInfo::getSrcImEntryPk)
                        .collect(Collectors.toSet());
                    allVerifyIds.addAll(woffSmEntryPks);
                    busEntryInfos.addAll(busEntrys);
                }
                if (!ObjectUtils.isEmpty(woffBills))
                {
                    woffList.addAll(woffBills);
                }
            }

            // Groups every reported bus bill pk under its source entry pk. For example, infos (src
            // 7, pk 1) and (src 7, pk 2) give {7: {1, 2}}.
            entryPkGroup = busEntryInfos.stream()
                .collect(Collectors.groupingBy(BusEntryInfo::getSrcEntryPk, Collectors.mapping(BusEntryInfo::getPk, Collectors.toSet())));

            // Numbers must be assigned before submit. Nothing is submitted, and updateSrcBusEntry
            // is not reached, when no bill was generated.
            if (!woffList.isEmpty())
            {
                //设置编码
                setTargetBillsNo(woffList);

                // 核销单提交操作
                doOperation(woffList, lastBusBills);
            }
        }

    }

    /**
     * 财务单据自身核销 为了在核销单生成后重新回写采暂失去最底层的原始单据的金额和数量，所以需要逐单记录
     * @param srcEntryIdEntity
     * @param entryList
     */
    private Set<Long> addVerifyValue(String srcEntryIdEntity, DynamicObjectCollection entryList)
    {
        // AR and AP use different field names for tax-inclusive amount, local amount, no-tax local
        // amount and quantity. e_amount is shared by both.
        String recamountKey = isAr ? "e_recamount" : "e_pricetaxtotal";
        String reclocalamtKey = isAr ? "e_reclocalamt" : "e_pricetaxtotalbase";
        String localamtKey = isAr ? "e_localamt" : "e_amountbase";
        String quantityKey = isAr ? "e_quantity" : "quantity";
        Set<Long> tmpVerifyIds = new HashSet<>(0);
        for (DynamicObject entry : entryList)
        {
            long srcEntryId = entry.getLong(srcEntryIdEntity);
            boolean isallverify = entry.getBoolean("e_isallverify");
            // The flagged id is returned even when it is already in allVerifyIds. genWoffBill adds
            // the returned ids only after removing consumed entries.
            if (isallverify)
            {
                tmpVerifyIds.add(srcEntryId);
            }
            BigDecimal existReamount = entryAmountMap.get(srcEntryId);
            BigDecimal existQuantity = entryQuantityMap.get(srcEntryId);
            // Ids consumed by earlier bills add nothing, so totals reflect only the first bill
            // that reaches a source entry.
            if (allVerifyIds.contains(srcEntryId))
            {
                continue;
            }
            else
            {
                // The first entry for a source id seeds all four amount maps. Later entries add to
                // them. For example, two entries for source 100 with amounts 60 and 40 leave
                // entryAmountMap[100] = 100.
                if (Objects.isNull(existReamount))
                {
                    this.entryAmountMap.put(srcEntryId, entry.getBigDecimal(recamountKey));
                    this.entryLocAmtMap.put(srcEntryId, entry.getBigDecimal(reclocalamtKey));
                    this.entryNoTaxAmtMap.put(srcEntryId, entry.getBigDecimal("e_amount"));
                    this.entryNoTaxLocAmtMap.put(srcEntryId, entry.getBigDecimal(localamtKey));
                }
                else
                {
                    entryAmountMap.put(srcEntryId, existReamount.add(entry.getBigDecimal(recamountKey)));
                    entryLocAmtMap.put(srcEntryId,
                        entryLocAmtMap.get(srcEntryId).add(entry.getBigDecimal(reclocalamtKey)));
                    entryNoTaxAmtMap.put(srcEntryId,
                        entryNoTaxAmtMap.get(srcEntryId).add(entry.getBigDecimal("e_amount")));
                    entryNoTaxLocAmtMap.put(srcEntryId,
                        entryNoTaxLocAmtMap.get(srcEntryId).add(entry.getBigDecimal(localamtKey)));
                }

                // Quantity is checked separately from the amount maps but follows the same
                // pattern. For example, quantities 2 and 3 for one source id give 5.
                if (Objects.isNull(existQuantity))
                {
                    entryQuantityMap.put(srcEntryId, entry.getBigDecimal(quantityKey));
                }
                else
                {
                    entryQuantityMap.put(srcEntryId, existQuantity.add(entry.getBigDecimal(quantityKey)));
                }
            }
        }
        return tmpVerifyIds;
    }

    /**
     * Returns true when at least one entry of the bill carries e_isallverify. A bill with no
     * entries gives false.
     */
    private boolean isVerify(DynamicObject finbill)
    {
        String entryKey = isAr ? "entry" : "detailentry";
        boolean anyMatch = finbill.getDynamicObjectCollection(entryKey)
            .stream()
            .anyMatch(entry -> entry.getBoolean("e_isallverify"));
        return anyMatch;
    }

    /**
     *
     * 按组织通过编码规则批量设置单据编号
     *
     * @param trgBills
     */
    private void setTargetBillsNo(List<DynamicObject> trgBills)
    {
        // Bills are grouped by the string form of their org pk because the code rule service is
        // asked for numbers once per org.
        Map<String, List<DynamicObject>> orgPkGroup = trgBills.stream()
            .collect(Collectors.groupingBy(bill -> bill.getDynamicObject("org").getPkValue().toString()));
        orgPkGroup.entrySet().forEach(entry -> {
            List<DynamicObject> targetBills = entry.getValue();
            int size = targetBills.size();
            // The first bill of the group serves as the template for the rule, and size numbers
            // are requested in one call. For example, 3 bills in org A and 2 in org B give two
            // calls, asking for 3 and 2 numbers.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(busEntityKey, targetBills.get(0), entry.getKey(), size);
            // If the rule returns no numbers, or fewer than the bills in the group, generation
            // stops with an exception before anything is saved or submitted.
            if (ObjectUtils.isEmpty(numbers) || numbers.length < size)
            {
                throw new KDBizException(ResManager.loadKDString("暂估单编码生成异常，请启用编码规则。",
                    "FinWoffService_0", "fi-arapcommon",
                    new Object[] {}));
            }
            // Numbers are assigned in the group's list order, one per bill.
            int i = 0;
            for (DynamicObject trgBusBill : targetBills)
            {
                trgBusBill.set("billno", numbers[i]);
                i++;
            }
        });
    }

    /**
     * 提交采暂单
     *
     */
    protected void doOperation(List<DynamicObject> woffList, List<BusEntryInfo> lastBusBills)
    {

        // Distinct bus bill pks, and distinct entry pks from write-off results only, are gathered
        // from the latest processed bus bills. List.contains keeps duplicates out.
        List<Long> busPks = new ArrayList<>();
        List<Long> busEntryPks = new ArrayList<>();

        for (BusEntryInfo beInfo : lastBusBills)
        {
            long busPk = beInfo.getPk();
            if (!busPks.contains(busPk))
            {
                busPks.add(busPk);
            }
            if (beInfo.isWoff())
            {
                // Only these entry pks get e_iswriteoff set to true in updateSrcBusEntry. Other
                // entries of the same bills only receive recorded totals.
                long srcEntryPk = beInfo.getEntryPk();
                if (!busEntryPks.contains(srcEntryPk))
                {
                    busEntryPks.add(srcEntryPk);
                }
            }
        }

        // The same option object is used for both submit and audit, so both see these variables.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("iswoff", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult result =
            OperationServiceHelper.executeOperate("nocontrolsubmit", busEntityKey, woffList.toArray(new DynamicObject[0]), option);

        // Only pks that the submit reported as successful are audited. A failed audit is raised by
        // assertResult before the source entries are updated.
        if (result.isSuccess())
        {
            List<Object> successPkIds = result.getSuccessPkIds();// 成功pkid集合
            if (successPkIds.size() > 0)
            {
                OperationResult auditResult =
                    OperationServiceHelper.executeOperate("audit", busEntityKey, successPkIds.toArray(), option);
                OperationHelper.assertResult(auditResult);
            }

            // Runs after submit and audit with iswoff true, marking the collected entries as
            // written off and applying the totals gathered by addVerifyValue.
            updateSrcBusEntry(busPks, busEntryPks, true);

        }
        else
        {
            //未提交成功，直接抛出异常，不删除核销单
            logger.info("------operationResult.Message------" + result.getMessage());
            try
            {
                // The detailed message below is built only when assertResult throws. It lists
                // every error or validation message, one per line, or falls back to the top-level
                // message when there are none.
                OperationHelper.assertResult(result);
            }
            catch (Exception e)
            {
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                if (validateInfos.isEmpty())
                {
                    sb.append(result.getMessage());
                }
                else
                {
                    for (IOperateInfo err : validateInfos)
                    {
                        sb.append(err.getMessage()).append('\n');
                    }
                }
                // The combined text becomes an OperationException with code submit_err, so the
                // caller's operation fails with all submit messages.
                ErrorCode errorCode = new ErrorCode("submit_err", sb.toString());
                throw new OperationException(errorCode);
            }
        }
    }

    /**
     * 获取符合条件的财务单列表
     * 1.组织参数ar_004/ap_004已启用
     * 2.非转账、非已核销、非借款类单据（应付还需非ispremium），且源单据类型不为空
     * 3.源单为采暂单，或关联了采暂单，或源单为SCM单据且存在已审核的对应采暂单
     *
     * @param finBills
     * @return
     */
    private List<DynamicObject> getFinBillList(DynamicObject[] finBills)
    {
        List<DynamicObject> finList = new ArrayList<>(); //要处理的单据列表

        // The borrow bill type of the matching side. Bills of this type are excluded by the flag
        // below.
        Long billtypeID = isAr ? BillTypeConsts.ARFIN_BORROW : BillTypeConsts.APFIN_BORROW;
        boolean p004;
        // Caches the ar_004 or ap_004 parameter per org, so getBizParam runs once per distinct org
        // in the batch.
        Map<Long, Boolean> orgMap = new HashMap<>();
        for (DynamicObject finBill : finBills)
        {
            Long orgPk = finBill.getLong("org.id");
            p004 = false;
            if (!orgMap.containsKey(orgPk))
            {
                p004 = getBizParam(orgPk, isAr ? AR004 : AP004);
                orgMap.put(orgPk, p004);
            }
            else
            {
                p004 = orgMap.get(orgPk);
            }

            // A bill is excluded if it is a transfer, is already written off, is an AP premium
            // bill, or has the borrow bill type.
            boolean flag = finBill.getBoolean(isAr ? "istransfer" : "istanspay")
                || finBill.getBoolean("iswrittenoff")
                || (!isAr && finBill.getBoolean("ispremium"))
                || billtypeID.compareTo(finBill.getDynamicObject(isAr ? "billtype" : "billtypeid")
                    .getLong("id"))
                    == 0;// 转账单、核销已退款/已抵账单、贷款、预收发票核销

            String sourcebilltype = finBill.getString("sourcebilltype");

            // 参数未启用、需排除的单据或无源单类型时跳过
            if (!p004 || flag || EmptyUtils.isEmpty(sourcebilltype))
            {
                continue;
            }
            // First route: the bill was pushed directly from a bus bill.
            if (busEntityKeys.contains(sourcebilltype))
            //源单据类型为采暂单
            {
                finList.add(finBill);
                continue;
            }
            else
            {
                long finPk = (long)finBill.getPkValue();
                // Upstream links come from the push tracker as a map from entity key to source pks
                // for this single finance bill.
                Map<String, HashSet<Long>> linkBills =
                    BFTrackerServiceHelper.findSourceBills(isAr ? "ar_finarbill" : "ap_finapbill", new Long[] {finPk});
                // Second route: any bus bill entity appears anywhere among the tracked upstream
                // bills.
                if (containsBusKey(linkBills))
                {
                    finList.add(finBill);
                    continue;
                }
                else if (isScmcBill(sourcebilltype))
                {
                    HashSet<Long> srcPks = linkBills.get(sourcebilltype);
                    if (srcPks != null && (!srcPks.isEmpty()))
                    {
                        List<Long> imSrcPks = new ArrayList<>(srcPks);
                        Long orgId = finBill.getDynamicObject("org").getLong("id");
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        QFilter qFilter = new QFilter("entry.e_srcbillid", "in", imSrcPks);
                        QFilter fixFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                        if (QueryServiceHelper.exists(busEntityKey, new QFilter[] {orgFilter, qFilter, fixFilter}))
                        {
                            finList.add(finBill);
                            continue;
                        }
                    }
                }
            }
        }

        return finList;
    }

    /**
     * 判断单据是否是scmc单据
     *
     * @param sourceBillType
     * @return
     */
    private boolean isScmcBill(String sourceBillType)
    {
        // Matches on the im_, pm_, sm_ and conm_ prefixes. Null returns false.
        boolean isScmc = false;
        if (sourceBillType != null && (sourceBillType.startsWith("im_") || sourceBillType.startsWith("pm_")
            || sourceBillType.startsWith("sm_") || sourceBillType.startsWith("conm_")))
        {
            isScmc = true;
        }
        return isScmc;
    }

    /**
     * 获取财务co参数
     *
     * @param orgPk
     * @param param
     * @return
     */
    private boolean getBizParam(Object orgPk, String param)
    {
        // The parameter counts as enabled only when it is Boolean true or the string "1". An empty
        // value or any other type gives false.
        boolean p = false;
        Object v = ArApHelper.getParameter(orgPk, param, isAr);
        if (!ObjectUtils.isEmpty(v))
        {
            if (v instanceof Boolean)
            {
                p = (Boolean)v;
            }
            else if (v instanceof String)
            {
                p = "1".equals(v);
            }
        }
        return p;
    }

    /**
     * 判断实体标识，是否应收应付采暂实体
     *
     * @param linkBills
     * @return
     */
    private boolean containsBusKey(Map<String, HashSet<Long>> linkBills)
    {
        // Returns true as soon as any upstream entity key is one of the two bus bill keys. An
        // empty map gives false.
        boolean contain = false;
        for (String srcKey : linkBills.keySet())
        {
            if (busEntityKeys.contains(srcKey))
            {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * 删除由财务单生成的核销单
     *
     * @param finbills
     */
    public List<ErrorInfo> delWoffBill(DynamicObject[] finbills)
    {

        // Stays null when no write-off bill references the given finance bills or when every
        // unaudit succeeds, so callers receive null rather than an empty list.
        List<ErrorInfo> errList = null;

        busEntityKey = isAr ? "ar_busbill" : "ap_busbill";

        // Write-off bills are found through their srcfinbillid, the finance bill that produced
        // them.
        QFilter qFilter = new QFilter("srcfinbillid", "in", ArApHelper.getPks(finbills));
        String sql4woff = "id, srcfinbillid, sourcebillid, entry.e_srcbillid, entry.e_srcentryid";
        DynamicObject[] woffBills = BusinessDataServiceHelper.load(busEntityKey, sql4woff, new QFilter[] {qFilter});

        List<Long> delWoffPks = new ArrayList<>(64);
        List<Long> srcPks = new ArrayList<>(64);
        List<Long> finPks = new ArrayList<>(64);

        for (DynamicObject woffBill : woffBills)
        {
            delWoffPks.add(woffBill.getLong("id"));
            finPks.add(woffBill.getLong("srcfinbillid"));
            for (DynamicObject woffEntry : woffBill.getDynamicObjectCollection("entry"))
            {
                // The source bus bill pk comes from the entry's e_srcbillid, falling back to the
                // header sourcebillid when the entry value is empty.
                long srcPk = woffEntry.getLong("e_srcbillid");
                if (EmptyUtils.isEmpty(srcPk))
                {
                    srcPk = woffBill.getLong("sourcebillid");
                }
                if (!srcPks.contains(srcPk))
                {
                    srcPks.add(srcPk);
                }
            }
        }
        if (!delWoffPks.isEmpty())
        {
            List<DynamicObject> finbillList = new ArrayList<>();
            // Only finance bills that actually produced a loaded write-off bill take part in
            // restoring write-off flags.
            for (DynamicObject finbill : finbills)
            {
                if (finPks.contains(finbill.getPkValue()))
                {
                    finbillList.add(finbill);
                }
            }

            String entryAmt = isAr ? "e_recamount" : "e_pricetaxtotal";
            // Loads the source bus bills with the flag, unwritten-off amount and quantity, and the
            // side's tax-inclusive amount field. getSrcBusEntries needs these to decide which
            // entries to reopen.
            String sql4bus =
                "id, sourcebillid, entry.id, e_quantity, e_invoicedqty, e_unwoffqty, e_unwoffamt, e_srcentryid, e_iswriteoff, e_srcbillid, e_invoicedamt, e_ispresent,"
                    + entryAmt;
            QFilter filter = new QFilter("id", "in", srcPks);
            DynamicObject[] busBills = BusinessDataServiceHelper.load(busEntityKey, sql4bus, new QFilter[] {filter});
            List<DynamicObject> srcBusEntries = getSrcBusEntries(finbillList, busBills);

            //获取自身核销的上游单据，核销单删除后需要恢复的数量和金额
            setAfterVerifyValue(finbills, woffBills, busBills);

            errList = doOperation4Del(delWoffPks, woffBills, srcBusEntries);

        }

        return errList;
    }

    /**
     * 获取自身核销后，发生重写的金额、数量；
     *
     * @param finbills 当前操作的财务单
     * @param woffBills 采暂单
     * @param busBills 可能的上游单据
     */
    private void setAfterVerifyValue(DynamicObject[] finbills, DynamicObject[] woffBills, DynamicObject[] busBills)
    {

        String entryKey = isAr ? "entry" : "detailentry";
        String finSrcEntryKey = isAr ? "e_srcentryid" : "e_sourcebillentryid";
        String quantityKey = isAr ? "e_quantity" : "quantity";
        String recamountKey = isAr ? "e_recamount" : "e_pricetaxtotal";
        String locRecamtKey = isAr ? "e_reclocalamt" : "e_pricetaxtotalbase";
        String localamtKey = isAr ? "e_localamt" : "e_amountbase";

        //key->采暂单分录pk, value->来源分录pk
        Map<Long, Long> busBillIdMap = Stream.of(busBills)
            .map(busbill -> busbill.getDynamicObjectCollection("entry"))
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry.getLong("e_srcentryid")));

        // 当前选中的、源单为scmc单据的财务单
        List<DynamicObject> selfWriteFinBills =
            Stream.of(finbills).filter(finbill -> isScmcBill(finbill.getString("sourcebilltype")))
                .collect(Collectors.toList());

        // Only write-off bills created from the selected supply-chain-sourced finance bills are
        // considered.
        List<Long> verifyFinBillIds =
            selfWriteFinBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> busbill = Stream.of(woffBills)
            .filter(bill -> verifyFinBillIds.contains(bill.getLong("srcfinbillid")))
            .collect(Collectors.toList());
        Map<Long, Set<Long>> finBillPkMap = new HashMap<>(busbill.size());
        // Builds finance bill id to upstream entry ids in two hops: write-off entry e_srcentryid,
        // then bus entry e_srcentryid. Several write-off bills for one finance bill are merged
        // into a single set.
        for (DynamicObject bill : busbill)
        {
            Set<Long> srcfinbillid = finBillPkMap.get(bill.getLong("srcfinbillid"));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            if (srcfinbillid == null)
            {
                srcfinbillid = new HashSet<>(entries.size());
            }
            for (DynamicObject entry : entries)
            {
                srcfinbillid.add(busBillIdMap.get(entry.getLong("e_srcentryid")));
            }
            finBillPkMap.put(bill.getLong("srcfinbillid"), srcfinbillid);
        }

        for (DynamicObject selfWriteFinBill : selfWriteFinBills)
        {
            // 信息分录有可能被多次核销，存在多个核销单
            Set<Long> srcEntryIds = finBillPkMap.get(selfWriteFinBill.getLong("id"));
            // For each upstream id, the finance entries pointing at it are found by grouping on
            // the finance source-entry field.
            if (EmptyUtils.isNotEmpty(srcEntryIds))
            {
                Map<Long, List<DynamicObject>> srcEntryKeyGroup = selfWriteFinBill.getDynamicObjectCollection(entryKey)
                    .stream()
                    .collect(Collectors.groupingBy(entry -> entry.getLong(finSrcEntryKey)));
                for (Long srcEntryId : srcEntryIds)
                {
                    List<DynamicObject> srcEntrys = srcEntryKeyGroup.get(srcEntryId);
                    if (EmptyUtils.isNotEmpty(srcEntrys))
                    {
                        for (DynamicObject srcEntry : srcEntrys)
                        {
                            // Values are negated so that retifyImBusData, which adds to invoiced
                            // and subtracts from uninvoiced, reverses the earlier update. For
                            // example, an entry of amount 100 and quantity 5 stores -100 and -5,
                            // so invoiced amount falls by 100 and uninvoiced rises by 100.
                            BigDecimal amount = srcEntry.getBigDecimal(recamountKey).negate();
                            BigDecimal locAmount = srcEntry.getBigDecimal(locRecamtKey).negate();
                            BigDecimal noTaxAmt = srcEntry.getBigDecimal("e_amount").negate();
                            BigDecimal noTaxLocAmt = srcEntry.getBigDecimal(localamtKey).negate();
                            BigDecimal quantity = srcEntry.getBigDecimal(quantityKey).negate();

                            BigDecimal existAmount = entryAmountMap.get(srcEntryId);
                            BigDecimal existQuantity = entryQuantityMap.get(srcEntryId);

                            // The same seed-or-add rule as addVerifyValue applies, so several
                            // finance entries for one upstream id accumulate into one negative
                            // total.
                            if (Objects.isNull(existAmount))
                            {
                                entryAmountMap.put(srcEntryId, amount);
                                entryLocAmtMap.put(srcEntryId, locAmount);
                                entryNoTaxAmtMap.put(srcEntryId, noTaxAmt);
                                entryNoTaxLocAmtMap.put(srcEntryId, noTaxLocAmt);
                            }
                            else
                            {
                                entryAmountMap.put(srcEntryId, existAmount.add(amount));
                                entryLocAmtMap.put(srcEntryId, entryLocAmtMap.get(srcEntryId).add(locAmount));
                                entryNoTaxAmtMap.put(srcEntryId, entryNoTaxAmtMap.get(srcEntryId).add(noTaxAmt));
                                entryNoTaxLocAmtMap.put(srcEntryId,
                                    entryNoTaxLocAmtMap.get(srcEntryId).add(noTaxLocAmt));
                            }

                            if (Objects.isNull(existQuantity))
                            {
                                entryQuantityMap.put(srcEntryId, quantity);
                            }
                            else
                            {
                                entryQuantityMap.put(srcEntryId, existQuantity.add(quantity));
                            }

                        }
                    }
                }
            }

        }

    }

    private List<ErrorInfo> doOperation4Del(List<Long> delWoffPks, DynamicObject[] woffBills,
        List<DynamicObject> srcBusEntries)
    {
        List<ErrorInfo> errList = null;
        OperateOption option = OperateOption.create();
        // Unaudit skips rights checks and write-back mutex, using a no-protocol unaudit operation
        // on all found write-off bills.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult unauditResult =
            OperationServiceHelper.executeOperate("noprotocolunaudit", busEntityKey, delWoffPks.toArray(), option);
        OperationHelper.assertResult(unauditResult);
        // Failures are collected as ErrorInfo items keyed by finance bill, and only bills whose
        // unaudit succeeded continue to write-back and delete.
        if (!unauditResult.isSuccess())
        {
            logger.info("------unauditResult.Message------" + unauditResult.getMessage());
            errList = setErrorMsgList(errList, woffBills, unauditResult);
        }
        List<Object> successPkIds = unauditResult.getSuccessPkIds();
        if (!successPkIds.isEmpty())
        {
            // Gathers the distinct e_srcbillid values of the entries of successfully unaudited
            // write-off bills. The write-back below runs only when there is at least one.
            List<Long> busPks = new ArrayList<>(woffBills.length);
            for (DynamicObject woffBill : woffBills)
            {
                if (!ObjectUtils.isEmpty(successPkIds) && successPkIds.contains(woffBill.getPkValue()))
                {
                    DynamicObjectCollection entries = woffBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries)
                    {
                        long srcPk = entry.getLong("e_srcbillid");
                        if (!busPks.contains(srcPk))
                        {
                            busPks.add(srcPk);
                        }
                    }
                }
            }

            if (!busPks.isEmpty())
            {
                // Passes the ids of the entries whose e_iswriteoff is false. getSrcBusEntries sets
                // that value on every entry it returns, so these entries are reopened on the
                // freshly loaded bills in updateSrcBusEntry.
                List<Long> srcEntryIdList = new ArrayList<>();
                for (DynamicObject busEntryByFin : srcBusEntries)
                {
                    if (!busEntryByFin.getBoolean("e_iswriteoff"))
                    {
                        srcEntryIdList.add(busEntryByFin.getLong("id"));
                    }
                }
                // The in-memory flag changes on busBills are not saved directly. updateSrcBusEntry
                // reloads the bills, sets e_iswriteoff false on these ids, applies the negated
                // totals and saves.
                updateSrcBusEntry(busPks, srcEntryIdList, false);
            }

            // Delete ignores validation and strict checks and touches only the write-off bills
            // whose unaudit succeeded.
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult deleteResult =
                OperationServiceHelper.executeOperate("delete", busEntityKey, successPkIds.toArray(), option);
            OperationHelper.assertResult(deleteResult);
        }
        return errList;
    }

    private List<DynamicObject> getSrcBusEntries(List<DynamicObject> finbillList, DynamicObject[] busBills)
    {
        List<DynamicObject> srcBusEntriesByFin = new ArrayList<>();
        String entryKey = isAr ? "entry" : "detailentry";
        for (DynamicObject finbill : finbillList)
        {
            boolean isAmt = finbill.getBoolean("payproperty.isbasedonamt");
            boolean isScmc = isScmcBill(finbill.getString("sourcebilltype"));
            DynamicObjectCollection finEntries = finbill.getDynamicObjectCollection(entryKey);
            for (DynamicObject finEntry : finEntries)
            {
                // The finance entry's source bill id and source entry id are the keys used to find
                // the matching bus entry.
                long e_srcId = finEntry.getLong(isAr ? "e_srcid" : "e_sourcebillid");
                long finSrcEntryId = finEntry.getLong(isAr ? "e_srcentryid" : "e_sourcebillentryid");
                List<DynamicObject> srcBusEntryList = new ArrayList<>(8);
                for (DynamicObject busBill : busBills)
                {
                    DynamicObjectCollection busEntries = busBill.getDynamicObjectCollection("entry");
                    for (DynamicObject busEntry : busEntries)
                    {
                        // For supply-chain-sourced bills, the bus entry's own source fields must
                        // equal the finance source ids. Otherwise the bus bill pk and bus entry pk
                        // themselves must equal them.
                        boolean same = (isScmc)
                            ? Long.valueOf(busEntry.getLong("e_srcbillid")).equals(Long.valueOf(e_srcId))
                            : busBill.getPkValue().equals(Long.valueOf(e_srcId));
                        if (!same)
                        {
                            continue;
                        }

                        boolean compare = (isScmc)
                            ? busEntry.get("e_srcentryid").equals(Long.valueOf(finSrcEntryId))
                            : busEntry.getPkValue().equals(Long.valueOf(finSrcEntryId));
                        // Only entries still flagged as written off qualify. The break stops at
                        // the first match within a bill, but later bills are still searched.
                        if (busEntry.getBoolean("e_iswriteoff") && compare)
                        {
                            srcBusEntryList.add(busEntry);
                            break;
                        }
                    }
                }

                for (DynamicObject srcBusEntry : srcBusEntryList)
                {
                    // For supply-chain sources, a matched entry is always reopened.
                    if (isScmc)
                    {
                        srcBusEntry.set("e_iswriteoff", Boolean.FALSE);
                        srcBusEntriesByFin.add(srcBusEntry);
                        continue;
                    }

                    if (isAmt)
                    {
                        boolean ispresent = srcBusEntry.getBoolean("e_ispresent");
                        // On an amount basis, the entry is reopened when unwritten-off amount plus
                        // the finance entry amount is nonzero, or when the entry is a gift. For
                        // example, 0 plus 50 reopens it, while -50 plus 50 leaves it written off.
                        BigDecimal amt = srcBusEntry.getBigDecimal("e_unwoffamt")
                            .add(finEntry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal"));
                        if ((BigDecimal.ZERO.compareTo(amt.abs()) < 0) || ispresent)
                        {
                            srcBusEntry.set("e_iswriteoff", Boolean.FALSE);
                            srcBusEntriesByFin.add(srcBusEntry);
                        }

                    }
                    else
                    {
                        // On a quantity basis, the entry is reopened when unwritten-off quantity
                        // plus the finance quantity is nonzero. For example, 0 plus 3 reopens it.
                        BigDecimal qty = srcBusEntry.getBigDecimal("e_unwoffqty")
                            .add(finEntry.getBigDecimal(isAr ? "e_quantity" : "quantity"));
                        if (BigDecimal.ZERO.compareTo(qty.abs()) < 0)
                        {
                            srcBusEntry.set("e_iswriteoff", Boolean.FALSE);
                            srcBusEntriesByFin.add(srcBusEntry);
                        }
                    }

                }
            }
        }
        return srcBusEntriesByFin;
    }

    private List<ErrorInfo> setErrorMsgList(List<ErrorInfo> errList, DynamicObject[] woffBills,
        OperationResult opResult)
    {
        // Creates the list if the caller passed null and appends to it otherwise.
        if (errList == null)
        {
            errList = new ArrayList<>();
        }
        // Maps write-off bill pk to its srcfinbillid, so each error is reported against the
        // finance bill the user acted on.
        Map<Object, Long> woffIdMap = new HashMap<>(64);
        for (DynamicObject woffBill : woffBills)
        {
            woffIdMap.put(woffBill.getPkValue(), woffBill.getLong("srcfinbillid"));
        }
        StringBuffer sb = new StringBuffer();
        // Only validation errors are turned into ErrorInfo items. Each one is also appended to a
        // log line as pk -- message.
        List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
        for (ValidateResult vr : validateErrors)
        {
            List<OperateErrorInfo> allErrorInfo = vr.getAllErrorInfo();
            for (OperateErrorInfo errInfo : allErrorInfo)
            {
                sb.append(errInfo.getPkValue());
                sb.append(" -- ");
                sb.append(errInfo.getMessage()).append(',');
                ErrorInfo error = new ErrorInfo();
                error.setPk(woffIdMap.get(errInfo.getPkValue()));
                error.setMsg(errInfo.getMessage());
                errList.add(error);
            }
        }

        logger.info(sb.append("------opResult.OperateErrors------").toString());

        return errList;
    }

    /**
     * 已由采暂单生成的核销单的应收单，更新采暂单已开票金额/数量
     * 已由采暂单生成的核销单被删除时，更新采暂单剩余开票金额(数量)
     * @param srcPks
     * @param srcEntryIdList
     * @param iswoff
     */
    private void updateSrcBusEntry(List<Long> srcPks, List<Long> srcEntryIdList, boolean iswoff)
    {
        // 自身核销记录了金额的来源分录id
        Set<Long> selfWbEntrySrcIds = entryAmountMap.keySet();
        // Adds the bus bill pks grouped under any upstream entry that has totals, so bills reached
        // only through self-verification are also reloaded. The given srcPks are added on top.
        Set<Long> addSrcPks = entryPkGroup.entrySet()
            .stream()
            .filter(entry -> selfWbEntrySrcIds.contains(entry.getKey()))
            .map(entry -> entry.getValue())
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
        addSrcPks.addAll(srcPks);

        if (EmptyUtils.isNotEmpty(addSrcPks))
        {
            QFilter qFilter = new QFilter("id", "in", addSrcPks);
            // Reloads the bus bills with header and entry invoicing fields. All changes below are
            // made on these fresh copies and saved together.
            DynamicObject[] srcBills =
                BusinessDataServiceHelper.load(busEntityKey,
                    "billno,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty.isbasedonamt,"
                        + "entry.e_iswriteoff,entry.e_invoicedqty,entry.e_uninvoicedqty,entry.e_invoicedamt,"
                        + "entry.e_uninvoicedamt,entry.e_invoicedlocamt,entry.e_uninvoicedlocamt,"
                        + "entry.e_srcentryid,entry.e_ispresent,e_invoicednotaxamt,e_invnotaxlocalamt,e_uninvnotaxamt,"
                        + "e_uninvnotaxlocalamt",
                    new QFilter[] {qFilter});
            for (DynamicObject srcBill : srcBills)
            {
                DynamicObjectCollection srcEntries = srcBill.getDynamicObjectCollection("entry");
                for (DynamicObject srcEntry : srcEntries)
                {
                    long sourceEntryId = srcEntry.getLong("e_srcentryid");
                    // An entry is touched only if it is a listed entry or its e_srcentryid has
                    // recorded totals. All other entries are left as loaded.
                    if (!srcEntryIdList.contains(srcEntry.getLong("id")) && !selfWbEntrySrcIds.contains(sourceEntryId))
                    {
                        continue;
                    }
                    // Only listed entries get the write-off flag: true after generation, false
                    // after deletion.
                    if (srcEntryIdList.contains(srcEntry.getLong("id")))
                    {
                        srcEntry.set("e_iswriteoff", iswoff);
                    }

                    // Totals are applied even to listed entries. If no totals exist for their
                    // source id, retifyImBusData changes nothing.
                    retifyImBusData(srcBill, srcEntry, sourceEntryId);

                }
            }
            SaveServiceHelper.save(srcBills);
        }
    }

    private void retifyImBusData(DynamicObject srcBill, DynamicObject srcEntry, long sourceEntryId)
    {
        // Reads the bill's basis flag, which selects how quantities are updated below.
        boolean isAmt = srcBill.getBoolean("payproperty.isbasedonamt");
        BigDecimal finAmount = entryAmountMap.get(sourceEntryId);
        BigDecimal quantity = entryQuantityMap.get(sourceEntryId);

        // The amount total moves from uninvoiced to invoiced on the entry for all four amount
        // kinds. On the header, only the tax-inclusive and local amounts move. For example,
        // invoiced 30, uninvoiced 70 and a total of 20 give 50 and 50.
        if (Objects.nonNull(finAmount))
        {
            BigDecimal finLocAmt = entryLocAmtMap.get(sourceEntryId);
            BigDecimal finNoTaxAmt = entryNoTaxAmtMap.get(sourceEntryId);
            BigDecimal finNoTaxLocAmt = entryNoTaxLocAmtMap.get(sourceEntryId);
            srcEntry.set("e_invoicedamt", srcEntry.getBigDecimal("e_invoicedamt").add(finAmount));
            srcEntry.set("e_uninvoicedamt", srcEntry.getBigDecimal("e_uninvoicedamt").subtract(finAmount));
            srcEntry.set("e_invoicedlocamt", srcEntry.getBigDecimal("e_invoicedlocamt").add(finLocAmt));
            srcEntry.set("e_uninvoicedlocamt", srcEntry.getBigDecimal("e_uninvoicedlocamt").subtract(finLocAmt));

            srcEntry.set("e_invoicednotaxamt", srcEntry.getBigDecimal("e_invoicednotaxamt").add(finNoTaxAmt));
            srcEntry.set("e_invnotaxlocalamt", srcEntry.getBigDecimal("e_invnotaxlocalamt").add(finNoTaxLocAmt));
            srcEntry.set("e_uninvnotaxamt", srcEntry.getBigDecimal("e_uninvnotaxamt").subtract(finNoTaxAmt));
            srcEntry.set("e_uninvnotaxlocalamt",
                srcEntry.getBigDecimal("e_uninvnotaxlocalamt").subtract(finNoTaxLocAmt));

            srcBill.set("invoicedamt", srcBill.getBigDecimal("invoicedamt").add(finAmount));
            srcBill.set("uninvoicedamt", srcBill.getBigDecimal("uninvoicedamt").subtract(finAmount));
            srcBill.set("invoicedlocamt", srcBill.getBigDecimal("invoicedlocamt").add(finLocAmt));
            srcBill.set("uninvoicedlocamt", srcBill.getBigDecimal("uninvoicedlocamt").subtract(finLocAmt));
        }
        if (Objects.nonNull(quantity))
        {
            boolean isPresent = srcEntry.getBoolean("e_ispresent");
            // On an amount basis, non-gift entries do not get the quantity total. Their quantities
            // become a unit marker taken from the sign of the uninvoiced amount just updated.
            // BigDecimal.compareTo returns only -1, 0 or 1.
            if (Objects.nonNull(isAmt) && isAmt && !isPresent)
            {
                // 按金额，蓝冲本身
                int compareTo = srcEntry.getBigDecimal("e_uninvoicedamt").compareTo(BigDecimal.ZERO);
                switch (compareTo)
                {
                    case -1:
                    {
                        srcEntry.set("e_invoicedqty", 0);
                        srcEntry.set("e_uninvoicedqty", -1);
                        break;
                    }
                    // When the uninvoiced amount is zero, the sign of the invoiced amount decides
                    // the marker: 1 for a positive (blue) bill and -1 otherwise (red).
                    case 0:
                    {
                        if (srcEntry.getBigDecimal("e_invoicedamt").compareTo(BigDecimal.ZERO) > 0)
                        // 蓝单
                        {
                            srcEntry.set("e_invoicedqty", 1);
                            srcEntry.set("e_uninvoicedqty", 0);
                        }
                        else
                        //红单
                        {
                            srcEntry.set("e_invoicedqty", -1);
                            srcEntry.set("e_uninvoicedqty", 0);
                        }
                        break;
                    }
                    case 1:
                    {
                        srcEntry.set("e_invoicedqty", 0);
                        srcEntry.set("e_uninvoicedqty", 1);
                        break;
                    }
                    default:
                }
            }
            else
            {
                if (Objects.nonNull(isAmt) && isAmt && isPresent)
                {
                    // 按金额赠送，蓝冲本身
                    int compareTo = srcEntry.getBigDecimal("e_uninvoicedqty").compareTo(BigDecimal.ZERO);
                    // Gift entries on an amount basis derive the marker from the sign of the
                    // uninvoiced quantity instead. A positive value becomes invoiced 1, and a
                    // negative value becomes invoiced -1.
                    switch (compareTo)
                    {
                        case -1:
                        {
                            srcEntry.set("e_invoicedqty", -1);
                            srcEntry.set("e_uninvoicedqty", 0);
                            break;
                        }
                        // With zero uninvoiced quantity, a positive invoiced quantity becomes
                        // uninvoiced 1 and anything else becomes uninvoiced -1.
                        case 0:
                        {
                            if (srcEntry.getBigDecimal("e_invoicedqty").compareTo(BigDecimal.ZERO) > 0)
                            // 蓝单
                            {
                                srcEntry.set("e_invoicedqty", 0);
                                srcEntry.set("e_uninvoicedqty", 1);
                            }
                            else
                            //红单
                            {
                                srcEntry.set("e_invoicedqty", 0);
                                srcEntry.set("e_uninvoicedqty", -1);
                            }
                            break;
                        }
                        case 1:
                        {
                            srcEntry.set("e_invoicedqty", 1);
                            srcEntry.set("e_uninvoicedqty", 0);
                            break;
                        }
                        default:
                    }

                }
                else
                {
                    // On a quantity basis the total is added. For example, invoiced 2, uninvoiced
                    // 8 and a total of 3 give 5 and 5.
                    srcEntry.set("e_invoicedqty", srcEntry.getBigDecimal("e_invoicedqty").add(quantity));
                    srcEntry.set("e_uninvoicedqty", srcEntry.getBigDecimal("e_uninvoicedqty").subtract(quantity));
                }
            }
        }
    }

    private List<DynamicObject> mergeFinBill(List<DynamicObject> tmpFinBills)
    {
        // Only bills sourced from the side's invoice entity with more than one entry are
        // rewritten. All bills are returned in input order.
        List<DynamicObject> finBills = new ArrayList<>(tmpFinBills.size()); //要处理的单据列表
        String srcIdEntity = isAr ? "e_srcid" : "e_sourcebillid"; //商业发票id
        String srcEntryIdEntity = isAr ? "e_srcentryid" : "e_sourcebillentryid";//商业发票分录id
        String entryEntity = isAr ? "entry" : "detailentry";
        String quantityKey = isAr ? "e_quantity" : "quantity";
        String isallverify = "e_isallverify";
        String recamount = isAr ? "e_recamount" : "e_pricetaxtotal";
        String invEntityKey = isAr ? "ar_invoice" : "ap_invoice";
        // Keys have the form sourceId_sourceEntryId. The map is cleared per bill, so merging never
        // crosses bills.
        Map<String, DynamicObject> entryMap = new HashMap<>(); //key-来源单id_来源分录id，value-合并后的分录
        for (DynamicObject tmpFinBill : tmpFinBills)
        {
            if (invEntityKey.equals(tmpFinBill.getString("sourcebilltype")))
            {
                DynamicObjectCollection tmpFinEntrys = tmpFinBill.getDynamicObjectCollection(entryEntity);

                int size = tmpFinEntrys.size();
                if (size > 1)
                {
                    entryMap.clear();
                    DynamicObjectCollection finEntrys = new DynamicObjectCollection();

                    for (int i = 0; i < size; i++)
                    {
                        DynamicObject tmpFinEntry = tmpFinEntrys.get(i);
                        long tmp_e_srcId = tmpFinEntry.getLong(srcIdEntity);
                        long tmp_e_srcEntryId = tmpFinEntry.getLong(srcEntryIdEntity);
                        // An entry whose key was already merged into an earlier entry is dropped.
                        // Otherwise later entries with the same pair are summed into it, and it is
                        // kept.
                        if (!entryMap.containsKey(tmp_e_srcId + "_" + tmp_e_srcEntryId))
                        {
                            for (int j = i + 1; j < size; j++)
                            {
                                DynamicObject finEntry = tmpFinEntrys.get(j);
                                long e_srcId = finEntry.getLong(srcIdEntity);
                                long e_srcEntryId = finEntry.getLong(srcEntryIdEntity);
                                if (tmp_e_srcId == e_srcId && tmp_e_srcEntryId == e_srcEntryId)
                                {
                                    // Only quantity and tax-inclusive amount are summed, and the
                                    // all-verify flag is ORed. Other fields keep entry i's values.
                                    // For example, entries (5,10, qty 2, amt 20) and (5,10, qty 3,
                                    // amt 30) become one entry with qty 5 and amt 50.
                                    tmpFinEntry.set(quantityKey,
                                        (tmpFinEntry.getBigDecimal(quantityKey).add(finEntry.getBigDecimal(quantityKey))));
                                    tmpFinEntry.set(recamount,
                                        tmpFinEntry.getBigDecimal(recamount).add(finEntry.getBigDecimal(recamount)));
                                    if (finEntry.getBoolean(isallverify))
                                    {
                                        tmpFinEntry.set(isallverify, true);
                                    }
                                    entryMap.put(tmp_e_srcId + "_" + tmp_e_srcEntryId, tmpFinEntry);
                                }
                            }
                            finEntrys.add(tmpFinEntry);
                        }
                    }
                    // The merged collection replaces the entries on the same DynamicObject that
                    // getFinBillList took from the caller's array, so the caller's objects see the
                    // merge too.
                    tmpFinBill.set(entryEntity, finEntrys);
                }
            }
            finBills.add(tmpFinBill);
        }
        return finBills;
    }
}
