/*
 * Supplies the receivable-side settings for an excess push-down check of ar_invoice entries
 * against their ar_busbill sources by filling the hooks of FinArExcessBusValidator.
 * initValidataLevel turns the quantity, price and amount flags on from three execution-control
 * records, and getToleranceResult sends the matching field pair to ToleranceMatchService.
 * getMessage and writeAmtMessage build the localized texts for failing results. Queried invoices
 * are limited to four invoice status codes, and pay-property handling is switched off.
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
 * 应收超额推单校验
 */
public class ArInvoiceExcessBusValidator extends FinArExcessBusValidator {

    /**
     * Unlike the payable version, each check passes the same field name on both sides
     * (e_unitprice, e_amount or e_quantity). Any other validateType, null included, is treated as
     * quantity.
     */
    @Override
    protected Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams, String validateType) {
        ToleranceMatchService service = new ToleranceMatchService();
        if("price".equals(validateType)) {
            return service.getAllResult("ar_invoice", "ar_busbill", "e_unitprice", "e_unitprice", toleranceParams);
        } else if("amount".equals(validateType)) {
            return service.getAllResult("ar_invoice", "ar_busbill", "e_amount", "e_amount", toleranceParams);
        }
        return service.getAllResult("ar_invoice", "ar_busbill", "e_quantity", "e_quantity", toleranceParams);
    }

    /**
     * Placeholders take bill number, entry seq and source bill number in that order, and an
     * unrecognized type gets the quantity text.
     */
    @Override
    protected String getMessage(BusValidatorResult result, String validateType) {
        if("price".equals(validateType)) {
            return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推开票单。明细第%2$s行，按暂估应收单%3$s查询的开票单单价与暂估应收单单价的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "ArInvoiceExcessBusValidator_0", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else if("amount".equals(validateType)) {
            return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推开票单。明细第%2$s行，按暂估应收单%3$s查询的开票单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "ArInvoiceExcessBusValidator_1", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        }
        return String.format(ResManager.loadKDString("单据编号%1$s：监测到超额下推开票单。明细第%2$s行，按暂估应收单%3$s查询的开票单、手工冲回的暂估应收冲回单数量累计值与暂估应收单数量的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                "ArInvoiceExcessBusValidator_2", "fi-arapcommon", new Object[0]), result.getBillNo(), result.getSeq(), result.getSrcBusNo());
    }

    @Override
    protected void initValidataLevel() {
        // The number-to-flag mapping differs from the payable validator: SZJK-PRE-0112 drives
        // quantity, SZJK-PRE-0114 price and SZJK-PRE-0113 amount.
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable", new QFilter[]{
                new QFilter("number", "in", new String[]{"SZJK-PRE-0112", "SZJK-PRE-0113", "SZJK-PRE-0114"})});

        // Flags are only raised here, never cleared, so a disabled or missing control keeps its
        // flag's previous value.
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if("SZJK-PRE-0112".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            } else if("SZJK-PRE-0114".equals(number)) {
                if(ctrl.getBoolean("enable")) {
                    isValidataPrice = true;
                }
            } else if("SZJK-PRE-0113".equals(number)){
                if(ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
            }
        }
    }

    /**
     * Appends rather than overwrites, so several failures on one result are all kept. An existing
     * message "X" becomes "X", a newline, then this text. This text points to a system parameter
     * rather than the tolerance scheme named by getMessage.
     */
    @Override
    protected void writeAmtMessage(BusValidatorResult result) {
        String message = String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按暂估应收单%3$s查询的开票单、手工冲回的暂估应收冲回单金额累计值与暂估应收单金额的差异超过容差范围，"
                + "请检查单据或前往基础服务云>公共设置>参数配置>系统参数>应收-启用暂估开票超额控制修改或配置容差范围。", "ArInvoiceExcessBusValidator_3", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        if(result.getMessage() == null) {
            result.setMessage(message);
        } else {
            result.setMessage(result.getMessage() + '\n' + message);
        }
    }

    @Override
    protected String getTargetEntity() {
        return "ar_invoice";
    }

    /**
     * Only invoices whose invoicestatus is "0", "1", "4" or "8" are queried, so rows in any other
     * status never reach the check.
     */
    @Override
    protected QFilter getFilter() {
        return new QFilter("invoicestatus", "in", new String[]{"0", "1", "4", "8"});
    }

    /**
     * The aliases match the payable selector, but the source fields differ: quantity comes from
     * e_quantity, price from e_unitprice and taxamt from e_recamount.
     */
    @Override
    protected String getSelector() {
        return "id,billno,org,sourcebilltype,entry.e_quantity qty,entry.e_unitprice price,entry.id entryid,entry.seq seq,entry.e_recamount taxamt,entry.e_amount amount,entry.e_sourcebillid srcbillid,entry.e_sourcebillentryid srcentryid";
    }

    /**
     * Returns false, and the validataPayproperty override below does nothing.
     */
    @Override
    protected boolean needSetPayproperty() {
        return false;
    }

    @Override
    protected void validataPayproperty(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, BusValidatorParam> busValidatorParams) {
    }

}
