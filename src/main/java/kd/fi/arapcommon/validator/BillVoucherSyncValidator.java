/*
 * Runs only when the "INV0005" parameter is enabled, and then decides whether a batch of bills may
 * have vouchers generated at once. It first looks up every bill id in t_ap_taskcollaborate and
 * adds an error for each bill already recorded there. If this validator's result holds any error,
 * it stops. Otherwise it writes one row per bill, tagged with the request id and a shared
 * timestamp, and then calls the "generatevoucher" operation on all the ids.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.ScmParamsHelper;
import kd.fi.arapcommon.util.CommonUtils;

/**
 * <p>
 * 应收单，应付单生成凭证的必要校验器
 * <p>
 * 开启业财一体化的企业，满足审核业务单据，立即生成凭证的条件后，可以一步生成凭证
 *
 */
public class BillVoucherSyncValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BillVoucherSyncValidator.class);

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("BillVoucherSyncValidator", "validate")) {
            // An empty or missing batch returns without any query, insert or voucher call.
            if (dataEntities == null || dataEntities.length <= 0)
                return;

            // The entity name is read from the first bill only, so the whole batch is treated as
            // one entity type, both for fentitynum and for the operation target.
            String entityKey = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
            // The ids keep the order of dataEntities; the insert loop later pairs them by index
            // with the generated row ids.
            List<Long> pkIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                    .collect(Collectors.toList());
            // With the parameter off, only a log line is written and no error is added, so nothing
            // here blocks the operation.
            if (!ScmParamsHelper.isEnable("INV0005")) {
                logger.info("启用业财一体化参数未启用, 不调用生成凭证：" + entityKey + "|AUDIT|" + pkIds);
                return;
            }

            String requestId = RequestContext.get().getRequestId();

            // 查询业务协同表，如果协同表有记录，说明还未处理完
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fbillid from t_ap_taskcollaborate where ");
            // One IN query covers every bill in the batch instead of one lookup per bill.
            sqlBuilder.appendIn("fbillid", pkIds.toArray());
            Set<Object> existBills = new HashSet<>(16);
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRouteConst.AP, sqlBuilder)) {
                for (Row row : dataSet) {
                    Object fBillId = row.get("fbillid");
                    existBills.add(fBillId);
                }
            }

            // 验证业务单据是否已经插入业务协同表，若已经存在，则说明业务协同未完成
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject dataEntity = entity.getDataEntity();
                Object pkValue = dataEntity.getPkValue();
                String billNum = dataEntity.getString("billno");
                // A bill that already has a row in the table gets an error naming its bill number.
                if (existBills.contains(pkValue)) {
                    addMessage(entity, String.format(ResManager.loadKDString("%s同步凭证的业务未完成，请稍后重试。",
                            "BillVoucherSyncValidator_1", "fi-arapcommon", new Object[0]), billNum), ErrorLevel.Error);
                }
            }

            /* 有错误信息则不生成凭证 */
            ValidateResult validateResult = this.getValidateResult();
            // Any error at all stops the batch. For example, if one of three bills is already
            // recorded, none of the three gets a row and no voucher call is made.
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            if (!allErrorInfo.isEmpty()) {
                return;
            }

            /* 无错误信息，批量插入业务协同表 */
            String insertSql = "insert into t_ap_taskcollaborate (fid, fbillid, fentitynum, frequestid, fcreatetime) values (?, ?, ?, ?, ?)";
            List<Object[]> insertParams = new ArrayList<>(16);
            Date date = new Date();
            int count = pkIds.size();
            // One generated id per bill, so ids[i] belongs to pkIds.get(i).
            long[] ids = DB.genLongIds("t_ap_taskcollaborate", count);
            for (int i = 0; i < count; i++) {
                Object[] param = {ids[i], pkIds.get(i), entityKey, requestId, date};
                insertParams.add(param);
            }
            // The rows are written before the voucher call and outside its try block, so this
            // method does not remove them if the call fails.
            DB.executeBatch(DBRouteConst.AP, insertSql, insertParams);

            // 调用立即生成凭证的接口
            try {
                OperateOption option = OperateOption.create();
                // Four variables are set to the string "true" on the option passed to the
                // generatevoucher operation.
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("ignoreValidation", "true");
                option.setVariableValue("skipCheckSpecialDataPermission", "true");
                option.setVariableValue("ignorebillstatus", "true");
                OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", entityKey,
                        pkIds.toArray(), option);
                // On an unsuccessful result, the error text is logged before assertResult runs.
                if (!result.isSuccess()) {
                    logger.error("-- 业财一体化 generatevoucher result," + CommonUtils.getOpErrorMsg(result));
                }
                OperationHelper.assertResult(result);
            } catch (Exception e) {
                // Any exception from the call or from assertResult is logged here and replaced by
                // a generic localized KDBizException, so the caller sees only that message.
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("调用生成凭证接口失败。", "BillVoucherSyncValidator_0", "fi-arapcommon", new Object[0]));
            }
        }
    }
}
