/*
 * Lets the user enter a total adjustment (amount, tax and overall total), checks it against the
 * adjustment type, works out whichever of amount or tax is missing from the total, and returns the
 * result to the parent form. When the form is created, the currency and adjustment type passed in
 * by the caller are copied into the model. On the btnok operation, isCheckAmtRules runs first, and
 * btnOk runs only if it passes. btnOk then derives the amounts, collects every non-standard field,
 * sends both maps to the parent and closes the view.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 总调整插件
 *
 */
public class TotalAdjustFormPlugin extends AbstractFormPlugin {
    /**
     * 按钮确定的标识符
     */
    private static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        // The caller supplies currency and adjusttype as custom show parameters, so the popup
        // opens with the same currency and type as the parent.
        Object currencyId = this.getView().getFormShowParameter().getCustomParam("currency");
        Object adjusttype = this.getView().getFormShowParameter().getCustomParam("adjusttype");

        this.getModel().setValue("currency", currencyId);
        this.getModel().setValue("adjusttype", adjusttype);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //点确定后校验金额规则
        if (BTNOK.equals(operateKey)) {
            // If a rule fails, a tip has already been shown and btnOk is skipped, so nothing is
            // returned and the popup stays open.
            if (isCheckAmtRules()) {
                this.btnOk(args);
            }
        }
    }

    //确定按钮事件
    private void btnOk(BeforeDoOperationEventArgs e) {

        //回填到父页面的map集合
        Map<String, Map<String, Object>> toParentMap = new HashMap<>();

        //标准字段集合
        Map<String, Object> resultMap = new HashMap<>();

        //调整总金额
        BigDecimal adjustToTalAmt = (BigDecimal) this.getModel().getValue("adjusttotalamt");

        //调整总税额
        BigDecimal adjustToTalTaxAmt = (BigDecimal) this.getModel().getValue("adjusttotaltaxamt");

        //调整总额
        BigDecimal adjustAllAmt = (BigDecimal) this.getModel().getValue("adjustallamt");

        //检查规则
        if (adjustAllAmt.compareTo(BigDecimal.ZERO) == 0) {
            //调整总额为0时不做推算
        } else if (adjustToTalAmt.compareTo(BigDecimal.ZERO) == 0 && adjustToTalTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
           //金额、税额都为0时以调整总额作为调整总金额
           adjustToTalAmt = adjustAllAmt;

        } else if (adjustToTalAmt.compareTo(BigDecimal.ZERO) != 0 && adjustToTalTaxAmt.compareTo(BigDecimal.ZERO) != 0) {

            // Amount and tax were both entered, so they must add up exactly to the total.
            // compareTo ignores scale, so 100.00 + 13 matches a total of 113. With amount 100 and
            // tax 12 against 113, the operation is cancelled.
            if (adjustAllAmt.compareTo(adjustToTalAmt.add(adjustToTalTaxAmt)) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("调整总金额与调整总税额之和不等于调整总额，请修改。", "TotalAdjustFormPlugin_0", "fi-arapcommon", new Object[]{}));
                e.setCancel(true);
                return;

            }
        } else if (adjustToTalAmt.compareTo(BigDecimal.ZERO) == 0 && adjustToTalTaxAmt.compareTo(BigDecimal.ZERO) != 0) {

            // Only tax was entered, so the amount is the remainder: total 113 with tax 13 gives
            // amount 100.
            adjustToTalAmt = adjustAllAmt.subtract(adjustToTalTaxAmt);
        } else if (adjustToTalAmt.compareTo(BigDecimal.ZERO) != 0 && adjustToTalTaxAmt.compareTo(BigDecimal.ZERO) == 0) {

            // Only the amount was entered, so the tax is the remainder: total 113 with amount 100
            // gives tax 13.
            adjustToTalTaxAmt = adjustAllAmt.subtract(adjustToTalAmt);
        }

        //将标准字段传递给父页面
        resultMap.put("adjusttotalamt", adjustToTalAmt);
        // When the total is zero, amount and tax pass through as entered. When only the total is
        // given, it becomes the amount and tax stays zero.
        resultMap.put("adjusttotaltaxamt", adjustToTalTaxAmt);
        // Only amount, tax and type are returned as standard values. adjustallamt and currency are
        // not sent back.
        resultMap.put("adjusttype", this.getModel().getValue("adjusttype"));

        //非标准字段的map
        Map<String, Object> extFiledsMap = new HashMap<>();

        //获取表单的实体对象
        DataEntityPropertyCollection proColls = this.getModel().getDataEntity().getDataEntityType().getProperties();
        //遍历将字段回填到父页面
        for (IDataEntityProperty pro : proColls){
              // Every property outside the standard set is forwarded. A field that has a sibling
              // named with "_id" is sent under that key with the sibling's value, e.g. "supplier"
              // becomes "supplier_id".
              String filedName = pro.getName();

              //如果不是标准字段
              if (!StandPros().contains(filedName)){

                  // The "_id" property is itself non-standard, so it also lands in the map under
                  // the same key with the same value; the duplicate put is harmless.
                  IDataEntityProperty proId = proColls.get(filedName + "_id");
                  if (proId != null){

                      filedName += "_id";
                  }
                  //将非标准字段传递给父页面
                  extFiledsMap.put(filedName,this.getModel().getValue(filedName));
              }
        }

        //放到母集合 中回填到父页面
        toParentMap.put("resultMap", resultMap);
        // The parent receives a single map with exactly two keys, "resultMap" and "extFiledsMap",
        // and must read both.
        toParentMap.put("extFiledsMap", extFiledsMap);
        this.getView().returnDataToParent(toParentMap);
        this.getView().close();
    }

    //检查规则
    public boolean isCheckAmtRules(){
        String adjustType = (String) this.getModel().getValue("adjusttype");
        BigDecimal adjusTtotalAmt = (BigDecimal) this.getModel().getValue("adjusttotalamt");
        BigDecimal adjusTtotalTaxAmt = (BigDecimal) this.getModel().getValue("adjusttotaltaxamt");
        BigDecimal adjusTtoAllAmt = (BigDecimal) this.getModel().getValue("adjustallamt");

        //金额、税额、总额都为0时不可确定
        if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) == 0 && adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) == 0 && adjusTtoAllAmt.compareTo(BigDecimal.ZERO) == 0){

            //提示 说金额 税额 总额不可都等于0
            this.getView().showTipNotification(ResManager.loadKDString("调整总金额、调整总税额、调整总额不可都为空，请修改。","TotalAdjustFormPlugin_1", "fi-arapcommon", new Object[]{}));
            // All three values being zero is rejected before any type-specific rule is checked.
            return false;
        }else {
            //调整类型为扣罚款和返利折扣
            if ("buckle".equals(adjustType) || "rebate".equals(adjustType)){
                //调整总金额必须为负数
                if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) > 0){
                    // For buckle and rebate, only a positive amount is rejected, so zero passes.
                    this.getView().showTipNotification(ResManager.loadKDString("调整类型为“扣罚款”或“返利折扣”时，调整总金额必须为负数。","TotalAdjustFormPlugin_2", "fi-arapcommon", new Object[]{}));
                    return false;
                }else {
                    //调整类型为扣罚款和返利折扣的时候   调整总税额必须要为负数
                    if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) > 0){
                        // Tax is checked only after the amount has passed. Again, only a positive
                        // value is rejected.
                        this.getView().showTipNotification(ResManager.loadKDString("调整类型为“扣罚款”或“返利折扣”时，调整总税额必须为负数。","TotalAdjustFormPlugin_3", "fi-arapcommon", new Object[]{}));
                        return false;
                    }
                }
            }

            //如果调整类型为逾期利息的时候 调整总金额必须为正数， 调整总税额必须为正数
            if ("overdue".equals(adjustType)){
                // For overdue, only negative values are rejected, so zero amount or zero tax
                // passes.
                if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) < 0){
                    this.getView().showTipNotification(ResManager.loadKDString("调整类型为逾期利息，调整总金额必须为正数。","TotalAdjustFormPlugin_4", "fi-arapcommon", new Object[]{}));
                    return false;
                }else {
                    if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) < 0){
                        this.getView().showTipNotification(ResManager.loadKDString("调整类型为逾期利息，调整总税额必须为正数。","TotalAdjustFormPlugin_5", "fi-arapcommon", new Object[]{}));
                        return false;
                    }
                }
            }
        }
        // Adjustment types other than buckle, rebate and overdue are only subject to the all-zero
        // check.
        return true;
    }

    //标准字段
    private Set StandPros(){

        // A new set is built on every call, and btnOk calls this once for each property.
        Set<String> standProSet = new HashSet<>(10);
        standProSet.add("adjusttype");
        standProSet.add("adjusttotalamt");
        standProSet.add("adjusttotaltaxamt");
        standProSet.add("adjustallamt");
        standProSet.add("currency");

        return standProSet;
    }
}
