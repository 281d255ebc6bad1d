/*
 * Drives a manual write-off form that pairs rows of entry_a, loaded from ar_finarbill bills, with
 * rows of entry_b, loaded from sim_original_bill bills. On a new form it picks an authorized org,
 * that org's standard currency from ar_init, and the current month as the date range.
 * addBillFilter then narrows both bill lists to those header values, and dealFieldsValueByBiz
 * fills each loaded row's write-off quantity, amount and tax. Edits to a row's write-off quantity
 * or amount are recomputed in propertyChanged, and changing writeofftype clears both entries and
 * switches which of those fields can be edited. Before the wfmanual operation runs, both grids
 * need a selected row, and the selected bills on each side must share the same counterparties and
 * currencies.
 */
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.fi.arapcommon.util.DateUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * Acts both as the form plugin, handling lifecycle and field events, and as the write-off
 * extension service. Its addBillFilter and dealFieldsValueByBiz hooks work on the model or view
 * handed in by the caller, not on this plugin's own getModel.
 */
public class ArOriginalManualVerifyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for F7 events on org so that beforeF7Select can restrict the
        // organization list.
        BasedataEdit orgControl = this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies field enablement after load, because the bound writeofftype value decides
        // which write-off fields can be edited.
        this.setEnableAndVisible();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only authorized orgs are candidates; with none, org and currency stay empty, but the
        // date range is still set.
        List<Long> orgIds = getOrgIdList();
        if (orgIds.size() > 0) {
            // Prefers the org of the current request; for example, ids [10, 20] with request org
            // 30 fall back to 10.
            long orgId = RequestContext.get().getOrgId();
            if (!orgIds.contains(orgId)) {
                orgId = orgIds.get(0);
            }
            this.getModel().setValue("org", orgId);
            // The currency is the org's standardcurrency from its ar_init record, the same lookup
            // that setCurrencyByOrg does on later org changes.
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency", new QFilter[] {new QFilter("org", "=", orgId)});
            this.getModel().setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }
        this.setDateRange();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String proName = e.getProperty().getName();
        if ("org".equals(proName)) {
            this.beforeF7Org(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Writeofftype resets both entries, org refreshes the currency, and the four write-off
        // quantity and amount fields of the two entries recompute the amounts of their row.
        if (Arrays.asList("writeofftype").contains(name)) {
            this.writeOffTypeChange();
        } else if (Arrays.asList("org").contains(name)) {
            this.setCurrencyByOrg();
        } else if (Arrays.asList("e_uninvoicedqty_cur_a", "unpushnum_cur_b", "e_uninvoicedamt_cur_a",
                "unpushamt_cur_b").contains(name)) {
            this.verifyMainFieldChange(name, e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView view) {
        // Called by the write-off framework with the rows about to enter an entry; values are
        // changed in the setter before they reach the grid.
        this.dealEntryData(tableValueSetter, curEntryKey, view);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the manual write-off operation is validated, and the selection check runs first so
        // that the counterparty comparison never works on an empty selection.
        if ("wfmanual".equals(operateKey)) {
            this.checkSelectRows();
            this.checkAsstactAndCur();
        }
    }

    /**
     * Fills write-off price-tax, amount and tax for each incoming row. entry_a rows follow the
     * isbasedonamt flag of their payproperty, and entry_b rows follow whether benchmark_b equals
     * "1".
     */
    private void dealEntryData(TableValueSetter setter, String curEntryKey, IFormView view) {
        if (setter == null) {
            return;
        }
        IDataModel model = view.getModel();
        if ("entry_a".equals(curEntryKey)) {
            // The payproperty flags for all rows are loaded in one cached query instead of one
            // query per row.
            Set<Long> paypropertyIdSet = new HashSet<Long>(setter.getCount());
            for (int i = 0; i < setter.getCount(); ++i) {
                paypropertyIdSet.add((Long) setter.get("payproperty_a", i));
            }
            Map<Object, DynamicObject> paypropertyMap = BusinessDataServiceHelper.loadFromCache("ar_payproperty",
                    "isbasedonamt",
                    new QFilter[] {new QFilter("id", "in", paypropertyIdSet)});
            for (int i = 0; i < setter.getCount(); ++i) {
                Long paypropertyId = (Long) setter.get("payproperty_a", i);
                DynamicObject payproperty = paypropertyMap.get(paypropertyId);
                // Rows whose payproperty is unset or not found keep their values unchanged.
                if (ObjectUtils.isEmpty(payproperty)) {
                    continue;
                }
                boolean isBaseDonamt = payproperty.getBoolean("isbasedonamt");
                // Rounding uses the amtprecision of the header currency, not a per-row currency.
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                int precision = currency.getInt("amtprecision");
                BigDecimal verifyPriceTax = BigDecimal.ZERO;
                BigDecimal verifyAmt = BigDecimal.ZERO;
                BigDecimal verifyTax = BigDecimal.ZERO;
                // Amount-based rows keep the price-tax and split it by a percent tax rate; for
                // example, 113 at 13 gives 113 / 1.13 = 100.00 as the amount at precision 2.
                if (isBaseDonamt) {
                    verifyPriceTax = (BigDecimal) setter.get("e_uninvoicedamt_cur_a", i);
                    BigDecimal taxRate = (BigDecimal) setter.get("e_taxrate_a", i);
                    verifyAmt = verifyPriceTax.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100))),
                            precision, RoundingMode.HALF_UP);
                } else {
                    // Quantity-based rows take the whole uninvoiced amount as price-tax. When the
                    // write-off quantity equals the line quantity, the line amount is reused;
                    // otherwise quantity times actual unit price is rounded, for example 4 x
                    // 25.125 = 100.50 at precision 2.
                    BigDecimal unInvoicedAmt = (BigDecimal) setter.get("e_uninvoicedamt_a", i);
                    BigDecimal verifyQty = (BigDecimal) setter.get("e_uninvoicedqty_cur_a", i);
                    BigDecimal qty = (BigDecimal) setter.get("e_quantity_a", i);
                    BigDecimal actUnitPrice = (BigDecimal) setter.get("e_actunitprice_a", i);
                    verifyPriceTax = unInvoicedAmt;
                    if (verifyQty.equals(qty)) {
                        verifyAmt = (BigDecimal) setter.get("e_amount_a", i);
                    } else {
                        verifyAmt = verifyQty.multiply(actUnitPrice).setScale(precision, RoundingMode.HALF_UP);
                    }
                    setter.set("e_uninvoicedqty_cur_a", verifyQty, i);
                }
                // Tax is the remainder of price-tax minus amount, so the three values add up
                // exactly after rounding.
                verifyTax = verifyPriceTax.subtract(verifyAmt);
                setter.set("e_uninvoicedamt_cur_a", verifyPriceTax, i);
                setter.set("verifyamt_a", verifyAmt, i);
                setter.set("verifytax_a", verifyTax, i);
            }
        } else if ("entry_b".equals(curEntryKey)) {
            for (int i = 0; i < setter.getCount(); ++i) {
                String isBaseDonamt = (String) setter.get("benchmark_b", i);
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                int precision = currency.getInt("amtprecision");
                // If the header currency number is not cny, a zero oriunitprice_b falls back to
                // fromprice_b instead of unitprice_b.
                boolean isForm = !"cny".equalsIgnoreCase(currency.getString("number"));
                String taxRateStr = setter.get("taxrate_b", i).toString();
                Object oriUnit = setter.get("oriunit_b", i);
                // An empty oriunit_b is filled from unit_b so the row has a unit to show.
                if (ObjectUtils.isEmpty(oriUnit)) {
                    String unit = (String) setter.get("unit_b", i);
                    setter.set("oriunit_b", unit, i);
                }
                BigDecimal taxRate = new BigDecimal(taxRateStr);
                BigDecimal verifyPriceTax = BigDecimal.ZERO;
                BigDecimal verifyAmt = BigDecimal.ZERO;
                BigDecimal verifyTax = BigDecimal.ZERO;
                // Here taxrate_b arrives as a fraction such as 0.13, so 113 splits into 113 / 1.13
                // = 100.00 amount and 13.00 tax; the rate is turned into a percent at the end of
                // the loop.
                if ("1".equals(isBaseDonamt)) {
                    verifyPriceTax = (BigDecimal) setter.get("unpushamt_cur_b", i);
                    verifyAmt = verifyPriceTax.divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
                    verifyTax = verifyPriceTax.subtract(verifyAmt);
                } else {
                    // The amount is quantity times unit price and the tax is amount times the
                    // fractional rate, for example 5 x 20 = 100.00 and 13.00 tax at 0.13. The
                    // price-tax stays the whole unpushamt_b.
                    BigDecimal unInvoicedAmt = (BigDecimal) setter.get("unpushamt_b", i);
                    BigDecimal verifyQty = (BigDecimal) setter.get("unpushnum_cur_b", i);
                    BigDecimal unitPrice = (BigDecimal) setter.get("oriunitprice_b", i);
                    if (BigDecimal.ZERO.compareTo(unitPrice) == 0) {
                        if (isForm) {
                            unitPrice = (BigDecimal) setter.get("fromprice_b", i);
                        } else {
                            unitPrice = (BigDecimal) setter.get("unitprice_b", i);
                        }
                    }
                    verifyAmt = verifyQty.multiply(unitPrice).setScale(precision, RoundingMode.HALF_UP);
                    verifyTax = verifyAmt.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
                    setter.set("unpushnum_cur_b", verifyQty, i);
                    verifyPriceTax = unInvoicedAmt;
                    // Rows with nothing left to push get zero amount and zero tax, matching their
                    // zero price-tax.
                    if (BigDecimal.ZERO.compareTo(unInvoicedAmt) == 0) {
                        verifyAmt = BigDecimal.ZERO;
                        verifyTax = BigDecimal.ZERO;
                    }
                }
                setter.set("unpushamt_cur_b", verifyPriceTax, i);
                setter.set("assverifyamt_b", verifyAmt, i);
                setter.set("assverifytax_b", verifyTax, i);
                // Stores the rate in the percent form that the row-edit logic divides by 100; for
                // example, 0.13 becomes 13.
                setter.set("taxrate_b", taxRate.multiply(new BigDecimal(100)), i);
            }
        }
    }

    /**
     * Adds one filter per entry that limits the offered bills to the header org, billstatus C, the
     * start-to-end date window and the header currency, plus the customer and material when they
     * are set. Each bill entity uses its own field names for these values.
     */
    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // The header values are read from the model passed in pageDataMap under the key "model".
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject material = (DynamicObject) model.getValue("material");
        DynamicObject asstact = (DynamicObject) model.getValue("customer");
        if ("entry_a".equals(curEntryKey)) {
            QFilter billQ = new QFilter("org", "=", org.getLong("id"));
            billQ.and("billstatus", "=", "C");
            billQ.and("bookdate", ">=", startDate);
            // The end date goes through DateUtils.getDataFormat before the comparison, while the
            // start date is used as stored.
            billQ.and("bookdate", "<=", DateUtils.getDataFormat(endDate, false));
            billQ.and("currency", "=", currency.getLong("id"));
            // When the header has no customer or no material, bills of every customer or material
            // in the window qualify.
            if (asstact != null) {
                billQ.and("asstact", "in", asstact.getLong("id"));
            }
            if (material != null) {
                billQ.and("entry.e_material", "=", material.getLong("id"));
            }
            billFilters.add(billQ);
        } else if ("entry_b".equals(curEntryKey)) {
            QFilter billQ = new QFilter("settlementorgbase", "=", org.getLong("id"));
            billQ.and("billstatus", "=", "C");
            billQ.and("billdate", ">=", startDate);
            billQ.and("billdate", "<=", DateUtils.getDataFormat(endDate, false));
            billQ.and("fromcurr", "=", currency.getLong("id"));
            if (asstact != null) {
                billQ.and("customnameid", "in", asstact.getLong("id"));
            }
            if (material != null) {
                billQ.and("sim_original_bill_item.materielfield", "=", material.getLong("id"));
            }
            billFilters.add(billQ);
        }
    }

    /**
     * Rejects the operation unless both grids have at least one selected row, using a localized
     * message from fi-arapcommon.
     */
    private void checkSelectRows() {
        EntryGrid entryGridA = (EntryGrid) this.getControl("entry_a");
        EntryGrid entryGridB = (EntryGrid) this.getControl("entry_b");
        if (entryGridA.getSelectRows().length <= 0 || entryGridB.getSelectRows().length <= 0) {
            throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。", "ArOriginalManualVerifyPlugin_1", "fi-arapcommon"));
        }
    }

    /**
     * The two sides must have equal sets of counterparties and equal sets of currencies; for
     * example, main bills with currencies {1} and assist bills with {1, 2} are rejected.
     */
    private void checkAsstactAndCur() {
        Map<String, Set<Long>> mainAsstactAndCurMap = this.getAsstactAndCurByType("A");
        Map<String, Set<Long>> assistAsstactAndCurMap = this.getAsstactAndCurByType("B");
        boolean isDiffAsstact = this.getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "asstact");
        boolean isDiffCurrency = this.getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "currency");
        if (isDiffAsstact || isDiffCurrency) {
            throw new KDBizException(ResManager.loadKDString("参与核销的主辅方单据往来户或币种不同，无法核销。", "ArOriginalManualVerifyPlugin_0",
                    "fi-arapcommon"));
        }
    }

    /**
     * Collects the bill ids of one side's selected rows, queries that side's counterparty and
     * currency fields, and returns them as sets under the keys asstact and currency. Type "A"
     * means entry_a and ar_finarbill; any other value means entry_b and sim_original_bill.
     */
    private Map<String, Set<Long>> getAsstactAndCurByType(String type) {
        Map<String, Set<Long>> asstactAndCurrencyMap = new HashMap<String, Set<Long>>(16);
        IDataModel model = this.getModel();
        String entryName;
        String billIdFieldName;
        String entityNum;
        String asstactName;
        String currencyName;
        if ("A".equals(type)) {
            entryName = "entry_a";
            billIdFieldName = "billid_a";
            entityNum = "ar_finarbill";
            asstactName = "asstact";
            currencyName = "currency";
        } else {
            entryName = "entry_b";
            billIdFieldName = "billid_b";
            entityNum = "sim_original_bill";
            asstactName = "customnameid";
            currencyName = "fromcurr";
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> billIdSet = new HashSet<Long>(16);
        for (int index : selectedRowIndexs) {
            Long billId = (Long) model.getValue(billIdFieldName, index);
            billIdSet.add(billId);
        }
        String selectFiled = asstactName + "," + currencyName;
        DataSet scmBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectFiled,
                new QFilter("id", "in", billIdSet).toArray(), null);
        billIdSet.clear();
        for (Row bill : scmBillDataSet) {
            Long asstactId = bill.getLong(asstactName);
            Long currencyId = bill.getLong(currencyName);
            Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
            Set<Long> currencyIdSet = asstactAndCurrencyMap.get("currency");
            if (asstactIdSet == null) {
                asstactIdSet = new HashSet<Long>(16);
            }
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<Long>(16);
            }
            asstactIdSet.add(asstactId);
            currencyIdSet.add(currencyId);
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
            asstactAndCurrencyMap.put("currency", currencyIdSet);
        }
        // Counterparty ids from either side are replaced by the masterid of the matching
        // bd_customer rows, so the two sides are compared by masterid rather than by their own
        // ids.
        Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
        if (asstactIdSet != null) {
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_customer", "masterid",
                    new QFilter("id", "in", asstactIdSet).toArray(), null);
            asstactIdSet.clear();
            for (Row row : asstactDataSet) {
                asstactIdSet.add(row.getLong("masterid"));
            }
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
        }
        return asstactAndCurrencyMap;
    }

    /**
     * Returns true when the two sets under fieldName differ, either in size or because an element
     * of one is missing from the other. For example, {1, 2} and {2, 1} count as equal, while {1,
     * 2} and {1, 3} differ.
     */
    private boolean getIsDiffValue(Map<String, Set<Long>> mainAsstactAndCurMap, Map<String, Set<Long>> assistAsstactAndCurMap,
            String fieldName) {
        boolean isDiffValue = false;
        Set<Long> mainbillSet = mainAsstactAndCurMap.get(fieldName);
        Set<Long> assistbillSet = assistAsstactAndCurMap.get(fieldName);
        if (mainbillSet.size() == assistbillSet.size()) {
            Iterator iterator = mainbillSet.iterator();
            Long billId;
            while (iterator.hasNext()) {
                billId = (Long) iterator.next();
                if (!assistbillSet.contains(billId)) {
                    isDiffValue = true;
                    break;
                }
            }
            iterator = assistbillSet.iterator();
            do {
                if (!iterator.hasNext()) {
                    return isDiffValue;
                }
                billId = (Long) iterator.next();
            } while (mainbillSet.contains(billId));
            isDiffValue = true;
            return isDiffValue;
        } else {
            isDiffValue = true;
            return isDiffValue;
        }
    }

    /**
     * Sets the dates to the first and last day of the current month. Calendar field 5 is
     * DAY_OF_MONTH, so February of a leap year runs from the 1st to the 29th.
     */
    private void setDateRange() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(5, 1);
        endDate.set(5, endDate.getActualMaximum(5));
        this.getModel().setValue("startdate", sdf.format(startDate.getTime()));
        this.getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    /**
     * Recomputes one row after the user edits one of the four write-off fields. Only the first
     * entry of the change set is used, and its row index and new value drive the result.
     */
    private void verifyMainFieldChange(String name, PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal verifyMainField = (BigDecimal) e.getChangeSet()[0].getNewValue();
        switch (name) {
            // For a quantity edit on entry_a, price-tax and amount are the quantity times the
            // actual tax-inclusive and tax-exclusive unit prices. For example, 3 x 11.30 = 33.90
            // and 3 x 10 = 30.00, giving 3.90 tax.
            case "e_uninvoicedqty_cur_a":
                DynamicObject entryRow = this.getModel().getEntryEntity("entry_a").get(rowIndex);
                int precision = entryRow.getInt("currency_a.amtprecision");
                BigDecimal unInvoicedQty = (BigDecimal) model.getValue("e_uninvoicedqty_a", rowIndex);
                BigDecimal unInvoicedAmt = (BigDecimal) model.getValue("e_uninvoicedamt_a", rowIndex);
                BigDecimal actTaxUnitPrice = (BigDecimal) model.getValue("e_acttaxunitprice_a", rowIndex);
                BigDecimal actUnitPrice = (BigDecimal) model.getValue("e_actunitprice_a", rowIndex);
                BigDecimal verifyQty = verifyMainField;
                BigDecimal verifyPriceTax = verifyQty.multiply(actTaxUnitPrice).setScale(precision, RoundingMode.HALF_UP);
                BigDecimal verifyAmt = actUnitPrice.multiply(verifyQty).setScale(precision, RoundingMode.HALF_UP);
                // When the full uninvoiced quantity is written off, the stored uninvoiced amount
                // is taken as price-tax instead of the rounded product.
                if (unInvoicedQty.compareTo(verifyQty) == 0) {
                    verifyPriceTax = unInvoicedAmt;
                }
                model.setValue("e_uninvoicedqty_cur_a", verifyQty, rowIndex);
                model.setValue("e_uninvoicedamt_cur_a", verifyPriceTax, rowIndex);
                model.setValue("verifyamt_a", verifyAmt, rowIndex);
                model.setValue("verifytax_a", verifyPriceTax.subtract(verifyAmt), rowIndex);
                break;
            // Unlike in dealEntryData, taxrate_b here is a percent and is divided by 100, and
            // price-tax is amount plus tax. For example, 5 x 20 = 100.00 at 13 gives 13.00 tax and
            // 113.00 price-tax.
            case "unpushnum_cur_b":
                DynamicObject currency = (DynamicObject) this.getModel().getValue("fromcurr_b");
                // The currency number chooses the fallback for a zero unit price in the same way
                // as dealEntryData does.
                boolean isForm = !"cny".equalsIgnoreCase(currency.getString("number"));
                DynamicObject entryRowTmp = this.getModel().getEntryEntity("entry_b").get(rowIndex);
                int precisionTmp = entryRowTmp.getInt("fromcurr_b.amtprecision");
                BigDecimal unInvoicedQtyTmp = (BigDecimal) model.getValue("unpushnum_b", rowIndex);
                BigDecimal unInvoicedAmtTmp = (BigDecimal) model.getValue("unpushamt_b", rowIndex);
                BigDecimal unitPrice = (BigDecimal) model.getValue("oriunitprice_b", rowIndex);
                Object oriUnit = model.getValue("oriunit_b", rowIndex);
                if (ObjectUtils.isEmpty(oriUnit)) {
                    String unit = (String) model.getValue("unit_b", rowIndex);
                    model.setValue("oriunit_b", unit, rowIndex);
                }
                if (BigDecimal.ZERO.compareTo(unitPrice) == 0) {
                    if (isForm) {
                        unitPrice = (BigDecimal) model.getValue("fromprice_b", rowIndex);
                    } else {
                        unitPrice = (BigDecimal) model.getValue("unitprice_b", rowIndex);
                    }
                }
                BigDecimal num = (BigDecimal) model.getValue("num_b", rowIndex);
                BigDecimal taxRate = (BigDecimal) model.getValue("taxrate_b", rowIndex);
                BigDecimal verifyQtyTmp = verifyMainField;
                BigDecimal verifyAmtTmp = verifyQtyTmp.multiply(unitPrice).setScale(precisionTmp, RoundingMode.HALF_UP);
                BigDecimal verifyTaxTmp = verifyAmtTmp.multiply(taxRate.divide(new BigDecimal(100))).setScale(precisionTmp, RoundingMode.HALF_UP);
                BigDecimal verifyPriceTaxTmp = verifyTaxTmp.add(verifyAmtTmp);
                // When the full unpushed quantity is written off, unpushamt_b is taken as
                // price-tax instead.
                if (verifyMainField.compareTo(unInvoicedQtyTmp) == 0) {
                    verifyPriceTaxTmp = unInvoicedAmtTmp;
                }
                // A zero unpushamt_b sets all three values to zero, whatever the quantity.
                if (BigDecimal.ZERO.compareTo(unInvoicedAmtTmp) == 0) {
                    verifyAmtTmp = BigDecimal.ZERO;
                    verifyTaxTmp = BigDecimal.ZERO;
                    verifyPriceTaxTmp = BigDecimal.ZERO;
                }
                // The quantity is rescaled to the scale of num_b; for example, 2.5 with a num_b
                // scale of 3 becomes 2.500.
                model.setValue("unpushnum_cur_b", verifyQtyTmp.setScale(num.scale(), RoundingMode.HALF_UP), rowIndex);
                model.setValue("unpushamt_cur_b", verifyPriceTaxTmp, rowIndex);
                model.setValue("assverifyamt_b", verifyAmtTmp, rowIndex);
                model.setValue("assverifytax_b", verifyTaxTmp, rowIndex);
                break;
            // For an amount edit on entry_a, the entered price-tax is split by the percent rate;
            // for example, 226 at 13 gives 200.00 amount and 26.00 tax.
            case "e_uninvoicedamt_cur_a":
                DynamicObject entryRowTmpA = this.getModel().getEntryEntity("entry_a").get(rowIndex);
                int precisionA = entryRowTmpA.getInt("currency_a.amtprecision");
                BigDecimal verifyPriceTaxA = (BigDecimal) model.getValue("e_uninvoicedamt_cur_a", rowIndex);
                BigDecimal taxRateA = (BigDecimal) model.getValue("e_taxrate_a", rowIndex);
                BigDecimal verifyAmtA = verifyPriceTaxA.divide(BigDecimal.ONE.add(taxRateA.divide(new BigDecimal(100))),
                        precisionA, RoundingMode.HALF_UP);
                model.setValue("e_uninvoicedamt_cur_a", verifyPriceTaxA, rowIndex);
                model.setValue("verifyamt_a", verifyAmtA, rowIndex);
                model.setValue("verifytax_a", verifyPriceTaxA.subtract(verifyAmtA), rowIndex);
                break;
            // Applies the same split to entry_b with taxrate_b as a percent, and also fills an
            // empty oriunit_b from unit_b.
            case "unpushamt_cur_b":
                DynamicObject entryRowTmpB = this.getModel().getEntryEntity("entry_b").get(rowIndex);
                int precisionB = entryRowTmpB.getInt("fromcurr_b.amtprecision");
                BigDecimal verifyPriceTaxTmpB = (BigDecimal) model.getValue("unpushamt_cur_b", rowIndex);
                BigDecimal taxRateB = (BigDecimal) model.getValue("taxrate_b", rowIndex);
                BigDecimal verifyAmtB = verifyPriceTaxTmpB.divide(BigDecimal.ONE.add(taxRateB.divide(new BigDecimal(100))), precisionB,
                        RoundingMode.HALF_UP);
                BigDecimal verifyTaxB = verifyPriceTaxTmpB.subtract(verifyAmtB);
                Object oriUnitB = model.getValue("oriunit_b", rowIndex);
                if (ObjectUtils.isEmpty(oriUnitB)) {
                    String unit = (String) model.getValue("unit_b", rowIndex);
                    model.setValue("oriunit_b", unit, rowIndex);
                }
                model.setValue("unpushamt_cur_b", verifyPriceTaxTmpB, rowIndex);
                model.setValue("assverifyamt_b", verifyAmtB, rowIndex);
                model.setValue("assverifytax_b", verifyTaxB, rowIndex);
        }
    }

    /**
     * Keeps currency in step with org: it is cleared when org is emptied and otherwise set to the
     * org's standardcurrency from ar_init.
     */
    private void setCurrencyByOrg() {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            this.getModel().setValue("currency", null);
        } else {
            Long orgId = org.getLong("id");
            DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "standardcurrency", new QFilter[] {new QFilter("org", "=", orgId)});
            model.setValue("currency", init.getDynamicObject("standardcurrency").getPkValue());
        }
    }

    private void writeOffTypeChange() {
        // Clearing both entries drops rows computed under the previous write-off type before the
        // editable fields change.
        this.getModel().deleteEntryData("entry_a");
        this.getModel().deleteEntryData("entry_b");
        this.setEnableAndVisible();
    }

    private void setEnableAndVisible() {
        // An empty writeofftype leaves the current state as it is.
        DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype");
        if (wfType == null) {
            return;
        }
        long wfTypeId = wfType.getLong("id");
        // For this id, the quantity fields become editable and visible and both amount fields are
        // locked.
        if (1678144407779420160L == wfTypeId) {
            this.getView().setEnable(Boolean.FALSE, -1, "e_uninvoicedamt_cur_a");
            this.getView().setEnable(Boolean.FALSE, -1, "unpushamt_cur_b");
            this.getView().setEnable(Boolean.TRUE, -1, "e_uninvoicedqty_cur_a");
            this.getView().setEnable(Boolean.TRUE, -1, "unpushnum_cur_b");
            this.getView().setVisible(Boolean.TRUE, "e_uninvoicedqty_cur_a");
            this.getView().setVisible(Boolean.TRUE, "unpushnum_cur_b");
        }

        // This id does the reverse: the amount fields become editable, and the quantity fields are
        // locked and hidden. Any other id changes nothing.
        if (1678148494499522560L == wfTypeId) {
            this.getView().setEnable(Boolean.TRUE, -1, "e_uninvoicedamt_cur_a");
            this.getView().setEnable(Boolean.TRUE, -1, "unpushamt_cur_b");
            this.getView().setEnable(Boolean.FALSE, -1, "e_uninvoicedqty_cur_a");
            this.getView().setEnable(Boolean.FALSE, -1, "unpushnum_cur_b");
            this.getView().setVisible(Boolean.FALSE, "e_uninvoicedqty_cur_a");
            this.getView().setVisible(Boolean.FALSE, "unpushnum_cur_b");
        }

    }

    private void beforeF7Org(BeforeF7SelectEvent e) {
        // Limits the org F7 list to the same authorized org ids that are used to choose the
        // default org.
        List<Long> orgIds = getOrgIdList();
        QFilter qFilter = new QFilter("id", "in", orgIds);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
    }

    private List<Long> getOrgIdList() {
        // The single source of the org ids that are offered and defaulted, fetched from OrgHelper
        // for the ar_original_manualverify form.
        return OrgHelper.getAuthorizedInitializedOrgIds("ar_original_manualverify", "47150e89000000ac", true);
    }

}
