/*
 * Scheduled job that finds AR financial bills that came from coordinated adjustment, have bill
 * status C and have a business date no earlier than a look-back limit. It runs the
 * coordinateapadjust operation on all of them in one call. The look-back defaults to 30 days and
 * can be set by the days job parameter. Operation errors are only logged, so the job ends normally
 * either way.
 */
package kd.fi.arapcommon.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 定时执行协同调整
 */
public class CoordinateApAdjustTask extends AbstractTask {

  private static final Log log = LogFactory.getLog(CoordinateApAdjustTask.class);

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map)
      throws KDException {
    log.info("CoordinateApAdjustTask is execute。");
    log.info("CoordinateApAdjustTask execute map is : " + map);
    Object days = map.get("days");
    Date farthestBizDate;
    // days must be empty or a value whose string form parses as an int: days=7 gives
    // DateUtils.getLastDay(now, 7) as the lower bound, and a non-numeric value throws
    // NumberFormatException.
    if (ObjectUtils.isEmpty(days)) {
      farthestBizDate = DateUtils.getLastDay(new java.util.Date(), 30);
    } else {
      farthestBizDate = DateUtils.getLastDay(new java.util.Date(),
          Integer.parseInt(String.valueOf(days)));
    }
    //查询应收协同调整单，  检索条件：  业务日期不早于参数下限，已审核，数据来源为协同调整
    QFilter filter = new QFilter("bizdate", ">=", farthestBizDate);
    filter.and("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue());
    filter.and("billstatus", "=", "C");
    DataSet finArDataSet = QueryServiceHelper.queryDataSet("query_finar_id",
        "ar_finarbill", "id", new QFilter[]{filter}, "");
    List<Long> arAdjustBillIds = new ArrayList<>(32);
    for (Row row : finArDataSet) {
      arAdjustBillIds.add(row.getLong("id"));
    }
    // No operation runs when no bill matches the filter.
    if (!arAdjustBillIds.isEmpty()) {
      OperateOption operateOption = OperateOption.create();
      operateOption.setVariableValue("ishasright", "true");
      operateOption.setVariableValue("WF", "false");
      //不忽略互斥修改校验
      operateOption.setVariableValue("mutex_ignoremodify", "false");
      OperationResult operationResult = OperationServiceHelper.executeOperate(
          "coordinateapadjust",
          "ar_finarbill", arAdjustBillIds.toArray(new Long[0]), operateOption);
      // Errors and validation messages are written to the log only; nothing is thrown.
      log.info("CoordinateApAdjustTask  operationResult is : "
          + operationResult.getAllErrorOrValidateInfo());
    }
    log.info("CoordinateApAdjustTask is end");
  }
}
