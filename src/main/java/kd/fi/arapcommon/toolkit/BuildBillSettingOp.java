/*
 * Operation plugin that creates basic data from a setting entity: organizations, suppliers and
 * customers, each from a name and a count read off the first data entity. Each BasedataService
 * call returns a result map whose totals feed two counters and whose message becomes an info
 * entry. A summary message then reports created, succeeded and failed counts, and the operation is
 * marked failed when any record did not succeed.
 */
package kd.fi.arapcommon.toolkit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;

public class BuildBillSettingOp extends AbstractOperationServicePlugIn {

    /**
     * Both counters belong to the plugin instance and accumulate across the three creation calls
     * in one beginOperationTransaction.
     */
    private int totalCount = 0;
    private int successCount = 0;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Success ids are cleared and the default message is suppressed, so the result carries
        // only the summary and the info entries built below.
        operationResult.getSuccessPkIds().clear();
        operationResult.setShowMessage(false);

        // Only the first selected entity is read; any others are ignored.
        DynamicObject setting = e.getDataEntities()[0];
        BasedataService service = new BasedataService();
        Map<String, Object> orgResult = service.addOrg(setting.getString("orgname"), setting.getInt("orgcnt"));
        this.buildResultInfo(orgResult); //记录新增结果

        Map<String, Object> supplierResult = service.addSupplier(setting.getString("suppliername"), setting.getInt("suppliercnt")); //新增供应商
        this.buildResultInfo(supplierResult);

        Map<String, Object> customerResult = service.addCustomer(setting.getString("customername"), setting.getInt("customercnt")); //新增客户
        this.buildResultInfo(customerResult);
        //返回结果
        operationResult.setMessage(String.format(ResManager.loadKDString("创建基础资料共%1$s张，成功%2$s张，失败%3$s张。", "BuildBillSettingOp_0",
                "fi-arapcommon", new Object[0]), totalCount, successCount, totalCount - successCount));
        // Example: 10 requested and 8 succeeded gives the counts 10, 8 and 2, and success is set
        // to false.
        if (totalCount != successCount) {
            operationResult.setSuccess(false);
        }
    }

    /**
     * A null map is skipped; otherwise subtotal (an Integer) and successPks (a list of ids) must
     * be present, since they are unboxed and sized without checks.
     */
    private void buildResultInfo(Map<String, Object> resultMap) {
        if (resultMap != null) {
            int subtotal = (int) resultMap.get("subtotal");
            List<Long> successPks = (List<Long>) resultMap.get("successPks");
            String message = (String) resultMap.get("message");
            this.totalCount += subtotal;
            this.successCount += successPks.size();
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(message);
            errorInfo.setLevel(ErrorLevel.Info);
            operationResult.addErrorInfo(errorInfo);
        }
    }

}
