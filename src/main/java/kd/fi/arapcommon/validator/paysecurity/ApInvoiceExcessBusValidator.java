/*
 * Supplies the payable-side settings for an excess push-down check of ap_invoice entries against
 * their ap_busbill sources by filling the hooks of FinApExcessBusValidator. initValidataLevel
 * turns the quantity, price and amount flags on from execution-control records. getToleranceResult
 * picks the field pair handed to ToleranceMatchService for one check type, and getMessage turns a
 * failing BusValidatorResult into localized text. The remaining hooks name the entity, entry key
 * and selected fields, and switch pay-property handling off.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.ToleranceMatchService;

/**
 * 应付超额推单校验
 */
public class ApInvoiceExcessBusValidator extends FinApExcessBusValidator {

    /**
     * Any validateType other than "price" or "amount", null included, falls through to the
     * quantity comparison. The price check passes the unlike pair price and e_unitprice, while
     * amount uses e_amount twice.
     */
    @Override
    protected Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams, String validateType) {
        ToleranceMatchService service = new ToleranceMatchService();
        if("price".equals(validateType)) {
            return service.getAllResult("ap_invoice", "ap_busbill", "price", "e_unitprice", toleranceParams);
        } else if("amount".equals(validateType)) {
            return service.getAllResult("ap_invoice", "ap_busbill", "e_amount", "e_amount", toleranceParams);
        }
        return service.getAllResult("ap_invoice", "ap_busbill", "quantity", "e_quantity", toleranceParams);
    }

    /**
     * Dispatches the same way as getToleranceResult, so any unrecognized type gets the quantity
     * text; the placeholders take bill number, entry seq and source bill number in that order.
     */
    @Override
    protected String getMessage(BusValidatorResult result, String validateType) {
        if("price".equals(validateType)) {
            return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推收票单。明细第%2$s行，按暂估应付单%3$s查询的收票单单价与暂估应付单单价的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                "ApInvoiceExcessBusValidator_0", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else if("amount".equals(validateType)) {
            return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推收票单。明细第%2$s行，按暂估应付单%3$s查询的收票单、手工冲回的暂估应付冲回单金额累计值与暂估应付单金额的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                "ApInvoiceExcessBusValidator_1", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        }
        return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推收票单。明细第%2$s行，按暂估应付单%3$s查询的收票单、手工冲回的暂估应付冲回单数量累计值与暂估应付单数量的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                "ApInvoiceExcessBusValidator_2", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
    }

    @Override
    protected void initValidataLevel() {
        // Fetches only the three listed control numbers, and each number maps to exactly one flag
        // below.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{
                new QFilter("number", "in", new String[]{"SZJK-PRE-0092", "SZJK-PRE-0108", "SZJK-PRE-0109"})});

        // Flags are only ever set to true here, so a disabled or absent control leaves its flag at
        // whatever value it already had.
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if("SZJK-PRE-0109".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            } else if("SZJK-PRE-0108".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataPrice = true;
                }
            } else if("SZJK-PRE-0092".equals(number)){
                if(ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
            }
        }
    }

    @Override
    protected String getTargetEntity() {
        return "ap_invoice";
    }

    /**
     * Returns no extra condition, so unlike the receivable validator no invoice status restriction
     * is added here.
     */
    @Override
    protected QFilter getFilter() {
        return null;
    }

    @Override
    protected String getEntryKey() {
        return "entry";
    }

    /**
     * Columns are aliased to qty, price, taxamt, amount, srcbillid and srcentryid, the same names
     * the receivable selector uses, so both validators yield rows of one shape.
     */
    @Override
    protected String getSelector() {
        return "id,billno,org,sourcebilltype,entry.quantity qty,entry.price price,entry.id entryid,entry.seq seq,entry.e_pricetaxtotal taxamt,entry.e_amount amount,entry.e_sourcebillid srcbillid,entry.e_sourcebillentryid srcentryid";
    }

    /**
     * Returns false, and the validataPayproperty override below does nothing.
     */
    @Override
    protected boolean needSetPayproperty() {
        return false;
    }

    @Override
    protected void validataPayproperty(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, AbstractBusBillPaySecurityValidator.BusValidatorParam> busValidatorParams) {
    }

}
