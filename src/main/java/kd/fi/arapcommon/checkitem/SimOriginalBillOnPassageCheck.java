/*
 * Period-close check plugin that fails when the org has original bills in sim_original_bill that
 * still have amount left to push. A bill counts when its issuetime falls inside the closing
 * period, its validstate is 2, its billsourcetype is A and its unpushamount is nonzero. On failure
 * the result names the sim_original_bill view and carries a serialized id filter, so the matching
 * bills can be listed. Otherwise the check reports success.
 */
package kd.fi.arapcommon.checkitem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SimOriginalBillOnPassageCheck implements IClosePeriodCheckPlugin {
    //声明静态私有日志
    private static Log logger = LogFactory.getLog(SimOriginalBillOnPassageCheck.class);

    /**
     * 执行方法，必须实现该方法
     *
     * @param checkContext 检查上下文环境参数
     * @return 检查结果
     * @throws Throwable 检查失败时抛出的异常
     */
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {


        logger.info("应收自定义结账检查项：开票申请单在途检查开始");
        //获取组织id
        Long orgId = checkContext.getOrgId();
        //获取期间开始日期
        Date periodStartDate = checkContext.getPeriodStartDate();
        //获取期间结束日期
        Date periodEndDate = checkContext.getPeriodEndDate();
        //过滤参数
        QFilter filter = new QFilter("orgid", "=", orgId);
        // Both bounds are inclusive of the period's start and end dates.
        filter.and(new QFilter("issuetime", ">=", periodStartDate));
        filter.and(new QFilter("issuetime", "<=", periodEndDate));
        //单据状态为已审核
        filter.and(new QFilter("validstate", "=", "2"));
        //为原始单据
        filter.and(new QFilter("billsourcetype", "=", "A"));
        //已开票未推单金额不等于0
        filter.and(new QFilter("unpushamount", "!=", BigDecimal.ZERO));

        //查询开票申请单
        DynamicObjectCollection simBill = QueryServiceHelper.query("sim_original_bill", "id", new QFilter[]{filter});
        //判断开票申请单是否存在
        boolean isExist = simBill != null && !simBill.isEmpty();
        //声明checkResult对象
        CheckResult checkResult = new CheckResult();
        //如果当前检查未通过
        if (isExist) {
            // Collects the id of every matching bill for the detail filter below.
            List<Long> simBillIds = simBill.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            logger.info("应收自定义结账检查项：开票申请单在途检查失败，开票申请单ids:", simBillIds);
            //调用 CheckResult 的 setIsSuccess 方法反馈检查的结果
            checkResult.setIsSuccess(false);
            //设置详情的单据视图
            checkResult.setOnlineViewId("sim_original_bill");
            //构造详情的查询条件
            QFilter idFilter = new QFilter("id", "in", simBillIds);
            //设置详情的查询条件
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
        } else {
            // No matching bill means none is still pending, so the period may close.
            checkResult.setIsSuccess(true);
            logger.info("应收自定义结账检查项：开票申请单在途检查通过");
        }

        // Query exceptions are not caught and propagate through the throws clause.
        return checkResult;
    }
}
