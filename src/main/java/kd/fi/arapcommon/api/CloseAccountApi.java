/*
 * Exposes a POST endpoint that runs a close-account or reverse-close operation on the month-end
 * close records of several organizations. The public method delegates to executeOperate and
 * returns success, or the operation's messages joined by newlines. It also turns any thrown
 * exception, including a malformed date, into an error code and message. executeOperate validates
 * the org list, parses the date, and picks the option key by operation. It then collects the
 * matching record primary keys and runs the operation on them.
 */
package kd.fi.arapcommon.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

@ApiController(value = "CloseAccountApi", desc = "")
public class CloseAccountApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(CloseAccountApi.class);

    /**
     * operationKey selects the direction: "closeaccount" closes, and any other value is treated as
     * the reverse operation.
     */
    @ApiPostMapping("/executeCloseAccount")
    public CustomApiResult<@ApiResponseBody OperationResult> executeCloseAccount(@ApiParam(value = "entityNumber", required = true, example = "ap_closeaccount") String entityNumber,
                                                                                 @ApiParam(value = "operationKey", required = true, example = "closeaccount") String operationKey,
                                                                                 @ApiParam(value = "orgNumbers", required = true) List<String> orgNumbers,
                                                                                 @ApiParam(value = "closeDate", required = true, example = "yyyy-MM-dd HH:mm:ss") String closeDate) {
        // The try covers the ParseException declared by executeOperate and any failure raised
        // while querying or operating.
        try {
            OperationResult opResult = executeOperate(entityNumber, operationKey, orgNumbers, closeDate);
            // Failures built inside executeOperate, such as an empty org list or no matching
            // records, also arrive here with isSuccess false.
            if (opResult.isSuccess()) {
                return CustomApiResult.success(opResult);
            } else {
                StringBuilder error = new StringBuilder();
                error.append(opResult.getMessage());
                List<IOperateInfo> list = opResult.getAllErrorOrValidateInfo();
                for (IOperateInfo iOperateInfo : list) {
                    error.append('\n').append(iOperateInfo.getMessage());
                }
                return CustomApiResult.fail("fail", error.toString());
            }
        } catch (Exception e) {
            // ApiResult.ex maps the exception to the error code and message returned to the
            // caller.
            ApiResult apiResult = ApiResult.ex(e);
            return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
        }
    }

    /**
     * Returns a locally built failed result when no call is possible; otherwise it returns the
     * result of the operation itself.
     */
    private OperationResult executeOperate(String entityNumber, String operationKey, List<String> orgNumbers, String closeDateStr) throws ParseException {
        OperationResult opResult = new OperationResult();
        if (orgNumbers.isEmpty()) {
            opResult.setSuccess(false);
            opResult.setMessage(ResManager.loadKDString("orgNumbers: 不能为空", "Api_orgNumbers", "fi-arapcommon", new Object[0]));
        } else {
            // Input must follow yyyy-MM-dd HH:mm:ss or a ParseException is thrown. The parsed Date
            // is only logged; the option below receives the original string.
            Date closeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(closeDateStr);
            logger.info("---CloseAccountApi param---- entityNumber = " + entityNumber
                    + ", operationKey = " + operationKey
                    + ", orgNumbers = " + orgNumbers
                    + ", closedateStr = " + closeDate);

            // 基本参数
            OperateOption option = OperateOption.create();
            option.setVariableValue("WF", "false");
            option.setVariableValue("mutex_writeback", "false");
            // Only an exact match on "closeaccount" sets closedate. Every other key sets
            // anticlosedate with the same string.
            if ("closeaccount".equals(operationKey)) {
                option.setVariableValue("closedate", closeDateStr);
            } else {
                // 反结账
                option.setVariableValue("anticlosedate", closeDateStr);
            }

            // 查询月末关账id集合
            List<Object> closeaccountPKs = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                    new QFilter[]{new QFilter("org.number", "in", orgNumbers)},
                    "id",
                    -1);
            // No matching record means the operation is never called.
            if (closeaccountPKs.isEmpty()) {
                opResult.setSuccess(false);
                opResult.setMessage(ResManager.loadKDString("组织对应的月末关账记录不存在。", "CloseAccountApi_0", "fi-arapcommon", new Object[0]));
            } else {
                // The operation is driven by primary keys rather than loaded objects, and its
                // result replaces the local one.
                opResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, closeaccountPKs.toArray(), option);
            }

        }
        return opResult;
    }
}
