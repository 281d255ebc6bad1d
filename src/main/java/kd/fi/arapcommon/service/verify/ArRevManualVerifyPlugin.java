/*
 * Drives a manual write-off form that matches receivable finance bills in entry_a against revenue
 * confirmation bills in entry_b. When the form is created it picks an authorized organisation,
 * loads that organisation's standard currency from ar_init and sets the current month as the date
 * range; the org picker is limited to the same authorized list. Changing the write-off type clears
 * both entries and switches which fields can be edited, and editing a current base quantity
 * recomputes that row's quantity and amount. Before the wfmanual operation runs, the code checks
 * that both grids have selected rows, then that both sides share the same customer masters and
 * currencies. The two public methods get their model or TableValueSetter from the caller, so they
 * can fill bill filters and current write-off values outside this form's own events.
 */
package kd.fi.arapcommon.service.verify;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * Declares no fields, so every handler reads its state fresh from the form model or the grid
 * controls, and the handlers can run in any order.
 */
public class ArRevManualVerifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes beforeF7Select run whenever the org lookup opens, which is where
        // the authorized-org filter is applied.
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This is the same authorized, initialized org list that the org picker uses, so the
        // default org is always one the user could also pick by hand.
        List<Long> orgIds = this.getOrgIdList();
        if (orgIds.size() > 0) {
            // The session's current org is kept when it is in the list; otherwise the first listed
            // org is used. For example, a current org 7 with a list of [3, 9] gives 3.
            long orgId = RequestContext.get().getOrgId();
            if (!orgIds.contains(orgId)) {
                orgId = orgIds.get(0);
            }
            this.getModel().setValue("org", orgId);

            // The currency field gets the standard currency from the ar_init record whose org
            // matches the chosen org.
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency",
                    new QFilter[] { new QFilter("org", "=", orgId) });
            this.getModel().setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }
        // The date range is set even when no org is authorized, so the dates are filled on every
        // new form.
        setDateRange();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The write-off type may already hold a value once data is bound, so the field states are
        // applied here as well as on each type change.
        this.setEnableAndVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only wfmanual is checked. Selection comes first so that the customer and currency
        // comparison works on non-empty selections, and either KDBizException stops the operation.
        if ("wfmanual".equals(operateKey)) {
            this.checkSelectRows();
            this.checkAsstactAndCur();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
    }

    /**
     * 计算核销数据
     * 
     * @param tableValueSetter
     *            BatchSetValue对象
     * @param curEntryKey
     *            当前计算核销业务单所在的分录
     */
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView view) {
        // Each row in the batch gets its current write-off amount and quantity copied from its
        // remaining unconfirmed (entry_a) or unreceived (entry_b) values. Any other entry key
        // leaves the setter unchanged.
        int count = tableValueSetter.getCount();
        for (int i = 0; i < count; i++) {
            //计算本次核销金额，数量=未核销金额(数量)
            if ("entry_a".equals(curEntryKey)) {
                tableValueSetter.set("e_unconfirmamt_cur_a", tableValueSetter.get("e_unconfirmamt_a", i), i);
                tableValueSetter.set("e_unconfirmqty_cur_a", tableValueSetter.get("e_unconfirmqty_a", i), i);
            }
            if ("entry_b".equals(curEntryKey)) {
                tableValueSetter.set("e_unrecamt_cur_b", tableValueSetter.get("e_unrecamt_b", i), i);
                tableValueSetter.set("e_unrecqty_cur_b", tableValueSetter.get("e_unrecqty_b", i), i);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only these property names are handled: write-off type, org, and the two current
        // base-quantity fields. Changes to other fields pass through to the superclass alone.
        if ("writeofftype".equals(name)) {
            this.writeOffTypeChange();
        } else if ("org".equals(name)) {
            this.setCurrencyByOrg();
        } else if ("e_unconfirmbaseqty_cur_a".equals(name) || "e_unrecbaseqty_cur_b".equals(name)) {
            this.verifyMainFieldChange(name, e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        if ("org".equals(proName)) {
            this.beforeF7Org(e);
        }
    }

    /**
     * The lookup list is filtered by id to the authorized org ids, so the same list bounds both
     * the default org and the user's choice.
     */
    private void beforeF7Org(BeforeF7SelectEvent e) {
        List<Long> orgIds = this.getOrgIdList();
        QFilter qFilter = new QFilter("id", "in", orgIds);

        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        showParam.getListFilterParameter().setFilter(qFilter);
    }

    private void writeOffTypeChange() {
        // Both entries are emptied before the field states switch, so rows loaded under the
        // previous type have to be loaded again.
        this.getModel().deleteEntryData("entry_a");
        this.getModel().deleteEntryData("entry_b");
        this.setEnableAndVisible();
    }

    /**
     * 设置前端的编辑性和可见性
     */
    private void setEnableAndVisible() {
        // Switches which field drives the write-off. Under one type the amount fields are
        // read-only, and under the other the base-quantity fields are read-only and the quantity
        // columns are hidden. Any other type id, or an empty type, leaves the current state
        // unchanged.
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        if (wfType == null) {
            return;
        }
        long wfTypeId = wfType.getLong("id");
        //按数量核销
        if (1566715159244716032L == wfTypeId) {
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "e_unconfirmamt_cur_a" });
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "e_unrecamt_cur_b" });
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "e_unconfirmbaseqty_cur_a" });
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "e_unrecbaseqty_cur_b" });

            this.getView().setVisible(Boolean.TRUE, new String[] { "e_unconfirmqty_cur_a" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "e_unconfirmbaseqty_cur_a" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "e_unrecqty_cur_b" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "e_unrecbaseqty_cur_b" });
        }
        //按金额核销
        if (1569651463666271232L == wfTypeId) {
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "e_unconfirmamt_cur_a" });
            this.getView().setEnable(Boolean.TRUE, -1, new String[] { "e_unrecamt_cur_b" });
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "e_unconfirmbaseqty_cur_a" });
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "e_unrecbaseqty_cur_b" });

            this.getView().setVisible(Boolean.FALSE, new String[] { "e_unconfirmqty_cur_a" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "e_unconfirmbaseqty_cur_a" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "e_unrecqty_cur_b" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "e_unrecbaseqty_cur_b" });
        }
    }

    /**
     * 校验来源单据的往来户，币别不能不同
     */
    private void checkAsstactAndCur() {
        // "A" reads the selected finance bills as the main side and "B" reads the selected revenue
        // confirmation bills as the assist side.
        Map<String, Set<Long>> mainAsstactAndCurMap = this.getAsstactAndCurByType("A");
        Map<String, Set<Long>> assistAsstactAndCurMap = this.getAsstactAndCurByType("B");
        // The comparison covers customers and currencies separately, and a mismatch in either one
        // blocks the write-off.
        boolean isDiffAsstact = this.getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "asstact");
        boolean isDiffCurrency = this.getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "currency");
        if (isDiffAsstact || isDiffCurrency) {
            throw new KDBizException(ResManager.loadKDString("参与核销的主辅方单据往来户或币种不同，无法核销。", "ArRevManualVerifyPlugin_0", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 校验选中的单据数量不能为0
     */
    private void checkSelectRows() {
        EntryGrid entryGridA = this.getControl("entry_a");
        EntryGrid entryGridB = this.getControl("entry_b");
        // Each grid needs at least one selected row. For example, two rows selected in entry_a and
        // none in entry_b throws.
        if (entryGridA.getSelectRows().length > 0 && entryGridB.getSelectRows().length > 0) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。", "ArRevManualVerifyPlugin_1", "fi-arapcommon",
                new Object[0]));
    }

    /**
     * Returns true unless both sets hold exactly the same ids. Sets of different size differ at
     * once, for example {1} against {1, 2}; sets of equal size are checked by membership both
     * ways, so {1, 2} against {2, 3} also gives true.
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
     * Builds a map with the keys "asstact" and "currency", each holding the distinct ids found on
     * the selected bills of one side.
     */
    private Map<String, Set<Long>> getAsstactAndCurByType(String type) {
        Map<String, Set<Long>> asstactAndCurrencyMap = new HashMap<>(16);
        IDataModel model = this.getModel();
        String entryName;
        String billIdFieldName;
        String entityNum;
        if ("A".equals(type)) {
            entryName = "entry_a";
            billIdFieldName = "billid_a";
            entityNum = "ar_finarbill";
        } else {
            entryName = "entry_b";
            billIdFieldName = "billid_b";
            entityNum = "ar_revcfmbill";
        }

        EntryGrid entryGrid = this.getControl(entryName);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> billIdSet = new HashSet<>(16);

        for (int index : selectedRowIndexs) {
            // Rows that point to the same bill add one id to the set, so each bill is queried only
            // once.
            Long billId = (Long) model.getValue(billIdFieldName, index);
            billIdSet.add(billId);
        }

        String asstactName = "asstact";
        String currencyName = "currency";
        String selectFiled = asstactName + "," + currencyName;
        // Only the header customer and currency are read from the bill entity for the side.
        DataSet scmBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectFiled, new QFilter("id", "in", billIdSet).toArray(), null);
        billIdSet.clear();

        for (Row bill : scmBillDataSet) {
            Long asstactId = bill.getLong(asstactName);
            Long currencyId = bill.getLong(currencyName);

            // The sets are created when the first row arrives. If the query returns no rows, the
            // map has no keys at all.
            Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
            Set<Long> currencyIdSet = asstactAndCurrencyMap.get("currency");

            if (asstactIdSet == null) {
                asstactIdSet = new HashSet<>(16);
            }
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<>(16);
            }
            asstactIdSet.add(asstactId);
            currencyIdSet.add(currencyId);

            asstactAndCurrencyMap.put("asstact", asstactIdSet);
            asstactAndCurrencyMap.put("currency", currencyIdSet);
        }

        // Customer ids are replaced by their masterid from bd_customer, so two customer records
        // with the same master count as the same customer when the sides are compared.
        Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
        if (asstactIdSet != null) {
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_customer", "masterid",
                    new QFilter("id", "in", asstactIdSet).toArray(), null);
            // The set is cleared and refilled in place with master ids, so the map ends up with
            // masters only and no raw customer ids.
            asstactIdSet.clear();

            for (Row row : asstactDataSet) {
                asstactIdSet.add(row.getLong("masterid"));
            }
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
        }
        return asstactAndCurrencyMap;
    }

    private void setDateRange() {
        // Start is day 1 of the current month and end is the month's actual last day, for example
        // the 29th in a leap-year February. Both are written to the model as yyyy-MM-dd strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(Calendar.DATE, 1);
        endDate.set(Calendar.DATE, endDate.getActualMaximum(Calendar.DATE));
        this.getModel().setValue("startdate", sdf.format(startDate.getTime()));
        this.getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    private void setCurrencyByOrg() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // When the org is cleared, the currency is cleared too, so no currency remains from an org
        // that is no longer set.
        if (org == null)
            model.setValue("currency", null);
        else {
            Long orgId = org.getLong("id");
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency",
                    new QFilter[] { new QFilter("org", "=", orgId) });
            model.setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }
    }

    private void verifyMainFieldChange(String name, PropertyChangedArgs e) {
        // Only the first entry in the change set is used, for both its row index and its new base
        // quantity.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal verifyMainField = (BigDecimal) e.getChangeSet()[0].getNewValue();
        switch (name) {
        case "e_unconfirmbaseqty_cur_a":
            // 取金额精度
            DynamicObject entryRow = this.getModel().getEntryEntity("entry_a").get(rowIndex);
            // The amount precision comes from the row's own currency, so rows in different
            // currencies round to different scales.
            int precision = entryRow.getInt("currency_a.amtprecision");
            BigDecimal convertRate = (BigDecimal) model.getValue("e_unitcoefficient_a", rowIndex);
            BigDecimal unVerifyBaseQty = (BigDecimal) model.getValue("e_unconfirmbaseqty_a", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("e_measureunit_a", rowIndex);

            //1.通过本次核销基本数量计算本次核销数量
            BigDecimal verifyQty = UnitConvertHelper.getUnitQty(verifyMainField, convertRate, unit);
            BigDecimal unitprice = (BigDecimal) model.getValue("e_unitprice_a", rowIndex);
            BigDecimal unVerifyAmt = (BigDecimal) model.getValue("e_unconfirmamt_a", rowIndex);
            BigDecimal verifyAmt;
            // 未核销金额为0且单价不为0，核销金额始终是为0
            if (unVerifyAmt.compareTo(BigDecimal.ZERO) == 0 && unitprice.compareTo(BigDecimal.ZERO) != 0) {
                verifyAmt = BigDecimal.ZERO;
            } else {
                //未核销基本数量==本次核销基本数量，则核销金额默认等于未核销金额
                if (verifyMainField.compareTo(unVerifyBaseQty) == 0) {
                    verifyAmt = unVerifyAmt;
                } else {
                    // 通过本次核销数量计算本次核销金额
                    verifyAmt = verifyQty.multiply(unitprice).setScale(precision, RoundingMode.HALF_UP);
                }
            }

            // The derived quantity and amount are written to the same row the change came from.
            model.setValue("e_unconfirmqty_cur_a", verifyQty, rowIndex);
            model.setValue("e_unconfirmamt_cur_a", verifyAmt, rowIndex);
            break;
        // Same rules as entry_a, applied to the unreceived fields of entry_b.
        case "e_unrecbaseqty_cur_b":
            // 取金额精度
            DynamicObject entryRow2 = this.getModel().getEntryEntity("entry_b").get(rowIndex);
            int precision2 = entryRow2.getInt("currency_b.amtprecision");

            BigDecimal convertRate2 = (BigDecimal) model.getValue("e_unitcoefficient_b", rowIndex);
            BigDecimal unVerifyBaseQty2 = (BigDecimal) model.getValue("e_unrecbaseqty_b", rowIndex);
            DynamicObject unit2 = (DynamicObject) model.getValue("e_measureunit_b", rowIndex);
            BigDecimal verifyQty2 = UnitConvertHelper.getUnitQty(verifyMainField, convertRate2, unit2);
            BigDecimal unitprice2 = (BigDecimal) model.getValue("e_unitprice_b", rowIndex);
            BigDecimal unVerifyAmt2 = (BigDecimal) model.getValue("e_unrecamt_b", rowIndex);
            BigDecimal verifyAmt2;
            // 未核销金额为0且单价不为0，核销金额始终是为0
            if (unVerifyAmt2.compareTo(BigDecimal.ZERO) == 0 && unitprice2.compareTo(BigDecimal.ZERO) != 0) {
                verifyAmt2 = BigDecimal.ZERO;
            } else {
                //未核销基本数量==本次核销基本数量，则核销金额默认等于未核销金额
                if (verifyMainField.compareTo(unVerifyBaseQty2) == 0) {
                    verifyAmt2 = unVerifyAmt2;
                } else {
                    // 通过本次核销数量计算本次核销金额
                    verifyAmt2 = verifyQty2.multiply(unitprice2).setScale(precision2, RoundingMode.HALF_UP);
                }
            }
            model.setValue("e_unrecqty_cur_b", verifyQty2, rowIndex);
            model.setValue("e_unrecamt_cur_b", verifyAmt2, rowIndex);
            break;
        default:
            break;
        }
    }

    /**
     * 增加单据过滤条件
     * 
     * @param curEntryKey
     *            当前选择单据的分录(entry_a, entry_b)
     * @param entityNumber
     *            选择框对应的单据标识
     * @param billFilters
     *            单据过滤条件列表
     */
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // The model is read from pageDataMap under "model", not from this plugin's getModel, so
        // the filter reflects whichever form the caller passes in.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject material = (DynamicObject) model.getValue("material");
        DynamicObject asstact = (DynamicObject) model.getValue("customer");

        // Bills must match the org and currency, have billstatus C, and have a bookdate within the
        // range. Org, currency and both dates are used without null checks, so they must be set
        // before bills are picked.
        QFilter billQ = new QFilter("org", "=", org.getLong("id"));
        billQ.and("billstatus", "=", "C");
        billQ.and("bookdate", ">=", startDate);
        billQ.and("bookdate", "<=", DateUtils.getDataFormat(endDate, false));
        billQ.and("currency", "=", currency.getLong("id"));
        // The customer and material conditions are added only when those fields are filled; an
        // empty field does not narrow the query.
        if (asstact != null)
            billQ.and("asstact", "in", asstact.getLong("id"));
        if (material != null)
            billQ.and("entry.e_material", "=", material.getLong("id"));

        // The condition is appended to the caller's list, and filters already in that list are
        // left unchanged.
        billFilters.add(billQ);
    }

    private List<Long> getOrgIdList() {
        // Both the default org and the org picker use this list, so the two cannot disagree.
        return OrgHelper.getAuthorizedInitializedOrgIds("ar_rev_manualverify", "47150e89000000ac", true);
    }
}
