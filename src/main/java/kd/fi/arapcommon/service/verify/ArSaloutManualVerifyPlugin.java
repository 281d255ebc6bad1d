/*
 * Backs a manual write-off screen that matches receivable finance bills in grid entry_a (the main
 * side, entity ar_finarbill) against sales outbound bills in grid entry_b (the assist side, entity
 * im_saloutbill). A new form gets a default org, that org's standard currency and the current
 * month as its date range. addBillFilter turns these header fields into the query that loads each
 * grid, and dealFieldsValueByBiz fills the derived unverified and verify figures of the loaded
 * rows. propertyChanged recomputes a row's verify quantity, amount, price total and tax when its
 * quantity is edited, using unit rates held as JSON in the page cache. Before the wfmanual
 * operation both grids need selected rows whose customer and currency sets match.
 */
package kd.fi.arapcommon.service.verify;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * 手工核销处理类
 */
public class ArSaloutManualVerifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    /**
     * Write-off type id that manualWriteOffField checks; only this type gets an assist-side
     * quantity field name.
     */
    private final static Long HXLB_AR_SAL_CORE = 1679120508043735040L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes F7 opens of the org field to beforeF7Select, which
        // limits the list to authorized orgs.
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    /**
     * Gives remainjoinpricebaseqty only when the type equals HXLB_AR_SAL_CORE and the suffix is
     * "_b"; any other pair gives null. Because equals is called on the constant, a null
     * writeOffTypeId also gives null rather than throwing.
     */
    public String manualWriteOffField(Long writeOffTypeId, String suffix) {
        if (HXLB_AR_SAL_CORE.equals(writeOffTypeId)) {
            if ("_b".equals(suffix)) {
                return "remainjoinpricebaseqty";
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认组织
        List<Long> orgIds = getOrgIdList();
        // With no authorized org nothing is set here and only the date range is filled. Otherwise
        // the request's current org is kept if it is in the list, else the first listed org is
        // used; for example, current org 100 and list [200, 300] picks 200.
        if (orgIds.size() > 0) {
            long orgId = RequestContext.get().getOrgId();
            if (!orgIds.contains(orgId)) {
                orgId = orgIds.get(0);
            }
            this.getModel().setValue("org", orgId);
            // 设置币种 本位币
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency", new QFilter[]{new QFilter("org", QCP.equals, orgId)});
            this.getModel().setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }
        // 设置默认时间
        setDateRange();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        // 获取操作标识
        String operateKey = formOperate.getOperateKey();
        // Only the wfmanual operation is checked. Selection is checked first, so the "select rows"
        // message wins over the customer and currency check, which reads the selected rows. A
        // thrown KDBizException stops the operation.
        if ("wfmanual".equals(operateKey)) {
            // 校验选择行是否合法
            checkSelectRows();
            // 校验往来户、币别是否一致
            checkAsstactAndCur();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Two editable quantity fields are watched: e_unverifybaseqty_cur_a on the main grid and
        // remainjoinpricebaseqty on the assist grid. Both go to calculateQtyAndAmt, and the flag
        // picks which field set it reads and writes.
        if ("org".equals(name)) {// 组织变化时，赋相应的币别
            setCurrencyByOrg();
        } else if ("e_unverifybaseqty_cur_a".equals(name)) {// 主核销数量改变，对应的本次核销数量、核销金额、核销价税合计、核销税额也做相应的改变
            calculateQtyAndAmt(e, true);
        } else if ("remainjoinpricebaseqty".equals(name)) {// 辅核销数量改变，对应的本次核销数量、核销金额、核销价税合计、核销税额也做相应的改变
            calculateQtyAndAmt(e, false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        // 组织过滤
        if ("org".equals(proName)) {
            beforeF7Org(e);
        }
    }

    /**
     * Builds one QFilter from the header held in pageDataMap under "model" and appends it to
     * billFilters. Org, billstatus "C" and the book-date range always apply, so org must be set.
     * Currency, customer and material are added only when filled.
     */
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");// 组织
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");// 币种
        DynamicObject material = (DynamicObject) model.getValue("material");// 物料
        DynamicObject asstact = (DynamicObject) model.getValue("customer");// 往来户

        QFilter billQ = new QFilter("org", QCP.equals, org.getLong("id"));
        billQ.and("billstatus", QCP.equals, "C");
        billQ.and("bookdate", QCP.large_equals, startDate);
        // endDate goes through DateUtils.getDataFormat before it is used as the inclusive upper
        // bound, while startDate is used as stored.
        billQ.and("bookdate", QCP.less_equals, DateUtils.getDataFormat(endDate, false));
        if (currency != null) {
            // Field names depend on the entity: ar_finarbill uses header currency, asstact and
            // entry.e_material, and every other entity uses settlecurrency,
            // billentry.settlecustomer and billentry.material.
            if ("ar_finarbill".equals(entityNumber)) {
                billQ.and("currency", QCP.equals, currency.getLong("id"));
            } else {
                billQ.and("settlecurrency", QCP.equals, currency.getLong("id"));
            }
        }
        if (asstact != null) {
            if ("ar_finarbill".equals(entityNumber)) {
                billQ.and("asstact", QCP.in, asstact.getLong("id"));
            } else {
                //销售出库单中往来户为结算客户
                billQ.and("billentry.settlecustomer", QCP.in, asstact.getLong("id"));
            }
        }
        if (material != null) {
            if ("ar_finarbill".equals(entityNumber)) {
                billQ.and("entry.e_material", QCP.equals, material.getLong("id"));
            } else {
                billQ.and("billentry.material", QCP.equals, material.getLong("id"));
            }
        }
        billFilters.add(billQ);
    }

    /**
     * The entry key passed in becomes the entry name that dealEntryData switches on.
     */
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView view) {
        dealEntryData(curEntryKey, tableValueSetter, view);
    }

    /**
     * 获取有权限组织
     */
    private List<Long> getOrgIdList() {
        // Ids of orgs the user may use on the ar_salout_manualverify form and that pass the
        // initialized check; used both for the default org and for the org F7 filter.
        return OrgHelper.getAuthorizedInitializedOrgIds("ar_salout_manualverify", "47150e89000000ac", true);
    }

    /**
     * 设置过滤的日期范围
     */
    private void setDateRange() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 开始日期
        Calendar startDate = Calendar.getInstance();
        // 结束日期
        Calendar endDate = Calendar.getInstance();
        // The start date is moved to day 1 and the end date to the month's real last day, so a
        // leap-year February ends on the 29th and April ends on the 30th. Both are written to the
        // model as yyyy-MM-dd strings.
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        this.getModel().setValue("startdate", sdf.format(startDate.getTime()));
        this.getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    /**
     * 校验主辅方单据往来户、币别
     */
    private void checkAsstactAndCur() {
        // 主方
        Map<String, Set<Long>> mainAsstactAndCurMap = getAsstactAndCurByType("A");
        // 辅方
        Map<String, Set<Long>> assistAsstactAndCurMap = getAsstactAndCurByType("B");
        // 判断往来户
        boolean isDiffAsstact = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "asstact");
        // 判断币别
        boolean isDiffCurrency = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "currency");
        // Both the customer sets and the currency sets must be equal, so one differing value on
        // either side blocks the write-off.
        if (isDiffAsstact || isDiffCurrency) {
            throw new KDBizException(ResManager.loadKDString("参与核销的主辅方单据往来户或币种不同，无法核销。", "ArRevManualVerifyPlugin_0", "fi-arapcommon"));
        }
    }

    /**
     * 校验选择行是否合法
     */
    private void checkSelectRows() {
        EntryGrid entryGridA = this.getControl("entry_a");
        EntryGrid entryGridB = this.getControl("entry_b");
        // Each grid needs at least one selected row; an empty selection on either side throws
        // before any query runs.
        if (entryGridA.getSelectRows().length <= 0
                || entryGridB.getSelectRows().length <= 0) {
            throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。", "ArRevManualVerifyPlugin_1",
                    "fi-arapcommon"));
        }
    }

    /**
     * 获取主辅方单据往来户，币别
     *
     * @param type A 为主方，其他为辅方
     */
    private Map<String, Set<Long>> getAsstactAndCurByType(String type) {
        // Returns a map whose key "asstact" holds distinct customer master ids and whose key
        // "currency" holds distinct currency ids across the selected bills. When the query returns
        // no rows, neither key is present.
        Map<String, Set<Long>> asstactAndCurrencyMap = new HashMap<>(16);
        // 获取参与方单据信息
        IDataModel model = this.getModel();
        String entryName;
        String billIdFieldName;
        String entityNum;
        final boolean isMain = "A".equals(type);
        // 主方实体信息
        if (isMain) {
            entryName = "entry_a";
            billIdFieldName = "billid_a";
            entityNum = "ar_finarbill";
        } else {
            // 辅方实体信息
            entryName = "entry_b";
            billIdFieldName = "billid_b";
            entityNum = "im_saloutbill";
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> billIdSet = new HashSet<>(16);
        // Several selected rows of the same bill collapse into one id in the set, so each bill is
        // queried once.
        for (int index : selectedRowIndexs) {
            Long billId = (Long) model.getValue(billIdFieldName, index);
            billIdSet.add(billId);
        }
        // 往来户，币别
        String asstactName = isMain ? "asstact" : "billentry.settlecustomer";
        String currencyName = isMain ? "currency" : "settlecurrency";
        String selectFiled = asstactName + "," + currencyName;
        DataSet scmBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum
                , selectFiled, new QFilter("id", QCP.in, billIdSet).toArray(), null);
        billIdSet.clear();
        for (Row bill : scmBillDataSet) {
            Long asstactId = bill.getLong(asstactName);
            Long currencyId = bill.getLong(currencyName);
            // On the first row getOrDefault supplies new sets. Later rows get the same set
            // instances back, so the puts only re-store what is already there.
            Set<Long> asstactIdSet = asstactAndCurrencyMap.getOrDefault("asstact", new HashSet<>(16));
            Set<Long> currencyIdSet = asstactAndCurrencyMap.getOrDefault("currency", new HashSet<>(16));
            asstactIdSet.add(asstactId);
            currencyIdSet.add(currencyId);
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
            asstactAndCurrencyMap.put("currency", currencyIdSet);
        }
        // 将往来户id转换为masterid
        Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
        if (asstactIdSet != null) {
            // 查询客户信息, 根据id查询到masterid
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_customer"
                    , "masterid", new QFilter("id", QCP.in, asstactIdSet).toArray(), null);
            // The set is cleared and refilled in place with bd_customer masterid values, so both
            // sides are compared by master id. Several customer ids that share one masterid become
            // one entry.
            asstactIdSet.clear();
            for (Row row : asstactDataSet) {
                asstactIdSet.add(row.getLong("masterid"));
            }
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
        }
        return asstactAndCurrencyMap;
    }

    /**
     * 判断主辅方往来户、币别维度是否一致
     */
    private boolean getIsDiffValue(Map<String, Set<Long>> mainAsstactAndCurMap, Map<String, Set<Long>> assistAsstactAndCurMap, String fieldName) {
        boolean isDiffValue = false;
        Set<Long> mainbillSet = mainAsstactAndCurMap.get(fieldName);
        Set<Long> assistbillSet = assistAsstactAndCurMap.get(fieldName);
        if (mainbillSet.size() == assistbillSet.size()) {
            for (Long mainBillId : mainbillSet) {
                if (!assistbillSet.contains(mainBillId)) {
                    isDiffValue = true;
                    break;
                }
            }
            for (Long assistBillId : assistbillSet) {
                if (!mainbillSet.contains(assistBillId)) {
                    isDiffValue = true;
                    break;
                }
            }
        } else {
            isDiffValue = true;
        }
        return isDiffValue;
    }

    /**
     * 设置币种
     */
    private void setCurrencyByOrg() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Clearing the org also clears the currency, so the header never keeps a currency from an
        // org that is no longer selected.
        if (org == null) {
            model.setValue("currency", null);
            return;
        }
        Long orgId = org.getLong("id");
        // 设置币种 本位币
        DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency", new QFilter[]{new QFilter("org", QCP.equals, orgId)});
        model.setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
    }

    /**
     * Only the first change in the change set is used, for both its row index and the new base
     * quantity. When that quantity equals the row's unverified base quantity, compared with
     * compareTo so 5 and 5.00 match, the stored unverified quantity, amount and price total are
     * copied. A full write-off therefore keeps the stored figures without re-rounding.
     */
    private void calculateQtyAndAmt(PropertyChangedArgs e, boolean isMain) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal verifyMainField = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if (isMain) {
            BigDecimal unVerifyBaseQty = (BigDecimal) model.getValue("e_unverifybaseqty_a", rowIndex);
            BigDecimal verifyQty;
            BigDecimal verifyAmt;
            BigDecimal verifyPriceTotal;
            if (unVerifyBaseQty.compareTo(verifyMainField) == 0) {
                verifyQty = (BigDecimal) model.getValue("e_unverifyqty_a", rowIndex);
                verifyAmt = (BigDecimal) model.getValue("e_unverifyamt_a", rowIndex);
                verifyPriceTotal = (BigDecimal) model.getValue("e_unverifypricetotal_a", rowIndex);
            } else {
                DynamicObject material = (DynamicObject) model.getValue("e_material_a", rowIndex);
                DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit_a", rowIndex);   // 基本单位
                DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit_a", rowIndex);    // 物料核算单位
                // For a partial quantity the base quantity is converted to the accounting-unit
                // quantity with the cached rate. Amount and price total are then rounded HALF_UP
                // to the row currency's amtprecision. For example, qty 3, price 10.005, tax price
                // 11.3056 and precision 2 give 30.02 and 33.92, so the tax is 3.90.
                BigDecimal unitRateConv = getUnitRateConvWithPageCache(material, baseUnit, measureUnit);
                // 物料核算数量 = 输入的基础单位数量/单位换算率
                verifyQty = UnitConvertHelper.getUnitQty(verifyMainField, unitRateConv, measureUnit);
                DynamicObject currency = (DynamicObject) model.getValue("currency_a", rowIndex);
                int pricePrecision = currency.getInt("amtprecision");// 获取币种的金额精度
                BigDecimal unitPrice = (BigDecimal) model.getValue("e_actunitprice_a", rowIndex);
                BigDecimal taxUnitPrice = (BigDecimal) model.getValue("e_acttaxunitprice_a", rowIndex);
                verifyAmt = verifyQty.multiply(unitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际单价 = 核销金额
                verifyPriceTotal = verifyQty.multiply(taxUnitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际含税单价 = 核销价税合计
            }
            // Tax is always price total minus amount, so the three stay consistent. None of these
            // written fields is among the names propertyChanged reacts to, so the writes do not
            // re-enter this method.
            model.setValue("e_verifyamt_a", verifyAmt, rowIndex);
            model.setValue("e_verifypricetotal_a", verifyPriceTotal, rowIndex);
            model.setValue("e_verifytax_a", verifyPriceTotal.subtract(verifyAmt), rowIndex);
            model.setValue("e_verifyqty_a", verifyQty, rowIndex);
        } else {
            // The assist side follows the same steps. It compares with remainjoinpricebaseqty_b,
            // copies remainjoinpriceqty_b for a full quantity, and rounds with settlecurrency_b
            // precision.
            BigDecimal unVerifyBaseQty = (BigDecimal) model.getValue("remainjoinpricebaseqty_b", rowIndex);
            BigDecimal verifyQty;
            BigDecimal verifyAmt;
            BigDecimal verifyPriceTotal;
            if (unVerifyBaseQty.compareTo(verifyMainField) == 0) {
                verifyQty = (BigDecimal) model.getValue("remainjoinpriceqty_b", rowIndex);
                verifyAmt = (BigDecimal) model.getValue("e_unverifyamt_b", rowIndex);
                verifyPriceTotal = (BigDecimal) model.getValue("e_unverifypricetotal_b", rowIndex);
            } else {
                DynamicObject material = (DynamicObject) model.getValue("material_b", rowIndex);
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit_b", rowIndex); // 基本单位
                DynamicObject measureUnit = (DynamicObject) model.getValue("unit_b", rowIndex);   // 物料核算单位
                BigDecimal unitRateConv = getUnitRateConvWithPageCache(material, baseUnit, measureUnit);
                // 物料核算数量 = 输入的基础单位数量/单位换算率
                verifyQty = UnitConvertHelper.getUnitQty(verifyMainField, unitRateConv, measureUnit);
                DynamicObject currency = (DynamicObject) model.getValue("settlecurrency_b", rowIndex);
                int pricePrecision = currency.getInt("amtprecision");// 获取币种的金额精度
                BigDecimal unitPrice = (BigDecimal) model.getValue("actualprice_b", rowIndex);
                BigDecimal taxUnitPrice = (BigDecimal) model.getValue("actualtaxprice_b", rowIndex);
                verifyAmt = verifyQty.multiply(unitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际单价 = 核销金额
                verifyPriceTotal = verifyQty.multiply(taxUnitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际含税单价 = 核销价税合计
            }
            model.setValue("e_verifyamt_b", verifyAmt, rowIndex);
            model.setValue("e_verifypricetotal_b", verifyPriceTotal, rowIndex);
            model.setValue("e_verifytax_b", verifyPriceTotal.subtract(verifyAmt), rowIndex);
            model.setValue("e_verifyqty_b", verifyQty, rowIndex);
        }
    }

    /**
     * 获取单位换算率缓存
     */
    private Map<String, BigDecimal> getUnitRateConvMap() {
        // Every call parses the cached JSON into a new map, or starts an empty one when the cache
        // is blank. Changes to it persist only when the caller writes the whole map back to the
        // page cache.
        String unitRateConvMapString = this.getPageCache().get("unitRateConvMap");
        Map<String, BigDecimal> unitRateConvMap;
        if (EmptyUtils.isNotEmpty(unitRateConvMapString)) {
            unitRateConvMap = JSONObject.parseObject(unitRateConvMapString, Map.class);
        } else {
            unitRateConvMap = new HashMap<>(8);
        }
        return unitRateConvMap;
    }

    /**
     * 基础资料 F7 过滤处理-组织
     */
    private void beforeF7Org(BeforeF7SelectEvent e) {
        // 设置有权限的组织
        List<Long> orgIds = getOrgIdList();
        // Restricts the org F7 list to the same authorized, initialized ids used for the default
        // org; the show parameter is cast to ListShowParameter.
        QFilter qFilter = new QFilter("id", QCP.in, orgIds);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Fills derived columns of freshly loaded rows through the setter. A null setter, or any entry
     * name other than entry_a or entry_b, leaves the rows unchanged.
     */
    private void dealEntryData(String entryName, TableValueSetter setter, IFormView view) {
        if (setter == null) {
            return;
        }
        int count = setter.getCount();
        if ("entry_a".equals(entryName)) {
            // 计算主方未核销及本次核销的数量、金额、价税合计、税额
            for (int i = 0; i < count; i++) {
                // Each main row starts as a full write-off: the verify fields receive the
                // unverified values. If the current unverified base quantity still equals the
                // row's base quantity, the price total is the stored recamount. Otherwise it is
                // recomputed as unverified quantity times tax unit price.
                BigDecimal unVerifyBaseQty = (BigDecimal) setter.get("e_unverifybaseqty_cur_a", i);
                BigDecimal e_baseUnitQty = (BigDecimal) setter.get("e_baseunitqty_a", i);
                BigDecimal verifyQty = (BigDecimal) setter.get("e_unverifyqty_a", i);
                BigDecimal verifyAmt = (BigDecimal) setter.get("e_unverifyamt_a", i);
                BigDecimal verifyPriceTotal;
                if (unVerifyBaseQty.compareTo(e_baseUnitQty) == 0) {
                    verifyPriceTotal = (BigDecimal) setter.get("e_recamount_a", i);
                } else {
                    // Precision here comes from the header currency on the view's model, not from
                    // a per-row currency as in calculateQtyAndAmt.
                    DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
                    int pricePrecision = currency.getInt("amtprecision");// 获取币种的金额精度
                    BigDecimal taxUnitPrice = (BigDecimal) setter.get("e_acttaxunitprice_a", i);
                    verifyPriceTotal = verifyQty.multiply(taxUnitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际含税单价 = 未核销价税合计
                }
                // Tax is derived as price total minus the stored unverified amount, and the same
                // tax is written to both the unverified and verify tax fields.
                BigDecimal verifyTax = verifyPriceTotal.subtract(verifyAmt);
                // 未核销价税合计
                setter.set("e_unverifypricetotal_a", verifyPriceTotal, i);
                // 未核销税额
                setter.set("e_unverifytax_a", verifyTax, i);
                setter.set("e_verifyamt_a", verifyAmt, i);
                setter.set("e_verifypricetotal_a", verifyPriceTotal, i);
                setter.set("e_verifytax_a", verifyTax, i);
                setter.set("e_verifyqty_a", verifyQty, i);
            }
        } else if ("entry_b".equals(entryName)) {
            // 将物料库存信息id转换为物料masterid
            Set<Long> masterIdSet = new HashSet<>(16);
            for (int i = 0; i < count; i++) {
                Long matId = (Long) setter.get("material_b", i);
                masterIdSet.add(matId);
            }
            if (!masterIdSet.isEmpty()) {
                Map<Long, Long> matInfoAndMasterIdMap = new HashMap<>(16);
                DynamicObjectCollection matInfo = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid", new QFilter[]{new QFilter("id", QCP.in, masterIdSet)});
                for (DynamicObject materialInfo : matInfo) {
                    matInfoAndMasterIdMap.put(materialInfo.getLong("id"), materialInfo.getLong("masterid"));
                }
                if (!matInfoAndMasterIdMap.isEmpty()) {
                    for (int i = 0; i < count; i++) {
                        Long matId = (Long) setter.get("material_b", i);
                        Long masterId = matInfoAndMasterIdMap.get(matId);
                        if (masterId != null) {
                            setter.set("material_b", masterId, i);
                        }
                    }
                }
            }
            // 将辅方未核销基本数量写入核销字段，并计算未核销及本次核销的数量、金额、价税合计、税额
            for (int i = 0; i < count; i++) {
                // Seeds the editable field remainjoinpricebaseqty with the remaining base
                // quantity, so the assist side also starts as a full write-off. Edits to that
                // field are handled by propertyChanged.
                BigDecimal unVerifyBaseQty = (BigDecimal) setter.get("remainjoinpricebaseqty_b", i);
                setter.set("remainjoinpricebaseqty", unVerifyBaseQty, i);
                BigDecimal e_baseUnitQty = (BigDecimal) setter.get("baseqty_b", i);
                BigDecimal verifyQty = (BigDecimal) setter.get("remainjoinpriceqty_b", i);
                BigDecimal verifyAmt;
                BigDecimal verifyPriceTotal;
                // When the remaining base quantity equals baseqty_b, the bill's own amount and
                // amountandtax are reused. Otherwise both are recomputed from the remaining
                // quantity and rounded to the header currency's precision.
                if (unVerifyBaseQty.compareTo(e_baseUnitQty) == 0) {
                    verifyAmt = (BigDecimal) setter.get("amount_b", i);
                    verifyPriceTotal = (BigDecimal) setter.get("amountandtax_b", i);
                } else {
                    DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
                    int pricePrecision = currency.getInt("amtprecision");// 获取币种的金额精度
                    BigDecimal unitPrice = (BigDecimal) setter.get("actualprice_b", i);
                    BigDecimal taxUnitPrice = (BigDecimal) setter.get("actualtaxprice_b", i);
                    verifyAmt = verifyQty.multiply(unitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际单价 = 未核销金额
                    verifyPriceTotal = verifyQty.multiply(taxUnitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);// 物料核算数量*实际含税单价 = 未核销价税合计
                }
                BigDecimal verifyTax = verifyPriceTotal.subtract(verifyAmt);
                // 未核销金额
                setter.set("e_unverifyamt_b", verifyAmt, i);
                // 未核销价税合计
                setter.set("e_unverifypricetotal_b", verifyPriceTotal, i);
                // 未核销税额
                setter.set("e_unverifytax_b", verifyTax, i);
                setter.set("e_verifyqty_b", verifyQty, i);
                setter.set("e_verifyamt_b", verifyAmt, i);
                setter.set("e_verifypricetotal_b", verifyPriceTotal, i);
                setter.set("e_verifytax_b", verifyTax, i);
            }
        }
    }

    /**
     * 用来获取某物料的单位换算率，换算成基础单位数量
     *
     * @param material    物料
     * @param unit        基本单位
     * @param measureUnit 物料核算单位
     */
    private BigDecimal getUnitRateConvWithPageCache(DynamicObject material, DynamicObject unit, DynamicObject measureUnit) {
        // Gives a rate of 1 when material or either unit is missing, or when both unit ids are
        // equal, so the caller's quantity conversion then uses a rate of 1.
        BigDecimal unitRateConv = BigDecimal.ONE;
        Map<String, BigDecimal> unitRateConvMap = getUnitRateConvMap();
        if (material != null && unit != null && measureUnit != null) {
            Long baseUnitId = unit.getLong("id");
            Long measureUnitId = measureUnit.getLong("id");
            if (baseUnitId.equals(measureUnitId)) {
                // 基础单位等于计量单位无须进行单位转换，直接返回
                return unitRateConv;
            }
            Long materialId = material.getLong("id");
            // The key joins the material id, the base unit id and the measure unit id with a
            // separator, so each material keeps its own rate for a given unit pair.
            String convertKey = materialId + "_" + baseUnitId + "_" + measureUnitId;
            // On a cache hit the stored rate is returned. On a miss, UnitConvertHelper is asked
            // with the measure unit id before the base unit id, and the whole map is written back
            // as JSON. Later edits on this page then skip the lookup; a key looks like "5_11_12".
            BigDecimal convertRate = unitRateConvMap.get(convertKey);
            if (convertRate != null) {
                unitRateConv = convertRate;
            } else {
                unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureUnitId, baseUnitId);
                unitRateConvMap.put(convertKey, unitRateConv);
                this.getPageCache().put("unitRateConvMap", JSONObject.toJSONString(unitRateConvMap));
            }
        }
        return unitRateConv;
    }
}
