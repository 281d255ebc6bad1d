/*
 * Works out, fills in and checks the posting date (bookdate) of receivable and payable bills, and
 * derives settlement and verification dates. Posting dates are bounded below by the business date,
 * by the org's close-account record (currentdate, else startdate) and by the latest posting date
 * of selected source bills; period-entry bills are also capped at a bound derived from the org's
 * initialization start date. Settlement and verification dates start from the current time, are
 * moved into the org's open period from getDateScopeMap, and are never earlier than the latest
 * posting date found through getBillBookDateMap. The isAr flag switches every lookup between the
 * ar_ and ap_ entities. setBookDateRange keeps its lower bound in the page cache under
 * "cacheDate", while checkBookDate relies on a caller-owned map keyed by org id.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Stateless holder of static methods; state lives only in the bills, models and views passed in,
 * the page cache and the caller's cacheDateMap.
 */
public class BookDateHelper {

	/**
	 * 根据业务日期和可记账日期定记账日期，供单据操作使用
	 */
	public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        String entity = isAr? "ar_closeaccount" : "ap_closeaccount";
        // Distinct org ids let one query cover the whole batch; every bill must carry a non-null
        // org.
        Set<Long> orgIds = Stream.of(bills).map(bill -> bill.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection closeAccounts = QueryServiceHelper.query(entity,"org,currentdate,startdate", new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        Map<Long, Date> currentDateMap = new HashMap<>(64);
        Map<Long, Date> startDateMap = new HashMap<>(64);
        for(DynamicObject closeAccount : closeAccounts){
            long orgId = closeAccount.getLong("org");
            // Only the first close-account row per org counts, and each org lands in exactly one
            // map: currentDateMap when currentdate is set, otherwise startDateMap.
            if (currentDateMap.containsKey(orgId) || startDateMap.containsKey(orgId)){
                continue;
            }
            Date currentDate = closeAccount.getDate("currentdate");
            if(currentDate == null){
                startDateMap.put(orgId, closeAccount.getDate("startdate"));
            } else {
                currentDateMap.put(orgId, currentDate);
            }
        }
        for(DynamicObject bill : bills){
            Date bizDate = bill.getDate("bizDate");
            // A missing business date falls back to the current time.
            if(ObjectUtils.isEmpty(bizDate)){
                bizDate = new Date();
            }
            Date bookDate = bill.getDate("bookdate");
            long orgId = bill.getDynamicObject("org").getLong("id");
            Date currentDate = currentDateMap.get(orgId);
            // No current date means the org either has no close-account row or has one with only a
            // start date.
            if(currentDate == null){
                // Period-entry bills (isperiod present and true) must stay between the business
                // date and the bound derived from the start date.
                if(EntityMetadataUtils.isExistProperty(bill, "isperiod") && bill.getBoolean("isperiod")){
                    // 记账日期不小于单据日期，不大于初始化启用期间的最后一天
                    Date startDate = startDateMap.get(orgId);
                    if(startDate != null){
                        // The start date is replaced by the bound from DateUtils.getLastDay, which
                        // serves as the upper limit from here on.
                        startDate = DateUtils.getLastDay(startDate, 1);
                        // The business date is capped at the bound, so bizDate never exceeds
                        // startDate below.
                        bizDate = bizDate.after(startDate)? startDate : bizDate;
                    }
                    // An existing book date is kept only when it is not after the bound; otherwise
                    // it becomes bizDate, because startDate.before(bizDate) is false after the
                    // cap. Example: bound 31 Jan, bizDate 10 Feb capped to 31 Jan, bookDate 5 Feb
                    // gives 31 Jan.
                    if(! (bookDate != null && (startDate == null || !startDate.before(bookDate)))){
                        bookDate = startDate != null && startDate.before(bizDate)? startDate : bizDate;
                    } else {
                        // An in-range book date is raised to bizDate if earlier: bizDate 10 Jan
                        // and bookDate 5 Jan give 10 Jan.
                        bookDate = bookDate.before(bizDate)? bizDate : bookDate;
                    }
                } else {
                    // Result is the later of bookDate and bizDate; a null bookDate yields bizDate.
                    bookDate = bookDate != null && bizDate.before(bookDate)? bookDate : bizDate;
                }
            } else {
                // A book date is honoured only if it is not before the business date; the chosen
                // date is then raised to currentDate. Example: bizDate 3 Mar, bookDate 1 Mar,
                // currentDate 2 Mar gives the else branch and 3 Mar.
                if(bookDate != null && !bookDate.before(bizDate)){
                    bookDate = bookDate.before(currentDate)? currentDate : bookDate;
                } else {
                    bookDate = bizDate.before(currentDate)? currentDate : bizDate;
                }
            }
            // Sets the value on the bill object in place; nothing is saved here.
            bill.set("bookdate", bookDate);
        }
    }

    /**
     * 保存时，如果单据状态为已审核，保持bookdate为当前值，否则覆盖并调用setbookdate
     */
    public static void billSavesetBookDate(DynamicObject[] entitys, boolean isAr) {
        List<DynamicObject> bills = new ArrayList<>(16);
        for (DynamicObject e : entitys) {
            // Bills with status "C" keep their current book date; every other bill is recomputed.
            if (!"C".equals(e.getString("billstatus"))) {
                bills.add(e);
            }
        }
        // Skips the call when nothing is left, so no query runs with an empty org set.
        if (bills.size() > 0) {
            setBookDate(bills.toArray(new DynamicObject[0]), isAr);
        }
    }

    /**
     * 基于模型对象，根据业务日期和可记账日期定记账日期，供单据操作使用
     */
    public static void setBookDate(IDataModel model, boolean isAr) {
        String entity = isAr? "ar_closeaccount" : "ap_closeaccount";
        Object orgValue = model.getValue("org");
        //组织为空时不处理
        if (ObjectUtils.isEmpty(orgValue)){
            return;
        }
        DynamicObject org = (DynamicObject) orgValue;
        Date bizDate = (Date) model.getValue("bizdate");
        if(ObjectUtils.isEmpty(bizDate)){
            bizDate = new Date();
        }
        //得到当前启用日期
        DynamicObject closeAccount = QueryServiceHelper.queryOne(entity,"currentdate,startdate", new QFilter[]{
                new QFilter("org", "=", org.getLong("id"))
        });
        if(!ObjectUtils.isEmpty(closeAccount)) {
            Date currentDate = closeAccount.getDate("currentdate");
            // Falls back to startdate when no currentdate is recorded; unlike the array version,
            // isperiod plays no part here.
            if(currentDate == null) {
                currentDate = closeAccount.getDate("startdate");
            }
            // The later of bizDate and the close-account date; for example bizDate 5 Jan and
            // currentDate 1 Feb give 1 Feb.
            Date bookDate = currentDate != null && bizDate.before(currentDate) ? currentDate : bizDate;
            //设置默认可记账日期
            model.setValue("bookdate", bookDate);
        } else {
            //当前没有初始化，取业务日期
            model.setValue("bookdate", bizDate);
        }
    }

    /**
     * 设置记账日期的默认值、可输入范围
     */
    public static void setBookDateAndRange(IFormView view, boolean isAr) {
        // item1 is the computed minimum, so the default overwrites whatever bookdate the model
        // held.
        Tuple<Date, Date> tuple = setBookDateRange(view, isAr);
        if (tuple != null) {
            view.getModel().setValue("bookdate", tuple.item1);
        }
    }

    /**
     * 设置记账日期的默认值、可输入范围
     *
     * @return 第一个：min最小日期，第二个：max最大日期 （如果是期间初始化，结果集里包含最大日期）   return null 表示未设置（WebApi视图、组织为空或还没有初始化）
     */
    public static Tuple<Date, Date> setBookDateRange(IFormView view, boolean isAr) {
        // Web API views get no control limits and no default, signalled by null.
        if (view instanceof BillViewForWebApi) {
            return null;
        }
        IDataModel model = view.getModel();
        Object orgValue = model.getValue("org");
        //组织为空时不处理
        if (ObjectUtils.isEmpty(orgValue)) {
            return null;
        }
        DynamicObject org = (DynamicObject) orgValue;
        //得到当前启用日期
        String closeAcctKey = isAr ? "ar_closeaccount" : "ap_closeaccount";
        String initKey = isAr ? "ar_init" : "ap_init";
        Date bizDate = (Date) model.getValue("bizdate");
        if (ObjectUtils.isEmpty(bizDate)) {
            bizDate = new Date();
        }
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        // A true isPeriod custom parameter forces period entry even when the model's isperiod is
        // false.
        Object isPeriodParam = parameter.getCustomParam("isPeriod");
        // 是否期间录入
        String name = model.getDataEntityType().getName();
        boolean isRevcfm = "ar_revcfmbill".equals(name);
        // ar_revcfmbill has no isperiod field, so it is not read there; for other entities the
        // field must hold a non-null Boolean or the unboxing throws.
        boolean isPeriod = ((isPeriodParam != null && (Boolean)isPeriodParam) || (! isRevcfm && (Boolean) model.getValue("isperiod")));

        // A bound cached by an earlier call on the same page is read back as epoch milliseconds,
        // skipping both queries below.
        String cacheDateStr = view.getPageCache().get("cacheDate");
        Date cacheDate = null;
        if (StringUtils.isNotEmpty(cacheDateStr)) {
            cacheDate = new Date(Long.parseLong(cacheDateStr));
        } else {
            // The close-account date counts only for end-of-period entry; in period entry the
            // bound comes from source bills alone.
            if (!isPeriod) {
                DynamicObject closeAccount = QueryServiceHelper.queryOne(closeAcctKey, "currentdate,startdate", new QFilter[]{
                        new QFilter("org", "=", org.getLong("id"))
                });
                if (!ObjectUtils.isEmpty(closeAccount)) {
                    cacheDate = closeAccount.getDate("currentdate");
                    if (ObjectUtils.isEmpty(cacheDate)) {
                        cacheDate = closeAccount.getDate("startdate");
                    }
                }
            }
            Date srcLatestDate = getSrcLatestDate(model);
            if(cacheDate != null) {
                // Result is the later of the close-account date and the latest source book date,
                // either of which may be null.
                cacheDate = srcLatestDate!= null && cacheDate.before(srcLatestDate)? srcLatestDate : cacheDate;
            } else {
                cacheDate = srcLatestDate;
            }
        }
        // 设置日期控件时，按期间录入、期末录入，设置控件最小、最大时间范围控制
        Date ctlDateMin = cacheDate == null || !bizDate.before(cacheDate) ? bizDate : cacheDate;
        if(cacheDate != null) {
            // The cache stores the bound before bizDate is applied, so a later change of business
            // date is still compared afresh.
            view.getPageCache().put("cacheDate", JSONObject.toJSONString(cacheDate));
        }
        // The bookdate control is assumed to be a DateEdit; the cast fails otherwise.
        DateEdit bookDateCtl = (DateEdit) view.getControl("bookdate");
        // 期间录入
        if (isPeriod) {
            // Period entry needs the org's initialization start date; without it the method
            // returns null and no control limits are set.
            InitHelper initHelper = new InitHelper(org.getLong("id"), initKey);
            Date startDate = initHelper.getStartDate();
            if(startDate == null){
                return null;
            }
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            // Clamping the minimum to lastDay keeps min never after max.
            ctlDateMin = ctlDateMin.before(lastDay)? ctlDateMin : lastDay;
            bookDateCtl.setMinDate(ctlDateMin);
            bookDateCtl.setMaxDate(lastDay);
            return Tuple.create(ctlDateMin, lastDay);
        } else {
            bookDateCtl.setMinDate(ctlDateMin);
            // End-of-period entry has no upper limit, so item2 is null.
            return Tuple.create(ctlDateMin, null);
        }
    }


    /**
     * 记账日期检查
     */
    public static void checkBookDate(IDataModel model, boolean isAr, Map<Long, Date> cacheDateMap, InitHelper initHelper) {
        // A null org ends the check with no change and no error.
        DynamicObject org = (DynamicObject) model.getValue("org");
        //组织为空时不处理
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        String closeAcctKey = isAr ? "ar_closeaccount" : "ap_closeaccount";
        Date bizDate = (Date) model.getValue("bizdate");
        if (ObjectUtils.isEmpty(bizDate)) {
            bizDate = new Date();
        }
        // 是否期间录入
        String name = model.getDataEntityType().getName();
        // 收款确认单比较特殊，没有是否期间录入字段；默认期末录入
        boolean isRevcfm = "ar_revcfmbill".equals(name);
        // Unlike setBookDateRange, no custom show parameter can switch on period entry here.
        boolean isPeriod = ! isRevcfm && (Boolean) model.getValue("isperiod");

        // 以下几种来源单据的记账日期不能小于所选的来源单据的记账日期
        Date srcLatestDate = getSrcLatestDate(model);
        // Lower bound starts as the later of bizDate and the latest source book date.
        Date ctlDateMin = srcLatestDate!= null && bizDate.before(srcLatestDate)? srcLatestDate : bizDate;

        Date bookDate = (Date) model.getValue("bookdate");

        // 期间录入
        if (isPeriod) {
            // The caller's InitHelper must be non-null for period-entry bills.
            Date startDate = initHelper.getStartDate();
            // Without a start date the check is skipped entirely.
            if(ObjectUtils.isEmpty(startDate)){
                return;
            }
            Date lastDay = DateUtils.getLastDay(startDate, 1);
            // The lower bound is clamped to lastDay so the allowed range is never empty.
            ctlDateMin = ctlDateMin.before(lastDay)? ctlDateMin : lastDay;
            // An empty book date is filled with the lower bound rather than rejected.
            if(bookDate == null){
                model.setValue("bookdate", ctlDateMin);
            } else if(bookDate.before(ctlDateMin) || bookDate.after(lastDay)){
                if (!ObjectUtils.isEmpty(srcLatestDate)) {
                    throw new KDBizException(ResManager.loadKDString("记账日期需大于等于单据日期且小于初始化的启用日期且大于等于上游单据的记账日期。","BookDateHelper_0","fi-arapcommon"));
                } else {
                    throw new KDBizException(ResManager.loadKDString("记账日期需大于等于单据日期且小于初始化的启用日期。","BookDateHelper_1","fi-arapcommon"));
                }
            }
        } else {
            // cacheDateMap is owned by the caller and keyed by org id, so a batch queries each
            // org's close-account row about once.
            Date cacheDate = cacheDateMap.get(org.getLong("id"));
            if (ObjectUtils.isEmpty(cacheDate)) {
                DynamicObject closeAccount = QueryServiceHelper.queryOne(closeAcctKey, "currentdate,startdate", new QFilter[]{
                        new QFilter("org", "=", org.getLong("id"))
                });
                if (!ObjectUtils.isEmpty(closeAccount)) {
                    cacheDate = closeAccount.getDate("currentdate");
                    if (ObjectUtils.isEmpty(cacheDate)) {
                        cacheDate = closeAccount.getDate("startdate");
                    }
                }
                cacheDateMap.put(org.getLong("id"), cacheDate);
            }
            // Raises the bound to the close-account date; bizDate 5 Mar, no source date and
            // cacheDate 1 Apr give 1 Apr.
            ctlDateMin = cacheDate != null && ctlDateMin.before(cacheDate) ? cacheDate : ctlDateMin;
            if(bookDate == null){
                model.setValue("bookdate", ctlDateMin);
            } else if(bookDate.before(ctlDateMin)){
                if (!ObjectUtils.isEmpty(srcLatestDate)) {
                    // Confirmation bills get messages naming the confirmation date instead of the
                    // bill date.
                    if (isRevcfm) {
                        throw new KDBizException(ResManager.loadKDString("记账日期需大于等于确认日期且大于等于初始化的当前日期且大于等于上游单据的记账日期。", "BookDateHelper_4", "fi-arapcommon"));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("记账日期需大于等于单据日期且大于等于初始化的当前日期且大于等于上游单据的记账日期。", "BookDateHelper_2", "fi-arapcommon"));
                    }
                } else {
                    if (isRevcfm) {
                        throw new KDBizException(ResManager.loadKDString("记账日期需大于等于确认日期且大于等于初始化的当前日期。", "BookDateHelper_5", "fi-arapcommon"));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("记账日期需大于等于单据日期且大于等于初始化的当前日期。", "BookDateHelper_3", "fi-arapcommon"));
                    }
                }
            }
        }
    }

    /**
     * 取得已选取的来源单据中最新的记账日期
     */
    public static Date getSrcLatestDate(IDataModel model) {
        Date latestDate = null;
        String name = model.getDataEntityType().getName();
        // BillModel supplies the header and entry field names for this entity type.
        BillModel billModel = BillModelFactory.getModel(name);
        String srcBillType = (String) model.getValue(billModel.HEAD_SOURCEBILLTYPE);
        if (ObjectUtils.isEmpty(srcBillType)) {
            return latestDate;
        }
        // Only these five source types are looked up; any other source type yields null.
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("ar_revcfmbill");
        billTypeSet.add("ap_finapbill");
        billTypeSet.add("ar_finarbill");
        billTypeSet.add("ap_busbill");
        billTypeSet.add("ar_busbill");
        if (! billTypeSet.contains(srcBillType)) {
            return latestDate;
        }
        Set<Object> srcIdSet = new HashSet<>(2);
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(billModel.ENTRY);
        for (DynamicObject entry : entryColl) {
            Object srcBillId = entry.get(billModel.E_SOURCEBILLID);
            if (ObjectUtils.isEmpty(srcBillId)) {
                continue;
            } else if (srcBillId instanceof String) {
                String srcBillIdStr = (String) srcBillId;
                if (StringUtils.isEmpty(srcBillIdStr)) {
                    continue;
                }
                srcBillId = Long.parseLong(srcBillIdStr);
            }
            srcIdSet.add(srcBillId);
        }
        if (! srcIdSet.isEmpty()) {
            // One query fetches the book dates of all distinct source bills.
            DynamicObjectCollection srcBillColl = QueryServiceHelper.query(srcBillType, billModel.HEAD_BOOKDATE, new QFilter[]{
                    new QFilter("id", "in", srcIdSet)
            });
            for (DynamicObject srcBill : srcBillColl) {
                Date srcDate = srcBill.getDate(billModel.HEAD_BOOKDATE);
                // Keeps the maximum; a null date never replaces a set one, and the result stays
                // null only if every source date is null.
                if (latestDate != null) {
                    latestDate = srcDate!= null && latestDate.before(srcDate)? srcDate : latestDate;
                } else {
                    latestDate = srcDate;
                }
            }
        }
        return latestDate;
    }

    /**
     * @Description 结算
     * @Method setSettleDate
     * @Param [settleDatas]
     * @Return void
     *
     **/
    public static void setSettleDate(DynamicObject[] settleDatas) {
        //结算日期默认取当前日期，但不能早于主单及分录单据的记账日期
        Map<Long, Date> billBookDateMap = getBillBookDateMap(settleDatas, true);
        // One timestamp is shared by all rows so the batch gets consistent dates.
        Date operationDate = new Date();
        // The first row decides AR or AP for the whole batch, so the array must be non-empty.
        String mainEntity = settleDatas[0].getString("billentity");
        boolean isAr = true;
        // These three main entities are treated as payable; every other entity counts as
        // receivable.
        if ("ap_finapbill".equals(mainEntity) || "cas_paybill".equals(mainEntity) || "ap_paidbill".equals(mainEntity)) {
            isAr = false;
        }
        // The first row's bill status applies to every row.
        String billStatus = settleDatas[0].getString("billstatus");
        Map<Long, MutablePair<Date, Date>> dateScopeMap = getDateScopeMap(settleDatas, isAr);
        for (DynamicObject settleData : settleDatas) {
            Date settleDate = settleData.getDate("settledate");
            boolean iswrittenoff = settleData.getBoolean("iswrittenoff");
            // 已核销、结算日期为空或单据已审核时重新计算结算日期
            if (iswrittenoff || ObjectUtils.isEmpty(settleDate) || "C".equals(billStatus)) {
                Date tempSettleDate = null;
                long orgId = settleData.getLong("org.id");
                //主结算单记账日期 或 核销单主单记账日期
                Date mainBookDate = iswrittenoff ? settleDate : billBookDateMap.get(settleData.getLong("mainbillid"));
                //结算子单分录记账日期最大值 或 核销单子单分录记账日期最大值
                Date asstMaxBookDate = iswrittenoff ? settleDate : getEntryMaxBookDate(settleData, true, billBookDateMap);
                //主记账日期 与分录单据记账日期最大值比较
                Date mainAsstMaxBookDate = getMainAsstMaxBookDate(mainBookDate, asstMaxBookDate);
                //会计主体的打开期间起止
                MutablePair<Date, Date> dateScope = dateScopeMap.get(orgId);
                // Rows whose org has no close-account row have no open-period bounds.
                Date dateScopeLeft = null, dateScopeRight = null;
                if (dateScope != null) {
                    dateScopeLeft = dateScope.getLeft();
                    dateScopeRight = dateScope.getRight();
                }
                // Picks the date by which inputs exist. Example: open period 1 Mar to 31 Mar, now
                // 15 Apr, latest book date 10 Mar: now lies outside, giving 1 Mar, which is raised
                // to 10 Mar.
                if (mainAsstMaxBookDate == null && dateScopeLeft == null) {
                    //主单与分录单据记账日期都为空，且打开期间起始为空 结算日期为当前时间
                    tempSettleDate = operationDate;
                } else if (mainAsstMaxBookDate == null && dateScopeLeft != null) {
                    //主单与分录单据记账日期都为空，且打开期间起始不为空 结算日期为打开期间起始
                    tempSettleDate = dateScopeLeft;
                } else if (mainAsstMaxBookDate != null && dateScopeLeft == null) {
                    //主记账不为空 且打开期间起始为空 结算日期为主记账和分录最大值
                    tempSettleDate = mainAsstMaxBookDate;
                } else if (dateScopeLeft != null && dateScopeRight != null) {
                    //当前日期在打开期间内取当前日期，否则取打开期间起始
                    tempSettleDate = dateScopeLeft.before(operationDate) && operationDate.before(dateScopeRight) ? operationDate : dateScopeLeft;
                    //结算日期不能小于 主记账日期和分录最大值
                    tempSettleDate = tempSettleDate.before(mainAsstMaxBookDate) ? mainAsstMaxBookDate : tempSettleDate;
                }
                // Reached with a null date when a start exists without an end and a book date is
                // present; the current time is used then.
                if (ObjectUtils.isEmpty(tempSettleDate)) {
                    tempSettleDate = operationDate;
                }
                settleData.set("settledate", tempSettleDate);
            }
        }
    }


    /**
     * @Description 核销日期
     * @Method setVerifyDate
     * @Param [verifyDatas]
     * @Return void
     *
     **/
    public static void setVerifyDate(DynamicObject[] verifyDatas) {
        Date operationDate = new Date();
        // isSettle false makes the lookups use billtype, billid, e_billtype and e_billid.
        Map<Long, Date> billBookDateMap = getBillBookDateMap(verifyDatas, false);
        String mainEntity = verifyDatas[0].getString("billtype");
        boolean isAr = false;
        // Only these two main bill types are receivable; all others use the payable entities.
        if ("im_saloutbill".equals(mainEntity) || "ar_revcfmbill".equals(mainEntity)) {
            isAr = true;
        }
        Map<Long, MutablePair<Date, Date>> dateScopeMap = getDateScopeMap(verifyDatas, isAr);
        for (DynamicObject verifyData : verifyDatas) {
            Date tempVerifyDate = null;
            long orgId = verifyData.getLong("org.id");
            MutablePair<Date, Date> dateScope = dateScopeMap.get(orgId);
            // The main bill's date comes from the row's billid; entry bills come from e_billid.
            Date mainBookDate = billBookDateMap.get(verifyData.getLong("billid"));
            Date asstMaxBookDate = getEntryMaxBookDate(verifyData, false, billBookDateMap);
            Date mainAsstMaxBookDate = getMainAsstMaxBookDate(mainBookDate, asstMaxBookDate);
            Date dateScopeLeft = null, dateScopeRight = null;
            if (dateScope != null) {
                dateScopeLeft = dateScope.getLeft();
                dateScopeRight = dateScope.getRight();
            }
            // Same choice as in setSettleDate: current time, open-period start, latest book date,
            // or the current time clamped into the open period and raised to the latest book date.
            if (mainAsstMaxBookDate == null && dateScopeLeft == null) {
                tempVerifyDate = operationDate;
            } else if (mainAsstMaxBookDate == null && dateScopeLeft != null) {
                tempVerifyDate = dateScopeLeft;
            } else if (mainAsstMaxBookDate != null && dateScopeLeft == null) {
                tempVerifyDate = mainAsstMaxBookDate;
            } else if (dateScopeLeft != null && dateScopeRight != null) {
                tempVerifyDate = dateScopeLeft.before(operationDate) && operationDate.before(dateScopeRight) ? operationDate : dateScopeLeft;
                tempVerifyDate = tempVerifyDate.before(mainAsstMaxBookDate) ? mainAsstMaxBookDate : tempVerifyDate;
            }
            if (ObjectUtils.isEmpty(tempVerifyDate)) {
                tempVerifyDate = operationDate;
            }
            // The result is set on each row in place.
            verifyData.set("verifydate", tempVerifyDate);
        }
    }

    /**
     * @Description 核销记录日期
     * @Method setVerifyDate
     * @Param [verifyRecords, isAr]
     * @Return void
     *
     **/
    public static void setVerifyDate(List<DynamicObject> verifyRecords, boolean isAr) {
        Date operationDate = new Date();
        // Open-period bounds are fetched once for all orgs in the list.
        Map<Long, MutablePair<Date, Date>> dateScopeMap = getDateScopeMap(verifyRecords.toArray(new DynamicObject[0]), isAr);
        for (DynamicObject verifyRecord : verifyRecords) {
            DynamicObjectCollection entrys = verifyRecord.getDynamicObjectCollection("entry");
            // The latest of all entry main and assistant book dates, or null when there are no
            // entries.
            Date maxBookDate = getMaxBookDate(entrys);
            Date tempVerifyDate = null;
            long orgId = verifyRecord.getLong("org.id");
            MutablePair<Date, Date> dateScope = dateScopeMap.get(orgId);
            Date dateScopeLeft = null, dateScopeRight = null;
            if (dateScope != null) {
                dateScopeLeft = dateScope.getLeft();
                dateScopeRight = dateScope.getRight();
            }
            if (maxBookDate == null && dateScopeLeft == null) {
                tempVerifyDate = operationDate;
            } else if (maxBookDate == null && dateScopeLeft != null) {
                tempVerifyDate = dateScopeLeft;
            } else if (maxBookDate != null && dateScopeLeft == null) {
                tempVerifyDate = maxBookDate;
            } else if (dateScopeLeft != null && dateScopeRight != null) {
                tempVerifyDate = dateScopeLeft.before(operationDate) && operationDate.before(dateScopeRight) ? operationDate : dateScopeLeft;
                tempVerifyDate = tempVerifyDate.before(maxBookDate) ? maxBookDate : tempVerifyDate;
            }
            if (ObjectUtils.isEmpty(tempVerifyDate)) {
                tempVerifyDate = operationDate;
            }
            // The verification date is stored in the record's createtime field.
            verifyRecord.set("createtime", tempVerifyDate);
        }
    }

    /**
     * @Description 核销记录分录中记账日期最大值
     * @Method getMaxBookDate
     * @Param [entrys]
     **/
    private static Date getMaxBookDate(DynamicObjectCollection entrys) {
        // Every entry's bookdate and assbookdate are compared directly, so both must be set; an
        // empty collection returns null.
        Date maxBookDate = null;
        for (DynamicObject entry : entrys) {
            Date mainBookDate = entry.getDate("bookdate");
            Date asstBookDate = entry.getDate("assbookdate");
            // Per entry, the later of the main and assistant book dates.
            Date entryBookDate = mainBookDate.after(asstBookDate) ? mainBookDate : asstBookDate;
            if (maxBookDate == null) {
                maxBookDate = entryBookDate;
            } else {
                maxBookDate = maxBookDate.after(entryBookDate) ? maxBookDate : entryBookDate;
            }
        }
        return maxBookDate;
    }


    /**
     * @Description 获取各组织打开期间的起止日期
     * @Method getDateScopeMap
     **/
    private static Map<Long, MutablePair<Date, Date>> getDateScopeMap(DynamicObject[] datas, boolean isAr) {
        String closeAccountEntity = isAr ? "ar_closeaccount" : "ap_closeaccount";
        String initEntity = isAr ? "ar_init" : "ap_init";
        Map<Long, MutablePair<Date, Date>> openAccountDateScope = new HashMap<>(64);
        // Each element must carry a non-null org.
        Set<Long> orgIds = Stream.of(datas).map(data -> data.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
		// The left bound is each org's currentdate; a later row for the same org replaces an
		// earlier one.
		DynamicObjectCollection closeAccounts = QueryServiceHelper.query(closeAccountEntity, "org.id,currentdate",
				new QFilter[]{new QFilter("org", "in", orgIds) });
        closeAccounts.stream().forEach(e -> {
            MutablePair pair = openAccountDateScope.put(e.getLong("org.id"), new MutablePair(e.getDate("currentdate"), null));
        });
        // Initialization records supply the period type used to find the end of the open period.
        DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, "org,periodtype", new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        // Tracks orgs whose right bound is already set, so only the first init record with a
        // matching period decides it.
        Map<Long, DynamicObject> periodCacheMap = new HashMap<>(8);
        for (DynamicObject init : inits) {
            DynamicObject periodCache = periodCacheMap.get(init.getLong("org.id"));
            if (periodCache == null) {
                DynamicObject periodtype = init.getDynamicObject("periodtype");
                if(!ObjectUtils.isEmpty(periodtype)){
                    long periodTypeId = periodtype.getLong("id");
                    MutablePair<Date, Date> dateScope = openAccountDateScope.get(init.getLong("org.id"));
                    if(!ObjectUtils.isEmpty(dateScope)){
                        Date beginDate = dateScope.getLeft();
                        // Finds the period of this type that contains the open-period start; its
                        // end date becomes the right bound.
                        DynamicObject period = QueryServiceHelper.queryOne("bd_period","enddate", new QFilter[]{
                                new QFilter("begindate","<=",beginDate),
                                new QFilter("enddate", ">=",beginDate),
                                new QFilter("periodtype","=",periodTypeId)});
                        // If no period matches, the right bound stays null.
                        if (period != null) {
                            dateScope.setRight(period.getDate("enddate"));
                            periodCacheMap.put(init.getLong("org.id"), period);
                        }
                    }
                }
            }
        }
        // Orgs with no close-account row are absent from the map.
        return openAccountDateScope;
    }


    /**
     * @Description 获取子单分录中单据记账日期最大值
     * @Method getEntryMaxBookDate
     **/
    private static Date getEntryMaxBookDate(DynamicObject datas, boolean isSettle, Map<Long, Date> billBookDateMap) {
        DynamicObjectCollection entryColl = datas.getDynamicObjectCollection("entry");
        String asstBillIdEntity = isSettle ? "billid" : "e_billid";
        Date maxBookDate = null;
        // A null current maximum takes the entry's date even if null, and a null entry date never
        // replaces a set maximum; no entries give null.
        for (DynamicObject entry : entryColl) {
            Date finBookDate = billBookDateMap.get(entry.getLong(asstBillIdEntity));
            if (maxBookDate == null || (maxBookDate != null && finBookDate != null && maxBookDate.before(finBookDate))) {
                maxBookDate = finBookDate;
            }
        }
        return maxBookDate;
    }

    /**
     * @Description 查询对应结算单核销单中的单据记账日期
     * @Method getBillBookDateMap
     * @Param [datas, isSettle]
     **/
    private static Map<Long, Date> getBillBookDateMap(DynamicObject[] datas, boolean isSettle) {
        Map<Long, Date> billBookDateMap = new HashMap<>(64);
        String mainEntity = isSettle ? "billentity" : "billtype";
        String mainBillIdEntity = isSettle ? "mainbillid" : "billid";
        String asstEntity = isSettle ? "e_billentity" : "e_billtype";
        String asstBillIdEntity = isSettle ? "billid" : "e_billid";
        // Main and entry entity types come from the first row and its first entry and are applied
        // to all rows, so both must exist.
        String mainBillEntity = datas[0].getString(mainEntity);
        String asstBillEntity = datas[0].getDynamicObjectCollection("entry").get(0).getString(asstEntity);
        List<Long> mainBillIds = new ArrayList<>(64);
        List<Long> asstBillIds = new ArrayList<>(64);
        //出纳收款单/付款单 按出纳参数取收付款日期或业务日期
        List<Long> casRecBillIds = new ArrayList<>(64);
        List<Long> casPayBillIds = new ArrayList<>(64);
        //打款单 单据记账日期 等于 单据业务日期
        List<Long> paidBillIds = new ArrayList<>(64);
        //收款单 单据记账日期 等于 单据业务日期
        List<Long> receiveBillIds = new ArrayList<>(64);
        // Each id is routed by its entity type, because cashier, paid and received bills take
        // their dates from other fields.
        for (DynamicObject data : datas) {
            if ("cas_recbill".equals(mainBillEntity)) {
                casRecBillIds.add(data.getLong(mainBillIdEntity));
            } else if ("cas_paybill".equals(mainBillEntity)) {
                casPayBillIds.add(data.getLong(mainBillIdEntity));
            } else if ("ap_paidbill".equals(mainBillEntity)) {
                paidBillIds.add(data.getLong(mainBillIdEntity));
            } else if ("ar_receivedbill".equals(mainBillEntity)) {
                receiveBillIds.add(data.getLong(mainBillIdEntity));
            } else {
                mainBillIds.add(data.getLong(mainBillIdEntity));
            }
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if ("cas_recbill".equals(asstBillEntity)) {
                    casRecBillIds.add(row.getLong(asstBillIdEntity));
                } else if ("cas_paybill".equals(asstBillEntity)) {
                    casPayBillIds.add(row.getLong(asstBillIdEntity));
                } else if ("ap_paidbill".equals(asstBillEntity)) {
                    paidBillIds.add(row.getLong(asstBillIdEntity));
                } else if ("ar_receivedbill".equals(asstBillEntity)) {
                    receiveBillIds.add(row.getLong(asstBillIdEntity));
                } else {
                    asstBillIds.add(row.getLong(asstBillIdEntity));
                }
            }
        }
        // Other entities use their bookdate field; main and entry ids share one map, and a later
        // put for an id replaces an earlier one.
        billBookDateMap.putAll(getBillBookDateMap(mainBillIds, mainBillEntity));
        billBookDateMap.putAll(getBillBookDateMap(asstBillIds, asstBillEntity));
        long orgPk = datas[0].getLong("org.id");
        // Cashier parameter cs104 is read for the first row's org only.
        String casParam = (String) SystemParameterHelper.getCasParam(orgPk, "cs104");
        if (!ObjectUtils.isEmpty(casRecBillIds)) {
            DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill",
                    "id,payeedate,bizdate", new QFilter[]{
                            new QFilter("id", "in", casRecBillIds)
                    });
            for (DynamicObject recBill : recBills) {
                // A value of "2" selects payeedate, anything else selects bizdate.
                if ("2".equals(casParam)) {
                    billBookDateMap.put(recBill.getLong("id"), recBill.getDate("payeedate"));
                } else {
                    billBookDateMap.put(recBill.getLong("id"), recBill.getDate("bizdate"));
                }
            }
        }
        if (!ObjectUtils.isEmpty(casPayBillIds)) {
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                    "id,paydate,bizdate", new QFilter[]{
                            new QFilter("id", "in", casPayBillIds)
                    });
            for (DynamicObject payBill : payBills) {
                // Same rule for payment bills: "2" selects paydate, otherwise bizdate.
                if ("2".equals(casParam)) {
                    billBookDateMap.put(payBill.getLong("id"), payBill.getDate("paydate"));
                } else {
                    billBookDateMap.put(payBill.getLong("id"), payBill.getDate("bizdate"));
                }
            }
        }
        // Paid and received bills use their business date as the book date.
        if (!ObjectUtils.isEmpty(paidBillIds)) {
            DynamicObjectCollection paidBills = QueryServiceHelper.query("ap_paidbill",
                    "id,bizdate", new QFilter[]{
                            new QFilter("id", "in", paidBillIds)
                    });
            paidBills.stream().forEach(bill -> {
                Date date = billBookDateMap.put(bill.getLong("id"), bill.getDate("bizdate"));
            });
        }
        if (!ObjectUtils.isEmpty(receiveBillIds)) {
            DynamicObjectCollection receiveBills = QueryServiceHelper.query("ar_receivedbill",
                    "id,bizdate", new QFilter[]{
                            new QFilter("id", "in", receiveBillIds)
                    });
            receiveBills.stream().forEach(bill -> {
                Date date = billBookDateMap.put(bill.getLong("id"), bill.getDate("bizdate"));
            });
        }
        return billBookDateMap;
    }

    /**
     * Queries only when the entity declares a date property named bookdate; otherwise the map is
     * empty and those bills count as having no date.
     */
    private static Map<Long, Date> getBillBookDateMap(List<Long> billIds, String billEntity) {
        Map<Long, Date> billBookDateMap = new HashMap<>(64);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        List<IDataEntityProperty> properties = dataEntityType.getProperties();
        boolean isQuery = false;
        for (IDataEntityProperty property : properties) {
            if (property instanceof DateProp && "bookdate".equals(property.getName())) {
                isQuery = true;
            }
        }
        if (isQuery) {
            DynamicObjectCollection bills = QueryServiceHelper.query(billEntity,
                    "id,bookdate", new QFilter[]{
                            new QFilter("id", "in", billIds)
                    });
            bills.stream().forEach(bill -> {
                Date date = billBookDateMap.put(bill.getLong("id"), bill.getDate("bookdate"));
            });
        }
        return billBookDateMap;
    }

    /**
     * The later of the two dates, ignoring nulls; both null give null.
     */
    private static Date getMainAsstMaxBookDate(Date mainBookDate, Date asstMaxBookDate) {
        Date mainAsstMaxDate = null;
        if (mainBookDate != null && asstMaxBookDate != null) {
            mainAsstMaxDate = mainBookDate.before(asstMaxBookDate) ? asstMaxBookDate : mainBookDate;
        } else if (mainBookDate != null || asstMaxBookDate != null) {
            mainAsstMaxDate = mainBookDate == null ? asstMaxBookDate : mainBookDate;
        }
        return mainAsstMaxDate;
    }


    @Deprecated
    public static void setBookDate(DynamicObject[] bills, String initEntity) {
        Set<Long> orgIds = Stream.of(bills).map(b -> b.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection initInfos = QueryServiceHelper.query(initEntity, "org,currentdate", new QFilter[]{
                new QFilter("org", "in", orgIds)
        });
        Map<Long, Date> currentDateMap = new HashMap<>(64);
        for (DynamicObject initInfo : initInfos) {
            long orgId = initInfo.getLong("org");
            Date currentDate = initInfo.getDate("currentdate");
            if (currentDateMap.containsKey(orgId)) {
                continue;
            }
            currentDateMap.put(orgId, currentDate);
        }
        for (DynamicObject bill : bills) {
            Date bizDate = bill.getDate("bizDate");
            long orgId = bill.getDynamicObject("org").getLong("id");
            Date currentDate = currentDateMap.get(orgId);
            Date bookDate = currentDate != null && bizDate.before(currentDate) ? currentDate : bizDate;
            bill.set("bookdate", bookDate);
        }
    }


    @Deprecated
    public static void clearBookDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("bookdate", null);
        }
    }
}
