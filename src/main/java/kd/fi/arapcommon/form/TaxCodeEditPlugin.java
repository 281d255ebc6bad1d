/*
 * Drives tax codes and tax amounts on the detail rows of AR/AP bills. The tax code picker is
 * filtered by the org's country, a bill date and, for AR and AP bills, a tax code property;
 * choosing a code writes the rate valid on the header bizdate. The "calculatetaxc" item rebuilds,
 * for every detail row, the default tax code, the tax sub-entry "subentryentity" and its tax
 * amounts from TaxHelper; for financial bills it also writes an adjustment equal to the negated
 * sum of offsetting taxes. Editing e_amount recalculates only that row. Each path sets the detail
 * entry's current row before reading or writing subentryentity.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class TaxCodeEditPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(TaxCodeEditPlugin.class);
    /**
     * 填充税明细分录期间置为false
     */
    private boolean propertyChanged = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("e_taxcode","btnok");
        // Country and date are read once here and captured by the picker listener, so a later
        // change to org or date on the same view does not change the filter.
        DynamicObject entity = getModel().getDataEntity();
        String entityType = getModel().getDataEntityType().getName();
        long countryId = entity.getLong("org.country.id");
        Date bizdate = null;
        // ar_finarbill filters by invoicedate; every other entity type uses bizdate.
        if("ar_finarbill".equals(entityType)){
            bizdate = entity.getDate("invoicedate");
        }else{
            bizdate = entity.getDate("bizdate");
        }
        this.filterTaxCode(countryId, bizdate, entityType);
    }

    /**
     * 根据国家和日期过滤税码
     * @param countryId
     * @param bizdate
     */
    private void filterTaxCode(long countryId, Date bizdate, String entityType) {
        BasedataEdit baseDataCtr = this.getControl("e_taxcode");
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            // A code qualifies when its country matches and the date falls between startdate and
            // enddate; a null enddate counts as open-ended.
            QFilter countryFilter = new QFilter("country", "=", countryId);
            QFilter startDateFilter = new QFilter("startdate", "<=", bizdate);
            QFilter endDateFilter = new QFilter("enddate", ">=", bizdate);
            qFilters.add(countryFilter);
            qFilters.add(startDateFilter);
            qFilters.add(endDateFilter.or(QFilter.isNull("enddate")));

            // AR bills are limited to property "xx" and AP bills to "jx"; any other entity type
            // gets no property filter.
            if ("ar_finarbill".equals(entityType)
                || "ar_busbill".equals(entityType)) {
                QFilter taxCodePropertyFilter = new QFilter("taxcodeproperty", "=", "xx");
                qFilters.add(taxCodePropertyFilter);
            }
            if ("ap_finapbill".equals(entityType)
                || "ap_busbill".equals(entityType)) {
                QFilter taxCodePropertyFilter = new QFilter("taxcodeproperty", "=", "jx");
                qFilters.add(taxCodePropertyFilter);
            }
            // These filters are added to whatever filters the list already has.
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key =e.getProperty().getName();
        // Row index comes from the first change only.
        int index = e.getChangeSet()[0].getRowIndex();
        switch (key){
            case "e_taxcode":
                this.taxCodeCheck(index);
                break;
            case "e_amount":
                // Makes the edited row current, because setSpecifiedDetailEntryTaxAmt recalculates
                // whichever detail row is current.
                getModel().setEntryCurrentRowIndex(TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName()), index);
                checkAndSetDetailEntryTax(false);
                break;
            default:break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getOperationKey();
        logger.info("calculatetaxc clicked");
        if("calculatetaxc".equals(itemKey)){
            checkAndSetDetailEntryTax(true);
        }
    }

    private void checkAndSetDetailEntryTax(boolean wholeEntry) {
        //是否需要计税的判断逻辑
        boolean ar = getModel().getDataEntityType().getAppId().equals("ar");
        // When the org needs no tax, neither the full nor the single-row recalculation runs.
        boolean needTax = TaxHelper.isNeedTax(getModel().getDataEntity().getLong("org.id"), ar);
        if (!needTax) {
            return;
        }
        if(wholeEntry){
            this.setDetailEntryTax();
        }
        else{
            this.setSpecifiedDetailEntryTaxAmt();
        }
    }

    /**
     * 校验输入的税码和对应的税率
     * 1.判断税码是否失效
     * 2.设置锁定税率
     * @param index
     */
    private void taxCodeCheck(int index){
        // The rate is matched against the header bizdate for every bill type, even though the
        // picker filter for ar_finarbill uses invoicedate.
        DynamicObject entity = (DynamicObject) getModel().getValue("e_taxcode", index);
        Date bizdate = (Date) getModel().getValue("bizdate");
        if(entity != null) {
            DynamicObject taxcode = BusinessDataServiceHelper.loadSingleFromCache(entity.getPkValue(),
                    "bastax_taxcode");
            // The first rate whose activedate is on or before bizdate and, if set, whose
            // expdate is on or after it wins.
            DynamicObjectCollection taxTable = taxcode.getDynamicObjectCollection("entryentity");
            // If no entry matches the date, taxrateid keeps its previous value.
            for (DynamicObject tax : taxTable) {
                DynamicObject taxrate = tax.getDynamicObject("taxrate");
                Date startdate = taxrate.getDate("activedate");
                Date enddate = taxrate.getDate("expdate");
                if (enddate == null) {
                    if (startdate.compareTo(bizdate) <= 0) {
                        getModel().setValue("taxrateid", tax.get("taxrate"), index);
                        break;
                    }
                } else {
                    if (startdate.compareTo(bizdate) <= 0 && enddate.compareTo(bizdate) >= 0) {
                        getModel().setValue("taxrateid", tax.get("taxrate"), index);
                        break;
                    }
                }
            }
        }
        else{
            // Reached when the row's tax code is empty, for example after it is cleared.
            getView().showTipNotification(ResManager.loadKDString("当前无符合条件的税码。","TaxCodeEditPlugin_0","fi-arapcommon",new Object[0]));
        }
    }

    /**
     * 税码计算逻辑
     * 根据账单头带出所有的税码和税额信息
     */
    protected void setDetailEntryTax(){
        // Codes and sub-entry rows are written first, then amounts into those rows. Adjustments
        // come last because they sum the s_tax values just written.
        this.setAllDetailEntryTax();
        this.setAllDetailEntryTaxAmt();
        //调整金额设置
        String entityName = getModel().getDataEntityType().getName();
        if("ar_finarbill".equals(entityName)
                || "ap_finapbill".equals(entityName)
        ){
            // Only financial bills carry adjustment amounts; business bills stop after the tax
            // amounts.
            this.setDetailEntryAdjustAmt();
        }
    }

    /**
     * 设置全部单据体的计税信息
     */
    private void setAllDetailEntryTax() {
        // List position i is used as the detail row index, so a null entry leaves that row's code
        // and sub-entry untouched.
        List<TaxMaterialLineVo> materialLineList = TaxHelper.listTaxCode(getModel().getDataEntity());
        if(EmptyUtils.isEmpty(materialLineList)){
            return;
        }
        for(int i=0;i<materialLineList.size();i++){
            TaxMaterialLineVo materialLine = materialLineList.get(i);
            if(EmptyUtils.isEmpty(materialLine)){
                continue;
            }
            getModel().setEntryCurrentRowIndex(TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName()),i);
            // The sub-entry is rebuilt after the current row is switched to i, so each detail row
            // gets its own tax lines.
            setTaxCode(i,materialLine.getTaxLineVos());
            setTaxDetailEntry(materialLine.getTaxLineVos());
        }
    }

    /**
     * 计算并设置全部单据体的税额
     */
    private void setAllDetailEntryTaxAmt() {
        List<TaxAmountMaterialLineVo> taxLineList = TaxHelper.listAllTaxLine(getModel().getDataEntity());
        for(int i=0;i<taxLineList.size();i++){
            TaxAmountMaterialLineVo taxLine = taxLineList.get(i);
            if(EmptyUtils.isEmpty(taxLine)){
                continue;
            }
            getModel().setEntryCurrentRowIndex(TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName()),i);
            // Amounts are written by position into the sub-entry rows created by
            // setTaxDetailEntry, so the amount lines must follow the same order as the tax lines.
            setTaxDetailEntryAmt(taxLine.getTaxAmountLineVo());
        }
    }
    /**
     * 仅仅计算并设置指定单据体的税额
     * 重新计算指定单据分录的所有税额
     */
    private void setSpecifiedDetailEntryTaxAmt(){
        String entryName = TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName());
        // Depends on the caller having made the intended detail row current.
        int detailEntryRowIndex = getModel().getEntryCurrentRowIndex(entryName);
        DynamicObject detailEntryRow = getModel().getEntryRowEntity(entryName, detailEntryRowIndex);
        DynamicObjectCollection taxDetailEntryCollection = getModel().getEntryEntity("subentryentity");
        List<TaxAmountLineVo> taxLineList = TaxHelper.listTaxLine(getModel().getDataEntity(),detailEntryRow);
        // Only as many rows as both lists share are updated; with three sub-entry rows and two
        // amount lines, the third row keeps its old s_tax.
        for(int i=0;i< Math.min(taxDetailEntryCollection.size(),taxLineList.size());i++) {
            if (EmptyUtils.isEmpty(taxLineList.get(i))) {
                continue;
            }
            getModel().setValue("s_tax", taxLineList.get(i).getTaxAmount(),i);
        }
        //调整金额设置
        String entityName = getModel().getDataEntityType().getName();
        if("ar_finarbill".equals(entityName)
                || "ap_finapbill".equals(entityName)
        ){
            // Only the current row's adjustment is recalculated.
            this.setSpecifiedDetailEntryAdjustAmt(detailEntryRowIndex);
        }
    }

    /**
     * 设置全部单据分录的调整金额
     */
    private void setDetailEntryAdjustAmt(){
        IDataModel dataModel = this.getModel();
        // Each row is made current in turn so the offset sum reads that row's own sub-entry.
        DynamicObjectCollection detailEntryCollection = dataModel.getEntryEntity(
                TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName()));
        BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate");
        // A missing quotation property falls back to "0", which is handled as a direct rate.
        String quotation = "0";
        if (dataModel.getProperty("quotation") != null){
            quotation = (String) dataModel.getValue("quotation");
        }
        DynamicObject baseCurrency = (DynamicObject) dataModel.getValue("basecurrency");
        int localPrecision = baseCurrency.getInt("amtprecision");
        BigDecimal adjustamount, adjustlocalamt;

        for(int i=0;i<detailEntryCollection.size();i++){
            dataModel.setEntryCurrentRowIndex(TaxHelper.getBillDetailEntryName(getModel().getDataEntityType().getName()),i);
            BigDecimal detailTaxEntryOffsetAmt = this.getDetailTaxEntryOffsetTotalAmt();
            // With offsetting taxes of 10.00 and 3.50, the adjustment is -13.50. Under quotation
            // "0" and rate 7, the local amount is -94.50. Otherwise it is -13.50 / 7 = -1.92857,
            // rounded HALF_UP at precision 2 to -1.93.
            adjustamount = detailTaxEntryOffsetAmt.negate();
            dataModel.setValue("e_adjustamount", adjustamount,i);
            if ("0".equals(quotation)){   //直接汇率
                adjustlocalamt = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
            } else{
                adjustlocalamt = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
            }
            dataModel.setValue("e_adjustlocalamt", adjustlocalamt,i);
        }
    }

    /**
     * 设置指定单据分录的调整金额
     */
    private void setSpecifiedDetailEntryAdjustAmt(int rowIndex){
        IDataModel dataModel = this.getModel();
        BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate");
        String quotation = "0";
        if (dataModel.getProperty("quotation") != null){
            quotation = (String) dataModel.getValue("quotation");
        }
        DynamicObject baseCurrency = (DynamicObject) dataModel.getValue("basecurrency");
        int localPrecision = baseCurrency.getInt("amtprecision");
        BigDecimal adjustamount, adjustlocalamt;
        // Sums the sub-entry of the row already made current by the caller, which rowIndex must
        // name.
        BigDecimal detailTaxEntryOffsetAmt = this.getDetailTaxEntryOffsetTotalAmt();
        adjustamount = detailTaxEntryOffsetAmt.negate();
        dataModel.setValue("e_adjustamount", adjustamount,rowIndex);
        if ("0".equals(quotation)){   //直接汇率
            adjustlocalamt = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
        } else{
            adjustlocalamt = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        dataModel.setValue("e_adjustlocalamt", adjustlocalamt,rowIndex);
    }

    /**
     * 设置查询到的税信息到单据分录
     *
     * @param taxLineList
     */
    private void setTaxDetailEntry(List<TaxLineVo> taxLineList) {
        if(EmptyUtils.isEmpty(taxLineList)){
            return;
        }
        // Old sub-entry rows are removed only when new lines exist; an empty list returns early
        // and keeps the previous rows.
        getModel().deleteEntryData("subentryentity");
        propertyChanged = false;
        for (int i = 0; i < taxLineList.size(); i++) {
            TaxLineVo taxLine = taxLineList.get(i);
            // The row is created before the null check so row indexes stay aligned with list
            // positions; a null line leaves a blank row.
            getModel().createNewEntryRow("subentryentity");
            if (EmptyUtils.isEmpty(taxLine)) {
                continue;
            }
            getModel().setValue("s_taxcode", taxLine.getTaxCode(), i);
            getModel().setValue("s_taxcategory", taxLine.getTaxType(), i);
            getModel().setValue("s_taxrateid", taxLine.getTaxRate(), i);
            getModel().setValue("s_taxrate", taxLine.getTaxRatePercent(), i);
            getModel().setValue("s_isoffset", Boolean.valueOf(taxLine.getOffsetLogo()), i);
            getModel().setValue("s_priority", taxLine.getOrder(), i);
        }
        propertyChanged = true;
    }

    /**
     * 设置查询到的税额信息到单据分录
     * @param taxLineList
     */
    private void setTaxDetailEntryAmt(List<TaxAmountLineVo> taxLineList) {
        if(EmptyUtils.isEmpty(taxLineList)){
            return;
        }
        //设置明细分录的税信息
        for (int i = 0; i < taxLineList.size(); i++) {
            TaxAmountLineVo taxLine = taxLineList.get(i);
            if (EmptyUtils.isEmpty(taxLine)) {
                continue;
            }
            // Writes into sub-entry row i of the current detail row; null lines leave that row's
            // tax unchanged.
            getModel().setValue("s_tax", taxLine.getTaxAmount(), i);
        }
    }

    /**
     * 获取单据体税明细中可抵销的总金额
     *
     * @return
     */
    private BigDecimal getDetailTaxEntryOffsetTotalAmt() {
        // Only rows flagged s_isoffset count; with no such rows the sum is BigDecimal.ZERO.
        List<DynamicObject> detailTaxEntryCollection = getModel().getEntryEntity("subentryentity").stream()
                .filter(entity -> entity.getBoolean("s_isoffset")).collect(Collectors.toList());
        return detailTaxEntryCollection.stream().map(entity -> entity.getBigDecimal("s_tax"))
                .reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * 设置默认的税码信息
     * @param detailEntryIndex
     * @param taxLineList
     */
    private void setTaxCode(int detailEntryIndex, List<TaxLineVo> taxLineList) {
        if(EmptyUtils.isEmpty(taxLineList)){
            return;
        }
        // Picks a line whose default flag equals 1; findAny does not promise which one when
        // several match. With none, the row's tax code is left unchanged.
        Optional<TaxLineVo> taxLine = taxLineList.stream()
                .filter(line -> line.getDefaultTaxCode().compareTo(1) == 0).findAny();
        if (!taxLine.isPresent()) {
            return;
        }
        getModel().setValue("e_taxcode", taxLine.get().getTaxCode(), detailEntryIndex);
        getModel().setValue("taxrateid", taxLine.get().getTaxRate(), detailEntryIndex);
        // ap_finapbill keeps the percentage in "taxrate"; every other entity uses "e_taxrate".
        String taxRateName = "ap_finapbill".equals(getModel().getDataEntityType().getName()) ? "taxrate" : "e_taxrate";
        getModel().setValue(taxRateName, taxLine.get().getTaxRatePercent(), detailEntryIndex);
    }
}
