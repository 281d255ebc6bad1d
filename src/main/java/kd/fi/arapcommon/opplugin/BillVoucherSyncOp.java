/*
 * Ties a bill-to-voucher sync to the operation's transaction, and does so only while parameter
 * INV0005 is enabled. When the transaction starts, it caches the bill ids under the request id. It
 * also starts a background loop that every 3 seconds moves feffectivetime in t_ap_taskcollaborate
 * 10 seconds ahead for those bills, and the loop stops once that cache entry is gone. When the
 * transaction ends, it registers a commit listener, so the sync service starts only after a
 * commit. On return, bills listed in the result's bill numbers but not among the successful ids
 * get their effective time set to now, and a rollback service session opens in its own
 * transaction.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ScmParamsHelper;
import kd.fi.arapcommon.service.vchconsist.BillVchouerSyncHelper;
import kd.fi.arapcommon.service.vchconsist.listener.BillVchSyncListener;
import kd.fi.arapcommon.validator.BillVoucherSyncValidator;

/**
 * @Description 单据与凭证同步操作插件
 */
public class BillVoucherSyncOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BillVoucherSyncOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        BillVoucherSyncValidator validator = new BillVoucherSyncValidator();
        e.addValidator(validator);
    }

    /**
     * <h1>事务开始时缓存单据ID并启动有效时间续期</h1>
     * <li><b>Description</b>: 将单据ID按requestId放入缓存，并启动线程定时延长任务的有效时间，直到缓存被清除</li>
     *
     * @param e 开启事务事件
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Each hook checks the same parameter, so switching it off skips the caching, the renewal
        // loop, the commit listener and the rollback together.
        if(!ScmParamsHelper.isEnable("INV0005")){
            return;
        }

        // 事务开始前，将有效时间设为当前时间加10000毫秒，每3s刷新一次
        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids go into a Set, so duplicate primary keys collapse. The request id is the cache
        // key, and the loop also uses it to filter rows.
        Set<Object> billIds = Stream.of(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String requestId = RequestContext.get().getRequestId();
        String appId = billEntityType.getAppId();
        // The cache is chosen by the bill entity's app id. The loop reads this same cache, so the
        // entry's presence is its only stop condition.
        IAppCache iAppCache = AppCache.get(appId);
        iAppCache.put(requestId, billIds);
        DBRoute dbRoute = DBRouteConst.AP;
        // The loop runs on a pool thread, so the operation's transaction does not wait on the
        // renewals.
        ThreadPools.executeOnce("BillVoucherSyncOp",  new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The entry is read again on every pass. Once the entry for this request id is
                    // removed, the loop returns before its next update.
                    Set<Object> billIds = iAppCache.get(requestId, Set.class);
                    if(null == billIds){
                        return;
                    }
                    String updateSql = "update t_ap_taskcollaborate set feffectivetime = ? where fbillid in (?) and frequestid = ?";
                    List<Object[]> updateParams = new ArrayList<>(16);
                    // Worked example: a pass at time T writes T+10000 and then sleeps about 3
                    // seconds. The effective time therefore stays roughly 7 seconds or more ahead
                    // while the loop lives.
                    long timeMillis = System.currentTimeMillis() + 10000;
                    for (Object billId : billIds) {
                        // There is one parameter row per bill, bound in placeholder order:
                        // timestamp, bill id, request id. Only rows that match both the bill and
                        // this request are updated.
                        Object[] param = new Object[]{timeMillis, billId, requestId};
                        updateParams.add(param);
                    }
                    DB.executeBatch(dbRoute, updateSql, updateParams);
                    try {
                        // 默认3秒刷新一次
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException ex) {
                        // An interrupt is only logged, and the while loop goes on to its next
                        // pass.
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        });
    }

    /**
     * 事务结束时注册提交监听，提交后启动同步服务
     *
     * @param e 结束开启事务事件
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        if(!ScmParamsHelper.isEnable("INV0005")){
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids are read as longs from "id" because the parameter builder takes a Set of Long.
        Set<Long> billIds = Stream.of(dataEntities).map(b -> b.getLong("id")).collect(Collectors.toSet());
        String requestId = RequestContext.get().getRequestId();

        // 发织云参数准备
        CommonParam commonParam = BillVchouerSyncHelper.createParam(billIds, requestId, billEntityType);

        // 构建事务提交钩子回调后再启动织云服务
        BillVchSyncListener billVchSyncListener = new BillVchSyncListener(commonParam);
        // The listener fires on commit, so a transaction that rolls back never starts the sync
        // service.
        TX.addCommitListener(billVchSyncListener);
    }

    /**
     * 异常回滚钩子回调，停止自动续期，直接执行织云回滚服务
     *
     * @param e 返回操作事件
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        if(!ScmParamsHelper.isEnable("INV0005")){
            return;
        }

        IOperationResult iOperationResult = e.getOperationResult();
        List<Object> successPkIds = iOperationResult.getSuccessPkIds();
        if(iOperationResult instanceof OperationResult){
            OperationResult operationResult = (OperationResult) iOperationResult;
            Map<Object, String> billNos = operationResult.getBillNos();
            // keySet is a view of the result's bill-number map, so removeAll also drops the
            // successful bills from that map.
            Set<Object> billIds = billNos.keySet();
            // Failed bills are those with a bill number minus those that succeeded. For example,
            // bill numbers {1,2,3} with success [1] leave {2,3}; with no failures the block is
            // skipped.
            billIds.removeAll(successPkIds);
            String requestId = RequestContext.get().getRequestId();
            if(!billIds.isEmpty()){
                String updateSql = "update t_ap_taskcollaborate set feffectivetime = ? where fbillid in (?) and frequestid = ?";
                List<Object[]> updateParams = new ArrayList<>(16);
                // The renewal writes now+10000, but here the effective time is set to the current
                // time for the failed bills only.
                long currentTimeMillis = System.currentTimeMillis();
                for (Object billId : billIds) {
                    Object[] updateParam = new Object[]{currentTimeMillis, billId, requestId};
                    updateParams.add(updateParam);
                }
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);

                // Each remaining key is cast to Long, so the primary keys must be Long values.
                Set<Long> failBillIds = billIds.stream().map(billPk -> (Long) billPk).collect(Collectors.toSet());
                CommonParam commonParam = BillVchouerSyncHelper.createParam(failBillIds, requestId, billEntityType);
                // 单独起一个事务发送回滚指令给织云
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        BillVchouerSyncHelper.createSession("BillVchRollBackService", commonParam);
                    }catch (Exception ex){
                        tx.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }
}
