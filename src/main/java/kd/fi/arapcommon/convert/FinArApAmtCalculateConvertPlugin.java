/*
 * Completes AR or AP finance bills produced by a conversion. For each target bill it copies
 * supplier or customer roles from the counterpart, sums row amounts into header totals, picks a
 * split scheme and builds plan rows, and then moves the header due date to the latest plan due
 * date. afterConvert runs cacheDetailEntry, the header-amount method and setPlanEntryValue in that
 * order. The order matters because, in push-and-save mode, the totals and the plan split read rows
 * from detailEntriesCache rather than from the bill. In that mode the already saved bill is also
 * reloaded, its rows get split dimension ids, its plan rows are cleared and it is saved.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ConditionServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: AR/AP账单，拆分策略转换插件
 */
public class FinArApAmtCalculateConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Split schemes that match the target bill type. The field is reassigned at the start of every
     * afterConvert call and read by setPlanEntryValue, so it is null until afterConvert has run.
     */
    private DynamicObject[] needMatchSplitSchemes;

    /**
     * 缓存AR/AP账单单据体，以便在计划拆分逻辑里使用本次下推的单据体和拆分策略进行拆分
     * key:下游单据id
     * value: 对应下游单据的单据体
     **/
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * Only ap_finapbill and ar_finarbill targets are filled in. For any other target type, only
     * the scheme lookup runs and each bill is left untouched.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        //目标表单名称
        String targetBillName = this.getTgtMainType().getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Picks only the data entities of the target main type.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetBillName);
        // Starts as an empty map so the lookup below returns null rather than failing when the
        // target type is neither AR nor AP. The AR and AP branches replace it with a cache load
        // keyed by counterpart id.
        Map<Object,DynamicObject> asstactMap = new HashMap<>(8);
        // 获取需要匹配的拆分方案
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(targetBillName);
        if (entities != null && entities.length > 0) {
            // Collects the distinct counterpart ids so a single batched load covers every bill,
            // and bills that share a counterpart reuse the same record.
            Set<Long> asstactIdSet = Arrays.stream(entities).map(t -> t.getDataEntity().getLong("asstact.id")).collect(Collectors.toSet());
            if ("ap_finapbill".equals(targetBillName)) {
                // For AP the counterparts are suppliers, and only the three supplier-role fields
                // copied below are loaded.
                asstactMap = BusinessDataServiceHelper.loadFromCache("bd_supplier","deliversupplierid,invoicesupplierid,receivingsupplierid",new QFilter[]{new QFilter("id", "in", asstactIdSet)});
            }else if ("ar_finarbill".equals(targetBillName)) {
                // For AR the counterparts are customers, loaded with the matching three
                // customer-role fields.
                asstactMap = BusinessDataServiceHelper.loadFromCache("bd_customer","delivercustomerid,invoicecustomerid,paymentcustomerid",new QFilter[]{new QFilter("id", "in", asstactIdSet)});
            }
            for (ExtendedDataEntity entity : entities) {
                DynamicObject targetBill = entity.getDataEntity();
                Object asstactId = targetBill.get("asstact.id");
                DynamicObject asstact = null;
                // asstact stays null when no record was found, and then the role copy below is
                // skipped.
                if (asstactMap != null) {
                    asstact = asstactMap.get(asstactId);
                }
                if ("ap_finapbill".equals(targetBillName)) {
                    // 收款、开票、供货供应商随往来户赋值
                    if (asstact != null) {
                        // The header receiving supplier is taken from the counterpart and
                        // overwrites any value the conversion mapped.
                        DynamicObject recSupplierId = asstact.getDynamicObject("receivingsupplierid");
                        targetBill.set("receivingsupplierid",recSupplierId);
                        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("detailentry");
                        // Every detail row gets the same invoice and delivery supplier from the
                        // counterpart. Nothing changes when the counterpart record is missing.
                        for (DynamicObject entry : entries) {
                            DynamicObject invSupplierid = asstact.getDynamicObject("invoicesupplierid");
                            DynamicObject delSupplierid = asstact.getDynamicObject("deliversupplierid");
                            entry.set("e_invoicesupplierid",invSupplierid);
                            entry.set("e_deliversupplierid",delSupplierid);
                        }
                    }
                    // 条件基准日期为空时，取系统基准日期
                    Date termsDate = targetBill.getDate("termsdate");
                    // A terms date mapped by the conversion is kept. Only an empty one is filled,
                    // and this happens before the caching and splitting steps.
                    if(termsDate == null){
                        Date basicDate = ConditionServiceHelper.getBasicDate(targetBill);
                        targetBill.set("termsdate",basicDate);
                    }
                    // 缓存下游单据体，供计划拆分使用
                    cacheDetailEntry(targetBill,false);
                    // 更新抬头金额
                    setHeadAmtValueForAp(targetBill);
                    //获取相应的拆分计划
                    setPlanEntryValue(targetBill,false);
                }else if ("ar_finarbill".equals(targetBillName)) {
                    // Mirrors the AP branch, but uses customer fields and the row collection
                    // "entry", and does not default the terms date.
                    if (asstact != null) {
                        DynamicObject payCusId = asstact.getDynamicObject("paymentcustomerid");
                        targetBill.set("paymentcustomerid",payCusId);
                        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            DynamicObject invCusId = asstact.getDynamicObject("invoicecustomerid");
                            DynamicObject delCusId = asstact.getDynamicObject("delivercustomerid");
                            entry.set("e_invoicecustomerid",invCusId);
                            entry.set("e_delivercustomerid",delCusId);
                        }
                    }
                    // 缓存下游单据体，供计划拆分使用
                    cacheDetailEntry(targetBill,true);
                    // 更新抬头金额
                    setHeadAmtValueForAr(targetBill);
                    // 设置抬头的拆分计划
                    setPlanEntryValue(targetBill,true);
                }
            }
        }
    }

    /**
     * Runs only in push-and-save mode. Rows are copied into a plain list per bill id. If the same
     * id comes back in a later call on this instance, its rows are appended after the earlier
     * ones: 2 rows and then 3 rows give a 5-row list.
     */
    private void cacheDetailEntry(DynamicObject finBill,boolean isAr){
        // 下推并保存时，缓存单据体
        if (isPushAndSave(finBill)) {
            List<DynamicObject> detailEntries = detailEntriesCache.get(finBill.getLong("id"));
            if (detailEntries == null) {
                List<DynamicObject> finDetailEntries = new ArrayList<>(8);
                finDetailEntries.addAll(finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry"));
                detailEntriesCache.put(finBill.getLong("id"), finDetailEntries);
            }else{
                detailEntries.addAll(finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry"));
            }
        }
    }

    /**
     * 设置拆分计划
     * @param finBill AR/AP账单
     * @param isAr TRUE: 应收账单; FALSE: 应付账单
     */
    private void setPlanEntryValue(DynamicObject finBill,boolean isAr){

        // 根据匹配结果，获取拆分策略
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, needMatchSplitSchemes);
        // 为目标单据设置拆分策略
        finBill.set("splitscheme",matchSplitScheme);
        // 非下推并保存时，直接计算计划行
        if (!isPushAndSave(finBill)) {
            // 区分AR还是AP进行计划拆分
            if(isAr){
                // 应收计划行拆分构建
                ArPlanSplitAndBuilder.splitAndBuild(finBill,matchSplitScheme);
            }else{
                // 应付计划行拆分构建
                ApPlanSplitAndBuilder.splitAndBuild(finBill,matchSplitScheme);
            }
        } else {
            // 下推并保存时，使用缓存的下游单据体与拆分策略进行拆分，并保存至下游单据中
            calculatePlanEntryByPushAndSave(finBill,matchSplitScheme,isAr);
        }
        // 设置抬头到期日
        setHeadDueDate(finBill);
    }

    /**
     * 设置抬头到期日为抬头到期日与各计划行到期日中的最晚日期
     * @param finBill 目标单
     * */
    private void setHeadDueDate(DynamicObject finBill) {
        // Starts from the header due date, so the result is never earlier than a header date that
        // was already set.
        Date planMaxDuedate = finBill.getDate("duedate");
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            // 计算的最晚到期日
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // While no date is held yet, the current plan row's date is taken, even if it is null.
            // A later row can then still supply one.
            if(planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            }else {
                // Keeps the later of the two dates and ignores plan rows without a date. For
                // example, a header on day 10 and plan rows on day 5 and day 20 give day 20.
                planMaxDuedate = planEntryDueDate != null ? (planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate) : planMaxDuedate;
            }
        }
        // The due date stays null only when the header and every plan row lack a date.
        finBill.set("duedate",planMaxDuedate);
    }

    /**
     * 下推计算计划行： 1、拆分计划行到下游单据；2、更新自身分录的拆分维度id字段
     * @param finBill 目标单
     * @param matchSplitScheme 拆分策略
     * @param isAr true: 应收账单; false: 应付账单
     * */
    private void calculatePlanEntryByPushAndSave(DynamicObject finBill, DynamicObject matchSplitScheme,boolean isAr) {
        // 加载已保存的下游单据
        DynamicObject[] dbFinBills = BusinessDataServiceHelper.load(isAr ? "ar_finarbill" : "ap_finapbill",
                "e_splitdimensionid,planentity.id"
                ,new QFilter[]{new QFilter("id","=",finBill.getLong("id"))});
        // When no bill with this id is saved yet, the in-memory bill is split the ordinary way and
        // no stored copy is touched.
        if(dbFinBills == null || dbFinBills.length == 0){
            if(isAr){
                // 应收计划行拆分构建
                ArPlanSplitAndBuilder.splitAndBuild(finBill,matchSplitScheme);
            }else{
                // 应付计划行拆分构建
                ApPlanSplitAndBuilder.splitAndBuild(finBill,matchSplitScheme);
            }
            return;
        }
        // The filter is on the id, so only the first result is used.
        DynamicObject dbFiBill = dbFinBills[0];
        // 获取之前缓存的下游单据体，用来拆分计划行
        List<DynamicObject> detailEntries = detailEntriesCache.get(finBill.getLong("id"));
        // Keys are row positions in the combined order, saved rows first and then current rows.
        // Values are split dimension ids.
        Map<Integer, Integer> detailEntryIndexToSplitDimensionId;
        if (isAr) {
            detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finBill,detailEntries,matchSplitScheme);
        }else {
            detailEntryIndexToSplitDimensionId = ApPlanSplitAndBuilder.splitAndBuildByPushAndSave(finBill,detailEntries,matchSplitScheme);
        }
        DynamicObjectCollection dbDetailEntries = dbFiBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        DynamicObjectCollection curDetailEntries = finBill.getDynamicObjectCollection(isAr ? "entry" : "detailentry");
        int dbDetailEntrySize = dbDetailEntries.size();
        // 为单据体更新拆分维度id
        for (int i = 0; i < dbDetailEntrySize; i++){
            DynamicObject dbDetailEntry = dbDetailEntries.get(i);
            dbDetailEntry.set("e_splitdimensionid",detailEntryIndexToSplitDimensionId.get(i));
        }
        int curDetailEntrySize = curDetailEntries.size();
        for (int i = 0; i < curDetailEntrySize; i++){
            DynamicObject curDetailEntry = curDetailEntries.get(i);
            // Current rows are offset by the saved-row count. With 2 saved and 3 current rows,
            // current row 0 reads key 2 and row 2 reads key 4. A key missing from the map sets the
            // field to null.
            curDetailEntry.set("e_splitdimensionid",detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
        }
        DynamicObjectCollection dbPlanEntries = dbFiBill.getDynamicObjectCollection("planentity");
        // Only the stored copy loses its plan rows before saving. The in-memory bill keeps the
        // plan rows built by the split above.
        dbPlanEntries.clear();
        // 保存到目标单据内
        SaveServiceHelper.save(new DynamicObject[]{dbFiBill});
    }

    /**
     * 更新下游应付账单抬头的金额相关字段
     * @param finApBill 应付账单
     * @return void
     **/
    private void setHeadAmtValueForAp(DynamicObject finApBill) {
        // Every total starts at zero, so a bill with no rows gets zero header totals.
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO; // 调差金额
        BigDecimal adjustamtlocal = BigDecimal.ZERO; // 调差金额（本位币）
        List<DynamicObject> detailEntries;
        // 下推并保存时，从缓存中获取单据体数据
        if (isPushAndSave(finApBill)) {
            // In push-and-save mode the cached list is used, so the totals cover every row cached
            // for this bill id so far, not only the rows of this call.
            detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
        }else {
            detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        }
        // Each row adds to each running total. For example, rows with amount 100 and 50 and tax 13
        // and 6.5 give an amount of 150 and tax of 19.5.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finApBill.set("pricetaxtotal", priceTaxTotal);
        finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
        finApBill.set("amount", amount);
        finApBill.set("amountbase", amountBase);
        finApBill.set("tax", tax);
        finApBill.set("taxlocamt", taxLocAmt);
        // The open balances start equal to the new totals. The uninvoiced and unsettled amounts
        // use the price-and-tax total, while the unverified amount uses the amount without tax.
        // With the rows above and price-and-tax totals of 113 and 56.5, the uninvoiced amount is
        // 169.5 and the unverified amount is 150.
        finApBill.set("uninvoicedamt", priceTaxTotal); // 未开票金额
        finApBill.set("unverifyamount", amount);   // 未核销金额
        finApBill.set("unsettleamount", priceTaxTotal); // 未结算金额
        finApBill.set("unsettleamountbase", priceTaxTotalBase); // 未结算金额（本位币）
        finApBill.set("adjustamount", adjustamt); // 调差金额
        finApBill.set("adjustlocalamt", adjustamtlocal); // 调差金额（本位币）
    }

    /**
     * 更新下游应收账单抬头的金额相关字段
     * @param finArBill 应收账单
     * @return void
     **/
    private void setHeadAmtValueForAr(DynamicObject finArBill) {
        // Same summing as the AP version, except that the receivable amount and its local-currency
        // value play the role of the price-and-tax total.
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO; // 调差金额
        BigDecimal adjustamtlocal = BigDecimal.ZERO; // 调差金额（本位币）
        List<DynamicObject> detailEntries;
        // 下推并保存时，从缓存中获取单据体数据
        if (isPushAndSave(finArBill)) {
            // As on the AP side, the cached list in push-and-save mode can hold rows from several
            // calls for this bill id.
            detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        }else {
            detailEntries = finArBill.getDynamicObjectCollection("entry");
        }
        // Row amounts are added into the header totals one row at a time.
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finArBill.set("recamount", priceTaxTotal);
        finArBill.set("reclocalamt", priceTaxTotalBase);
        finArBill.set("amount", amount);
        finArBill.set("localamt", amountBase);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);
        // The unverified amount uses the amount without tax. The unsettled and uninvoiced amounts,
        // and their local-currency forms, take the receivable totals.
        finArBill.set("unverifyamount", amount);   // 未核销金额
        finArBill.set("unsettleamount", priceTaxTotal);  // 未结算金额
        finArBill.set("unsettlelocalamt", priceTaxTotalBase); // 未结算金额（本位币）
        finArBill.set("adjustamount", adjustamt);
        finArBill.set("adjustlocalamt", adjustamtlocal);
        finArBill.set("uninvoicedamt", priceTaxTotal);
        finArBill.set("uninvoicedlocalamt", priceTaxTotalBase);
    }


    /**
     * Push-and-save is decided from the current conversion rule and the bill. All branching
     * methods call this, so they agree for a given bill.
     */
    private boolean isPushAndSave(DynamicObject finBill) {
        return BOTPHelper.isPushAndSave(getRule(), finBill);
    }



}
