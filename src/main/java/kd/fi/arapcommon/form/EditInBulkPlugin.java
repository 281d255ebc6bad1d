/*
 * Powers a dialog for bulk-editing the entry lines of receivable or payable bills, keeping prices
 * and amounts consistent on each row. When opened without a "parentEntityId" parameter, it loads
 * rows through EditInBulkService. It caches the source-row mapping in the page cache and
 * recalculates every row. Edits to discount, tax rate or unit prices recalculate the row's
 * amounts. Edits to amount or price-tax total recalculate its prices. Both routes build a price
 * calculator from the row and header values, wrap it in a PriceLocalCalculator, and write results
 * back through resetEntryProp. On OK, the entry rows and the cached mapping are returned to the
 * parent view.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * 编辑应收应付单定义插件
 *
 */
public class EditInBulkPlugin extends AbstractFormPlugin {

    /**
     * The header of the e_pricetaxtotal column is relabeled for receivable or payable bills; any
     * other entity keeps its default header.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String parentEntityId = (String) parameter.getCustomParam("parentEntityId");
        // Rows are filled only when the parameter is absent, and then the parent view's entity id
        // decides the header instead.
        if (ObjectUtils.isEmpty(parentEntityId)) {
            initEntry();//加载单据体数据
            parentEntityId = this.getView().getParentView().getEntityId();
        }
        EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
        if("ar_finarbill".equals(parentEntityId)){
            entryGrid.setColumnProperty("e_pricetaxtotal", "header", new LocaleString(ResManager.loadKDString("应收金额", "EditInBulkPlugin_0", "fi-arapcommon")));
        }else if("ap_finapbill".equals(parentEntityId)){
            entryGrid.setColumnProperty("e_pricetaxtotal", "header", new LocaleString(ResManager.loadKDString("应付金额", "EditInBulkPlugin_1", "fi-arapcommon")));
        }
    }

    /**
     * 初始化单据体数据
     */
    private void initEntry(){
        EditInBulkService server = new EditInBulkService(this.getView());
        //准备页面数据和原单据体映射信息
        Map<String, List<Integer>> srcEntryRowMap = server.prepareData();
        // The mapping is kept as JSON in the page cache so click can read it back as a Map when OK
        // is pressed.
        this.getPageCache().put("srcEntryRowMap", SerializationUtils.toJsonString(srcEntryRowMap));
        //给单据体赋值
        server.fillentry();

        // The initial pass derives prices from each row's stored totals with false, so stored
        // e_tax and e_amount values are not overwritten.
        for(int i=0;i<this.getModel().getEntryRowCount("entryentity");i++){
            calculatorEntryPrice(i, false);
        }
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int index = -1;
        // Only the first change in the set is read, and its row is marked with e_ischange, a field
        // that maps to no case below and so starts no recalculation.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        index = changeData[0].getRowIndex();
        this.getModel().setValue("e_ischange", true,index);
        int fieldIndex = -1;
        String name = e.getProperty().getName();

        // Field names map to groups: 0 discount mode, 1 discount rate, 2 tax rate, 3 and 4 unit
        // prices, 5 and 6 amounts; any other field keeps -1 and nothing is recalculated.
        switch (name) {
            case "e_taxrateid":
                fieldIndex = 2;
                break;
            case "e_discountmode":
                fieldIndex = 0;
                break;
            case "e_discountrate":
                fieldIndex = 1;
                break;
            case "e_taxunitprice":
                fieldIndex = 4;
                break;
            case "e_pricetaxtotal":
                fieldIndex = 6;
                break;
            case "e_amount":
                fieldIndex = 5;
                break;
            case "e_unitprice":
                fieldIndex = 3;
                break;
            default:
                break;
        }
        switch (fieldIndex) {
            case 0:
                // Clearing the discount mode, or setting it to "NULL", zeroes the discount rate
                // and returns; any other mode falls through to the rate check.
                if("NULL".equals(newValue)||ObjectUtils.isEmpty(newValue)){
                    this.getModel().setValue("e_discountrate", BigDecimal.ZERO, index);
                    return;
                }
                // 不同问题一起处理，让其走到下一层不要return
            case 1:
                int row = index;
                String discountmode = (String)this.getModel().getValue("e_discountmode",row);
                //单据体的折扣率的控制1~100
                if("PERCENT".equals(discountmode)) {
                    BigDecimal discountrate = (BigDecimal)this.getModel().getValue("e_discountrate",row);
                    if(discountrate.compareTo(new BigDecimal(100)) > 0) {
                        this.getView().showMessage(
                                ResManager.loadKDString("请录入不超过100的数字。","EditInBulkPlugin_2",
                                        "fi-arapcommon"));
                        this.getModel().setValue("e_discountrate", BigDecimal.ZERO, row);
                        return;
                    }
                }
                calculatorEntryAmt(index);
                return;
            case 2:
                // A chosen tax rate record has its taxrate value copied into e_taxrate; clearing
                // it sets 0. Amounts are recalculated in both cases.
                if(!ObjectUtils.isEmpty(newValue)) {
                    this.getModel().setValue("e_taxrate",((DynamicObject)newValue).getBigDecimal("taxrate"));
                    calculatorEntryAmt(index);
                } else {
                    this.getModel().setValue("e_taxrate",0);
                    calculatorEntryAmt(index);// 这里处理税率对空的情况
                }
                return;
            // Price edits recompute amounts, while amount or total edits recompute prices and also
            // write tax and amount.
            case 3:
            case 4:
                //金额联动
                calculatorEntryAmt(index);
                return;
            case 5:
            case 6:
                //单价联动
                calculatorEntryPrice(index,true);
                return;
        }
    }

    /**
     * 根据单价反算单据体金额
     *
     * @param index
     */
    protected void calculatorEntryAmt(int index) {
        IDataModel model = this.getModel();

        // 获取参数
        boolean includeTax = (boolean)model.getValue("isincludetax");//含税
        DynamicObject currency = (DynamicObject)model.getValue("currency");// 币别
        int precision = currency.getInt("amtprecision");
        BigDecimal qty = (BigDecimal)model.getValue("e_quantity", index);//数量
        BigDecimal taxRate = (BigDecimal)model.getValue("e_taxrate", index);//税率
        String discountMode = (String)model.getValue("e_discountmode", index);// 折扣方式
        BigDecimal discountRate = (BigDecimal)model.getValue("e_discountrate", index);// 折扣率

        IPriceCalculate calculator = null;
        if (includeTax) {
            // 含税进行相关处理
            BigDecimal taxUnitPrice = (BigDecimal)model.getValue("e_taxunitprice", index);// 含税单价
            calculator =
                    new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
        } else {
            // 未税进行相关处理
            BigDecimal unitPrice = (BigDecimal)model.getValue("e_unitprice", index);// 未税单价
            calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, BigDecimal.ONE, 10);
        localCalculator.calculate();

        // 设置2度计算字段值
        resetEntryProp(localCalculator, index, true);
    }

    /**
     * Works like calculatorEntryAmt but starts from the price-tax total or the amount. Precision
     * defaults to 2 when no currency is set, and the caller decides whether tax and amount are
     * written back.
     */
    private void calculatorEntryPrice(int index, boolean isAddTaxAndAmount) {
        IDataModel model = this.getModel();

        // 获取参数
        boolean includeTax = (boolean)model.getValue("isincludetax");//含税
        int precision = 2;
        DynamicObject currency = (DynamicObject)model.getValue("currency");// 币别

        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }

        BigDecimal qty = (BigDecimal)model.getValue("e_quantity", index);//数量
        BigDecimal taxRate = (BigDecimal)model.getValue("e_taxrate", index);//税率
        String discountMode = (String)model.getValue("e_discountmode", index);// 折扣方式
        BigDecimal discountRate = (BigDecimal)model.getValue("e_discountrate", index);// 折扣率

        IPriceCalculate calculator = null;
        if (includeTax) {
            // 含税进行相关处理
            BigDecimal pricetaxtotal = (BigDecimal)model.getValue("e_pricetaxtotal", index);// 价税合计
            calculator =
                    new PriceTaxTotalCalculator(qty, pricetaxtotal, taxRate, discountMode, discountRate, precision);
        } else {
            // 未税进行相关处理
            BigDecimal amount = (BigDecimal)model.getValue("e_amount", index);// 金额
            calculator =
                    new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision);
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, BigDecimal.ONE, 10);
        localCalculator.calculate();

        // 设置2度计算字段值
        resetEntryProp(localCalculator, index, isAddTaxAndAmount);
    }

    /**
     * 设置各字段元素
     *
     * @param localCalculator
     * @param index
     */
    private void resetEntryProp(PriceLocalCalculator localCalculator, int index, boolean isAddTaxAndAmount) {
        IDataModel model = this.getModel();
        // The derived fields are written between beginInit and endInit, so they are set in the
        // model's init mode rather than as ordinary edits; updateView then refreshes only this
        // row.
        model.beginInit();
        model.setValue("e_unitprice", localCalculator.getUnitprice(), index);// 赋值单价
        model.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);// 赋值含税单价
        model.setValue("e_discountamount", localCalculator.getDiscountamount(), index);// 赋值单据体折扣额
        // When false, as during initial loading, e_tax and e_amount keep their current values.
        if (isAddTaxAndAmount) {//单价改变时需要改变
            model.setValue("e_tax", localCalculator.getTax(), index);// 赋值单据体税额
            model.setValue("e_amount", localCalculator.getAmount(), index);// 赋值单据体未税金额
        }
        model.setValue("e_pricetaxtotal", localCalculator.getPricetaxtotal(), index);// 赋值价税合计
        model.endInit();

        this.getView().updateView("entryentity", index);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        taxratefilter();
    }



    private void taxratefilter(){
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("e_taxrateid");
        BaseDataHelper.taxratefilter(bizdate,taxrateF7);
    }


    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The returned map holds the edited entry collection and the source-row mapping cached by
        // initEntry, which links these rows back to the original bill entries.
        if ("btnok".equals(key)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            Map<String,Object> returnData = new HashMap<>();
            returnData.put("entrys",entrys);
            Map srcEntryRowMap = SerializationUtils.fromJsonString(this.getPageCache().get("srcEntryRowMap"),Map.class);
            returnData.put("srcEntryRowMap",srcEntryRowMap);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


}
