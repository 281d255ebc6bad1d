/*
 * Save plug-in that handles business bills flagged isselfwoff, with the path chosen by the config
 * selfWoffAuditType. With "fastAudit", the flagged bills are set to status C with auditor and date
 * inside the transaction. They then get book dates per entity type and have journals pushed and
 * saved. Otherwise, once the transaction is over, the flagged bills are run through
 * "nocontrolsubmit" and then "audit". The fastAudit field carries this choice from the begin hook
 * to the after hook. The end hook separately rejects any adjust bill saved without a bill number.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.util.StdConfig;

public class BusBillSave4WoffOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FinWoffService.class);

    /** 是否快速审核 */
    private boolean fastAudit;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        List<DynamicObject> selfWoffBills = new ArrayList<>(e.getDataEntities().length);

        // The current user is loaded once, before the loop, and shared by every fast-audited bill.
        DynamicObject curUser = getCurrentUser();
        // equals is called on the literal, so a missing config value gives false and the
        // submit-and-audit path.
        fastAudit = "fastAudit".equals(StdConfig.get("selfWoffAuditType"));
        for (final DynamicObject bill : e.getDataEntities()) {
            if (bill.getBoolean("isselfwoff")) {
                if (fastAudit){
                    // 快速审核时，设置状态为审核、审核人、审核日期
                    bill.set("billstatus", "C");
                    bill.set("auditor", curUser);
                    bill.set("auditdate", new Date());
                }
                selfWoffBills.add(bill);
            }
        }
        if (fastAudit){
            // Grouping by entity name gives each setBookDate call bills of a single type.
            Map<String, List<DynamicObject>> groupbyWoffBills = selfWoffBills.stream().collect(
                    Collectors.groupingBy(woffBill -> woffBill.getDataEntityType().getName()));
            for (Map.Entry<String, List<DynamicObject>> entry : groupbyWoffBills.entrySet()) {
                List<DynamicObject> woffBills = entry.getValue();
                String billType = woffBills.get(0).getDataEntityType().getName();
                // Types starting with "ap" pass false, and every other type passes true.
                if (billType.startsWith("ap")) {
                    BookDateHelper.setBookDate(woffBills.toArray(new DynamicObject[0]), false);
                } else {
                    BookDateHelper.setBookDate(woffBills.toArray(new DynamicObject[0]), true);
                }
            }
            JournalService js = new JournalService();
            // Journals for all flagged bills, across every type, are pushed and saved in one call
            // inside the transaction.
            js.pushAndSaveJournals(selfWoffBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 校验暂估单的单据编号
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            //暂估单的单据编号为空时，说明未手工录入且未找到编码规则
            if (ObjectUtils.isEmpty(bill.getString("billno")) && bill.getBoolean("isadjust")) {
                throw new KDBizException(ResManager
                        .loadKDString("暂估单未按要求填写“单据编号”且未找到满足条件的编码规则，请检查。", "BusBillSave4WoffOp_0", "fi-arapcommon", new Object[0]));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The fast path already set the audit fields in the transaction, so submit and audit are
        // skipped.
        if (fastAudit){
            return;
        }

        List<Object> selfWoffBills = new ArrayList<>(e.getDataEntities().length);
        for (final DynamicObject bill : e.getDataEntities()) {
            if (bill.getBoolean("isselfwoff")) {
                // Only primary keys are collected, because executeOperate is called with ids here.
                selfWoffBills.add(bill.getPkValue());
            }
        }
        if (!selfWoffBills.isEmpty()) {
            logger.info("selfWoffBills.executeOperate");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            option.setVariableValue("iswoff","true");
            option.setVariableValue("WF","false");
            option.setVariableValue("mutex_writeback", "false");

            // This runs after the save transaction with the same option variables that the
            // write-off save uses.
            OperationResult result = OperationServiceHelper
                    .executeOperate("nocontrolsubmit", billEntityType.getName(),
                            selfWoffBills.toArray(), option);
            OperationHelper.assertResult(result);
            // Only ids that were submitted successfully are audited, and both results go through
            // OperationHelper.assertResult.
            OperationResult auditResult = OperationServiceHelper
                    .executeOperate("audit", billEntityType
                                    .getName(),
                            result.getSuccessPkIds().toArray(),option);
            OperationHelper.assertResult(auditResult);
        }
    }

    private DynamicObject getCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        // The user is loaded from cache as a bos_user object, and is then set as the auditor.
        return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    }
}
