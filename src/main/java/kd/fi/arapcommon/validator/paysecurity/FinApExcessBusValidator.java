/*
 * Checks finance payable bills against their upstream payable estimate bills for excess quantity,
 * price or amount, and for a consistent payment property and direction, by supplying settings
 * specific to this bill to the parent validator. initValidataLevel enables each excess check from
 * its execution control, and getToleranceResult maps each check to the pair of fields compared.
 * The message methods word each kind of failure. The payment-property check runs only while its
 * own execution control is enabled.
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

import org.apache.commons.lang.StringUtils;

/**
 * 暂估应付单超额确认财务应付单
 *
 */
public class FinApExcessBusValidator extends AbstractBusBillPaySecurityValidator {

    @Override
    protected boolean needSetPayproperty() {
        // Asks the parent to handle payment-property data, which getSelector loads through the
        // isbasedonamt column.
        return true;
    }

    @Override
    protected void validataPayproperty(List<BusValidatorResult> results,
        Map<Long, Long> currentEntryIdToBusEntryIds,
        Map<Long, BusValidatorParam> busValidatorParams) {
        // Queries only enabled records of this control, so a null result means it is absent or
        // disabled and the parent's payment-property check is skipped entirely.
        DynamicObject execcontrol = QueryServiceHelper.queryOne("arap_execcontrol", "number,enable",
            new QFilter[] {new QFilter("number", "in", new String[] {"SZJK-PRE-0132"}),
                new QFilter("enable", "=", Boolean.TRUE)});
        if (execcontrol != null) {
            super.validataPayproperty(results, currentEntryIdToBusEntryIds, busValidatorParams);
        }
    }

    /**
     * Any validate type other than "price" or "amount" yields the quantity text; the arguments are
     * bill number, row sequence and upstream estimate bill number.
     */
    @Override
    protected String getMessage(BusValidatorResult result, String validateType) {
        // 根据不同的校验类型，取校验结果的单据编号、序号、源头单据编号信息
        if ("price".equals(validateType)) {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额确认财务应付单。明细第%2$s行，按暂估应付单%3$s查询的财务应付单单价与暂估应付单单价的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "FinApExcessBusValidator_0", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else if ("amount".equals(validateType)) {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额确认财务应付单。明细第%2$s行，按暂估应付单%3$s查询的财务应付单、手工冲回的暂估应付冲回单的金额累计值与暂估应付单金额的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "FinApExcessBusValidator_1", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        } else {
            return String.format(
                ResManager.loadKDString("单据编号%1$s：监测到超额确认财务应付单。明细第%2$s行，按暂估应付单%3$s查询的财务应付单、手工冲回的暂估应付冲回单数量累计值与暂估应付单数量的差异超过容差范围，请检查单据或前往基础服务云>基础资料>财务数据>容差方案修改或配置容差范围。",
                    "FinApExcessBusValidator_2", "fi-arapcommon", new Object[0]),
                result.getBillNo(), result.getSeq(), result.getSrcBusNo());
        }
    }

    @Override
    protected void setPayPropertyMessage(BusValidatorResult result) {
        // Replaces any earlier message on the result instead of appending to it, and fills in only
        // the bill number.
        result.setMessage(String.format(ResManager
            .loadKDString("单据编号%1$s:款项性质“是否金额基准”需与上游暂估应付单一致，请修改。", "FinApExcessBusValidator_3",
                "fi-arapcommon", new Object[0]),
            result.getBillNo()));
    }

    @Override
    protected void setDirectionMessage(BusValidatorResult result, List<Integer> seqs) {
        // Chooses amount or quantity wording from whether the payment property is amount-based;
        // sequences are joined with "、", so rows 2 and 5 print as "2、5".
        if (result.isBasedonAmt()) {
            result.setMessage(String.format(
                ResManager.loadKDString("单据编号%1$s:存在与上游暂估应付单金额方向不一致的明细行（第%2$s行），请修改。",
                    "FinApExcessBusValidator_4", "fi-arapcommon", new Object[0]),
                result.getBillNo(), StringUtils.join(seqs, "、")));
        } else {
            result.setMessage(String.format(
                ResManager.loadKDString("单据编号%1$s:存在与上游暂估应付单数量方向不一致的明细行（第%2$s行），请修改。",
                    "FinApExcessBusValidator_5", "fi-arapcommon", new Object[0]),
                result.getBillNo(), StringUtils.join(seqs, "、")));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams,
        String validateType) {
        ToleranceMatchService service = new ToleranceMatchService();
        if ("price".equals(validateType)) {
            // The finance bill field comes first and the estimate bill field second: price against
            // e_unitprice, e_amount against e_amount, otherwise quantity against e_quantity.
            return service.getAllResult("ap_finapbill", "ap_busbill", "price", "e_unitprice",
                toleranceParams);
        } else if ("amount".equals(validateType)) {
            return service.getAllResult("ap_finapbill", "ap_busbill", "e_amount", "e_amount",
                toleranceParams);
        } else {
            return service.getAllResult("ap_finapbill", "ap_busbill", "quantity", "e_quantity",
                toleranceParams);
        }
    }

    @Override
    protected void initValidataLevel() {
        // An enabled control sets its flag true, while a disabled or missing one leaves the flag
        // as it was, since nothing here sets it false.
        DynamicObjectCollection execcontrols =
            QueryServiceHelper.query("arap_execcontrol", "number,enable",
                new QFilter[] {new QFilter("number", "in", new String[] {"SZJK-PRE-0091",
                    "SZJK-PRE-0106", "SZJK-PRE-0107"})});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0091".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataQty = true;
                }
            } else if ("SZJK-PRE-0106".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataPrice = true;
                }
            } else if ("SZJK-PRE-0107".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidataAmt = true;
                }
            }
        }
    }

    @Override
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    @Override
    protected String getSrcEntity() {
        return "ap_busbill";
    }

    @Override
    protected QFilter getFilter() {
        // Leaves out bills flagged istanspay or ispremium and those whose bill type number is
        // ApFin_borr_BT_S, so only the remaining finance payables are checked.
        return new QFilter("istanspay", "=", Boolean.FALSE)
            .and(new QFilter("ispremium", "=", Boolean.FALSE))
            .and("billtypeid.number", "!=", "ApFin_borr_BT_S");

    }

    @Override
    protected String getSelector() {
        // Besides the aliased quantity, price, tax and amount columns, this loads isbasedonamt and
        // each entry's source bill and entry ids under the aliases srcbillid and srcentryid.
        return "id,billno,org,sourcebilltype,payproperty.isbasedonamt isbasedonamt,detailentry.quantity qty,detailentry.price price,detailentry.id entryid,detailentry.seq seq,detailentry.e_pricetaxtotal taxamt,detailentry.e_amount amount,detailentry.e_sourcebillid srcbillid,detailentry.e_sourcebillentryid srcentryid";
    }

    @Override
    protected String getEntryKey() {
        // Must match the detailentry prefix used throughout getSelector.
        return "detailentry";
    }

}
