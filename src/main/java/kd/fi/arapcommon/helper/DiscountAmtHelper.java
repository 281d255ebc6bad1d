/*
 * Spreads a whole-bill discount across a bill's entry rows, opens the total-discount dialog, and
 * keeps each row's discount amount and per-unit discount rate consistent when quantity, tax rate
 * or discount amount change. Field names come from the BillModel passed in, so the same code works
 * for any bill whose model supplies those keys. setEntryDiscountAmt applies a discount amount
 * passed in params. setRowDiscountRate recalculates a single row after one of its fields is
 * edited.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.service.DiscountRateService;
import kd.fi.arapcommon.vo.ProRateDisPram;

/**
 * 折扣率、折扣额处理helper
 *
 */
public class DiscountAmtHelper {

    /**
     * @param m::数据模型
     * @param dataModel::业务模型
     * @param params::参数
     * @return void
     * @title 分摊减免金额处理（分摊明细的减免额字段）
     **/
    public void setEntryDiscountAmt(BillModel dataModel,IDataModel m, Map<String, Object> params){

        DynamicObject finBill = m.getDataEntity();
        DynamicObjectCollection entrys = m.getEntryEntity(dataModel.ENTRY);
        //分摊减免金额
        //初始化参数
        ProRateDisPram disParam = new ProRateDisPram();
        //金额精度
        disParam.setAmtScale(finBill.getInt("currency.amtprecision"));
        //单据含税总金额
        disParam.setBillTotalAmt((BigDecimal) m.getValue(dataModel.HEAD_PRICETAXTOTAL));
        //分摊字段：含税金额
        disParam.setEntryTotalAmtFiled(dataModel.E_PRICETAXTOTAL);
        //折扣额
        disParam.setDiscountTotalAmt(new BigDecimal(String.valueOf(params.get("discountamount"))));
        // The discount is apportioned by each row's tax-inclusive amount against the bill's
        // tax-inclusive total, with the currency's amount precision passed as the scale.
        disParam.setEntrys(entrys);
        DiscountRateService disCountService = new DiscountRateService();
        //按比例分摊返回金额：key为序号，value为金额
        Map<Integer, BigDecimal> diacountMap = disCountService.apportAmtByRatio(disParam);
        //处理减免额相关字段
        //获取含税标识
        Boolean includeTax = (Boolean) m.getValue(dataModel.HEAD_ISINCLUDETAX);
        //开始填充数据
        m.beginInit();
        // Values are written between beginInit and endInit, so they are set in the model's
        // initialization mode rather than as user edits.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            //获取明细行序号
            Integer seq = entry.getInt("seq");
            // Rows whose seq is missing from the returned map keep their current discount fields.
            BigDecimal entryDiscountAmt = diacountMap.get(seq);
            if (entryDiscountAmt != null) {
                m.setValue(dataModel.E_DISCOUNTAMOUNT, entryDiscountAmt, i);
                BigDecimal qty = entry.getBigDecimal(dataModel.E_QUANTITY);
                BigDecimal taxRate = (BigDecimal) m.getValue(dataModel.E_TAXRATE, i);
                // The tax rate is stored as a percentage, so 13 becomes 0.13.
                taxRate = taxRate.divide(BigDecimal.valueOf(100));
                BigDecimal discountRate;
                // The rate is the discount per unit, truncated to 10 decimals; for tax-exclusive
                // bills the tax is taken out. Example: 11.30 over qty 10 at 13% tax-exclusive
                // gives 1.13 / 1.13 = 1.0000000000.
                if (includeTax) {
                    discountRate = entryDiscountAmt.divide(qty, 10, RoundingMode.DOWN);
                } else {
                    discountRate = entryDiscountAmt.divide(qty, 10, RoundingMode.DOWN).divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.DOWN);
                }
                m.setValue(dataModel.E_DISCOUNTRATE, discountRate, i);
            }
        }
        //结束填充数据
        m.endInit();
    }

    /**
     * @param view::表单对象视图
     * @param billPlugIn::插件主类
     * @return void
     * @title 打开整单折扣界面
     **/
    public void discountShowForm(IFormView view, AbstractBillPlugIn billPlugIn, BillModel dataModel){

        FormShowParameter formShowParameter = new FormShowParameter();
        //获取单据对象
        DynamicObject finBiLL = view.getModel().getDataEntity(true);
        //价税合计金额
        BigDecimal priceTaxTotal = finBiLL.getBigDecimal(dataModel.HEAD_PRICETAXTOTAL);
        //遍历分录，如果不是赠品，累加减免额
        DynamicObjectCollection entrys = finBiLL.getDynamicObjectCollection(dataModel.ENTRY);
        // Adds back the discount of every non-gift row, so the dialog receives the total before
        // discount. Example: a total of 90, with rows discounted 10 (normal) and 5 (gift), gives
        // 100.
        for (DynamicObject entry :
                entrys) {
            //是否赠品
            boolean isPresent = entry.getBoolean(dataModel.E_ISPRESENT);
            if (isPresent) {
                continue;
            } else {
                priceTaxTotal = priceTaxTotal.add(entry.getBigDecimal(dataModel.E_DISCOUNTAMOUNT));
            }
        }
        formShowParameter.setFormId("ap_totaldiscount");
        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
        // Without a settlement currency the dialog is not opened, and a tip asks the user to enter
        // one first.
        if (ObjectUtils.isEmpty(currency)) {
            view.showTipNotification(ResManager.loadKDString("请先录入结算币别。", "BusArBillEdit_14", "fi-ar-formplugin", new Object[0]));
            return;
        }
        customParams.put("currency", currency.getPkValue());
        customParams.put("priceTaxTotal", priceTaxTotal);
        customParams.put("entityname", view.getModel().getDataEntity().getDynamicObjectType().getName());
        formShowParameter.setCustomParams(customParams);
        // The close callback is tagged ap_totaldiscount so the plugin can recognise this dialog's
        // result.
        formShowParameter.setCloseCallBack(new CloseCallBack(billPlugIn, "ap_totaldiscount"));
        view.showForm(formShowParameter);
    }

    /**
     * @param index::当前行索引
     * @param m::数据模型
     * @param changeKey::触发修改的实体属性
     * @param dataModel::业务模型
     * @return void
     * @title 根据明细行修改情况处理折扣率相关字段
     **/
    //1、如果修改的是数量或税率字段，折扣率不变，反算折扣额：
    //  折扣额 = 折扣率*数量
    //2、修改折扣额，折扣率=折扣额/数量
	public void setRowDiscountRate(int index, IDataModel m, String changeKey, BillModel dataModel){

        //获取结算币别
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        // Nothing changes when the bill has no currency or the row's discount mode is not TOTAL.
        if (currency != null) {
            int amtPrecision = currency.getInt("amtprecision");
            //获取折扣方式
            String discountMode = (String) m.getValue(dataModel.E_DISCOUNTMODE, index);
            //计算折扣率：
            //是否含税
            Boolean includeTax = (Boolean) m.getValue("isincludetax");
            //税率
            BigDecimal taxRate = (BigDecimal) m.getValue(dataModel.E_TAXRATE, index);
            taxRate = taxRate.divide(BigDecimal.valueOf(100));
            //只有当折扣方式为总金额时，表体行才有折扣率
            if ("TOTAL".equals(discountMode)) {
                //数量
                BigDecimal qty = (BigDecimal) m.getValue(dataModel.E_QUANTITY, index);
                //明细行折扣额
                BigDecimal entryDisAmt = (BigDecimal) m.getValue(dataModel.E_DISCOUNTAMOUNT, index);
                //明细行折扣率
                BigDecimal rate = (BigDecimal) m.getValue(dataModel.E_DISCOUNTRATE, index);

                // Quantity or tax-rate edits keep the rate and recompute the amount, rounded
                // half-up to the currency precision and written in init mode. Example: rate 1, qty
                // 10 and 13% tax-exclusive give 11.30 at precision 2.
                if (dataModel.E_QUANTITY.equals(changeKey) || dataModel.E_TAXRATE.equals(changeKey)) {
                    //折扣额 = 折扣率*数量
                    m.beginInit();
                    if (includeTax) {
                        m.setValue(dataModel.E_DISCOUNTAMOUNT, rate.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP), index);
                    } else {
                        m.setValue(dataModel.E_DISCOUNTAMOUNT, rate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate)).setScale(amtPrecision, RoundingMode.HALF_UP), index);
                    }
                    m.endInit();
                } else if (dataModel.E_DISCOUNTAMOUNT.equals(changeKey)) {
                    //如果含税，折扣率=折扣额/数量，否则折扣率=折扣额/（数量*（1+税率））
                    BigDecimal discountRate;
                    // Unlike setEntryDiscountAmt, this rounds half-up, and the rate is set outside
                    // init mode.
                    if (includeTax) {
                        discountRate = entryDisAmt.divide(qty, 10, RoundingMode.HALF_UP);
                    } else {
                        discountRate = entryDisAmt.divide(qty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                    }
                    m.setValue(dataModel.E_DISCOUNTRATE, discountRate, index);
                }
            }
        }
    }

}
