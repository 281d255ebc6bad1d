/*
 * Base for push services that turn source bills into liquidation bills through the push flow of
 * AbstractPushBillService. It refuses entry-level pushes, converts each generated entry's
 * liquidation amount into base currency and totals it per bill, writes that total to the bill
 * head, and submits all generated bills in one operation, raising an error if the result reports
 * failure. The target entity, entry entity and service name come from getTargetEntity,
 * getTargetEntryEntity and getServiceName.
 */
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.model.LiquidationBillModel;

/**
 * desc: 未清项清理单下推抽象类
 */
@KSObject
public abstract class AbstractPushLiquidationService extends AbstractPushBillService {

    /**
     * 未清项清理单业务模型
     */
    protected LiquidationBillModel LiquidationBillModel = new LiquidationBillModel();

    /**
     * desc: 指定分录下推，暂不支持
     */
    @Override
    @KSMethod
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // Always throws, so callers must push whole bills; the message is loaded through
        // ResManager under key AbstractPushLiquidationService_0 in fi-arapcommon.
        throw new KDBizException(ResManager.loadKDString("\u672a\u6e05\u9879\u6e05\u7406\u5355\u6682\u4e0d\u652f\u6301\u6307\u5b9a\u5206\u5f55\u4e0b\u63a8\u3002",
                "AbstractPushLiquidationService_0", "fi-arapcommon", new Object[0]));
    }

    /**
     * desc: 重新计算表体字段
     *
     * @param targetBills
     * @param paramList
     * @return
     */
    @Override
    protected List<BillHeadAmtParam> reCalculateEntryField(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // Returns one BillHeadAmtParam per target bill, in the same order as targetBills, each
        // keyed by that bill's id.
        List<BillHeadAmtParam> billHeadAmtParamList = new ArrayList<>(targetBills.size());

        for (DynamicObject targetBill : targetBills) {
            BillHeadAmtParam billHeadAmtParam = new BillHeadAmtParam(targetBill.getLong("id"));

            // 依赖字段信息
            String quotation = targetBill.getString(LiquidationBillModel.HEAD_QUOTATION);
            // Precision is read through the dotted path to the base currency's amtprecision, so
            // local amounts are rounded to that currency's scale.
            int baseCurrencyPrecision = targetBill.getInt(LiquidationBillModel.HEAD_BASECURRENCY + ".amtprecision");
            BigDecimal exchangerate = targetBill.getBigDecimal(LiquidationBillModel.HEAD_EXCHANGERATE);

            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            // paramList is not consulted; each entry's local amount is written back onto the entry
            // and added to the bill's running local total.
            for (DynamicObject targetBillEntry : targetBillEntries) {
                // 清理金额折算本位币金额
                BigDecimal liquidationamt = targetBillEntry.getBigDecimal(LiquidationBillModel.E_LIQUIDATIONAMT);

                BigDecimal liquidationlocalamt = getLocalAmt(liquidationamt, quotation, exchangerate, baseCurrencyPrecision);
                targetBillEntry.set(LiquidationBillModel.E_LIQUIDATIONLOCALAMT, liquidationlocalamt);
                // The total accumulates across all entries of this bill only, since a fresh
                // BillHeadAmtParam is created for each bill.
                billHeadAmtParam.setPriceTaxTotalLocal(billHeadAmtParam.getPriceTaxTotalLocal().add(liquidationlocalamt));
            }

            billHeadAmtParamList.add(billHeadAmtParam);
        }

        return billHeadAmtParamList;
    }

    /**
     * desc: 可修改字段
     */
    @Override
    protected List<String> canModifyFields() {
        List<String> canModifyFields = new ArrayList<>();
        canModifyFields.add(LiquidationBillModel.HEAD_BIZDATE);
        canModifyFields.add(LiquidationBillModel.HEAD_EXCHANGERATE);
        canModifyFields.add(LiquidationBillModel.HEAD_REMARK);

        // Extension fields come from a map keyed by service name, letting registered extensions
        // make more fields editable on the generated bill.
        Map<String, List<String>> sdkExtendFieldMap = BizExtendHelper.invoicePushAssignFieldCallback();

        // getOrDefault yields an empty list when nothing is registered for this service name, so
        // only the three head fields remain modifiable.
        List<String> extendFieldList = sdkExtendFieldMap.getOrDefault(getServiceName(), new ArrayList<>(2));
        canModifyFields.addAll(extendFieldList);
        return canModifyFields;
    }

    /**
     * desc: 重置单据表头的汇总金额
     *
     * @param targetBill
     * @param billHeadAmtParam
     */
    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        // Copies the entry total built in reCalculateEntryField into the head's liquidation local
        // amount field.
        targetBill.set(LiquidationBillModel.HEAD_LIQUIDATIONLOCALAMT, billHeadAmtParam.getPriceTaxTotalLocal());
    }

    /**
     * desc: 保存生成的单据
     *
     * @param sourEntity
     * @param sourEntryEntity
     * @param paramList
     * @param ruleId
     * @param targetBills
     * @return
     */
    @Override
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // Runs the submit operation, not save, on all target bills in a single call with default
        // options.
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "submit",
                getTargetEntity(),
                targetBills.toArray(new DynamicObject[0]),
                OperateOption.create());

        // 错误处理
        OperationHelper.assertResult(saveResult);

        // Reached only when assertResult has not thrown; returns the primary keys of the bills the
        // operation reports as successful.
        return saveResult.getSuccessPkIds();
    }

    /**
     * 按报价方式折算本位币金额
     */
    protected BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides by the rate, and any other value, including null, multiplies: with
        // amount 100, rate 8 and precision 2, "1" gives 12.50 and otherwise 800.00. A zero rate
        // makes divide throw ArithmeticException.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }
}
