/*
 * Exposes a POST endpoint that reverses period closing on the init records of several
 * organizations in one batch. It rejects an empty org list, then loads the init records matching
 * the orgs and period type. It then resolves the target non-adjustment period by number and period
 * type and builds one data package per record holding the org and that period id. Finally it runs
 * the "anticloseperiod" operation on them together, returning the operation result or a joined
 * error text.
 */
package kd.fi.arapcommon.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

@ApiController(value = "AntiClosePeriodApi", desc = "")
public class AntiClosePeriodApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(AntiClosePeriodApi.class);

    /**
     * entityNumber names the init entity (for example ap_init). The period and period type are
     * matched by number, not id.
     */
    @ApiPostMapping("/executeAntiClosePeriodByNumber")
    public CustomApiResult<@ApiResponseBody OperationResult> executeAntiClosePeriod(@ApiParam(value = "entityNumber", required = true, example = "ap_init") String entityNumber,
                                                                                    @ApiParam(value = "orgNumbers", required = true) List<String> orgNumbers,
                                                                                    @ApiParam(value = "periodtypeNumber", required = true) String periodtypeNumber,
                                                                                    @ApiParam(value = "periodNumber", required = true) String periodNumber) {
        // Checked before any query, so an empty list never reaches the database.
        if (orgNumbers.isEmpty()) {
            return CustomApiResult.fail("fail", ResManager.loadKDString("orgNumbers: 不能为空", "Api_orgNumbers", "fi-arapcommon", new Object[0]));
        }

        // 初始化数据
        DynamicObject[] inits = BusinessDataServiceHelper.load(entityNumber, "id,org", new QFilter[]{
                new QFilter("org.number", "in", orgNumbers),
                new QFilter("periodtype.number", "=", periodtypeNumber)});
        // Fails only when no org matches at all. Org numbers that match nothing are dropped
        // without notice as long as one matches.
        if (inits.length < 1) {
            return CustomApiResult.fail("fail", ResManager.loadKDString("组织和期间类型匹配的初始化记录不存在。", "AntiClosePeriodApi_0", "fi-arapcommon", new Object[0]));
        }

        // 查询期间
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,number", new QFilter[]{
                new QFilter("number", "=", periodNumber),
                new QFilter("periodtype.number", "=", periodtypeNumber),
                new QFilter("isadjustperiod", "=", "0")});
        // The filter on isadjustperiod "0" leaves adjustment periods out, so a number that only
        // exists as an adjustment period ends up here.
        if (period == null) {
            return CustomApiResult.fail("fail", ResManager.loadKDString("期间与期间类型不匹配。", "InitService_6", "fi-arapcommon", new Object[0]));
        }
        // Only the period id is carried forward into each package.
        Long periodId = period.getLong("id");

        logger.info("---AntiClosePeriodApi param---- entityNumber = " + entityNumber
                + ", orgNumbers = " + orgNumbers
                + ", periodtypeNumber = " + periodtypeNumber
                + ", periodNumber = " + periodNumber);

        // 要反结账的数据包
        List<DynamicObject> opDatas = new ArrayList<>(inits.length);
        // The operation receives fresh objects rather than the loaded ones. Each holds just the
        // org reference from its record and the target period id in curperiod, so three matched
        // orgs give three packages.
        for (DynamicObject init : inits) {
            DynamicObject opData = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            opData.set("org", init.getDynamicObject("org"));
            opData.set("curperiod", periodId);
            opDatas.add(opData);
        }

        // 基本参数
        OperateOption option = OperateOption.create();
        // Option variables are string-valued and apply to every package in the single batch call
        // below.
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        option.setVariableValue("fi.gl.closing.uninitialize_current_account_warn", "ignore");

        // One call covers all orgs, so the result reports the batch as a whole.
        OperationResult opResult = OperationServiceHelper.executeOperate("anticloseperiod", entityNumber, opDatas.toArray(new DynamicObject[0]), option);
        if (opResult.isSuccess()) {
            return CustomApiResult.success(opResult);
        } else {
            // The error text is the top-level message followed by each error or validation message
            // on its own line, e.g. "msg\nfirst\nsecond".
            StringBuilder error = new StringBuilder();
            error.append(opResult.getMessage());
            List<IOperateInfo> list = opResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : list) {
                error.append('\n').append(iOperateInfo.getMessage());
            }
            return CustomApiResult.fail("fail", error.toString());
        }
    }

}
