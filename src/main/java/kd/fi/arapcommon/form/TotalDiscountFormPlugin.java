/*
 * Lets the user enter a total discount amount and returns it to the parent form. On creation it
 * copies the price-tax total and currency from the caller, and fills a note that names either the
 * receivable or the payable amount. On btnok, isCheckAmtRules validates the discount against the
 * price-tax total. Only if that passes is discountamount returned to the parent and the view
 * closed.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 总折扣插件
 *
 */
public class TotalDiscountFormPlugin extends AbstractFormPlugin {
    /**
     * 按钮确定的标识符
     */
    private static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e) {
      super.beforeBindData(e);

      FormShowParameter formShowParameter = this.getView().getFormShowParameter();
      Object currencyId = formShowParameter.getCustomParam("currency");
      this.getModel().setValue("pricetaxtotal",formShowParameter.getCustomParam("priceTaxTotal"));
      this.getModel().setValue("currency",currencyId);

      Object entityName = formShowParameter.getCustomParam("entityname");
      String fieldName;
      // Only ar_finarbill and ar_busbill get the receivable wording. Any other entity name,
      // including an absent one, gets the payable wording.
      if (!"ar_finarbill".equals(entityName) && !"ar_busbill".equals(entityName)){
          fieldName= ResManager.loadKDString("应付金额","TotalDiscountFormPlugin_6", "fi-arapcommon", new Object[]{});
      }else {
          fieldName= ResManager.loadKDString("应收金额","TotalDiscountFormPlugin_5", "fi-arapcommon", new Object[]{});
      }
      // The %1$s placeholder in the localized note is replaced with the field name chosen above.
      this.getModel().setValue("textareafield",String.format(ResManager.loadKDString("注意：“确定”后将清除明细行已有“折扣方式”、“单位折扣(率)”、“折扣额”，并按%1$s的比例对总折扣额进行分摊。","TotalDiscountFormPlugin_7", "fi-arapcommon", new Object[]{}),fieldName));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        if (BTNOK.equals(operateKey)) {
            // When validation fails, nothing is returned and the popup stays open.
            if (isCheckAmtRules()) {
                //回传父页面的数据
                Map<String, Object> resultMap = new HashMap<>();

                //总折扣额
                resultMap.put("discountamount", this.getModel().getValue("discountamount"));
                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            }
        }
    }

    //检查规则
    public boolean isCheckAmtRules(){
        BigDecimal discountAmt = (BigDecimal) this.getModel().getValue("discountamount");
        // An empty discount and a zero discount are both treated as missing.
        if (EmptyUtils.isEmpty(discountAmt) || discountAmt.compareTo(BigDecimal.ZERO) == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请录入“总折扣额”。","TotalDiscountFormPlugin_0", "fi-arapcommon", new Object[]{}));
            return false;
        }

        BigDecimal priceTaxTotal = (BigDecimal) this.getModel().getValue("pricetaxtotal");
        // The discount must have the same sign as the total and must not exceed it in size. With a
        // total of 100, 30 passes while 120 or -30 fail. With a total of -100, -30 passes and -120
        // fails. A zero total never matches a nonzero discount's sign, so it always fails.
        if (priceTaxTotal.signum() != discountAmt.signum() || discountAmt.abs().compareTo(priceTaxTotal.abs()) > 0){
            String appId = this.getView().getFormShowParameter().getAppId();
            String appName = "";
            // App id "ar" selects the receivable wording; any other app id selects payable.
            if ("ar".equals(appId)) {
                appName = ResManager.loadKDString("应收","TotalDiscountFormPlugin_1", "fi-arapcommon", new Object[]{});
            }else {
                appName = ResManager.loadKDString("应付","TotalDiscountFormPlugin_2", "fi-arapcommon", new Object[]{});
            }
            // The message follows the total's sign. A non-negative total says "less than or
            // equal"; a negative total says "greater than or equal", since the discount is then
            // negative too.
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("总折扣额需满足与整单%1$s金额的方向一致并小于等于整单%1$s金额。","TotalDiscountFormPlugin_3", "fi-arapcommon", new Object[]{}),appName));
            }else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("总折扣额需满足与整单%1$s金额的方向一致并大于等于整单%1$s金额。","TotalDiscountFormPlugin_4", "fi-arapcommon", new Object[]{}),appName));
            }
            return false;
        }
        return true;
    }
}
