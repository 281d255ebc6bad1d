/*
 * Reverses settlements by collecting settle-record ids and running the platform "unsettle"
 * operation on the settle-record entity that a subclass supplies through getSettleRecordEntity.
 * The bill-id and bill-number entry points each query twice: once against the record header (the
 * main-side bill) and once against its entry rows (the opposite-side bill). Both queries feed one
 * set, so a record matched by both is reversed once, and the set is then handed to
 * unSettleBySettleRecordId. The filter entry point runs a single query. When nothing matches, a
 * message-only result is returned rather than an error.
 */
package kd.fi.arapcommon.api.settle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.exception.UnSettleServiceBizException;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * description: 抽象的结算取消
 *
 */
public abstract class AbstractUnSettleService implements IUnSettleService {

    @Override
    public SettleResult unSettleByBillId(String billEntity, Set<Long> billIds) {
        if (StringUtils.isEmpty(billEntity)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【单据标识】为空，请检查。", "AbstractUnSettleService_0", "fi-arapcommon", new Object[0]));
        }
        if (ObjectUtils.isEmpty(billIds)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【单据id】为空，请检查。", "AbstractUnSettleService_1", "fi-arapcommon", new Object[0]));
        }

        // The size is only a capacity hint. The HashSet removes duplicates when the main-side and
        // opposite-side queries return the same record.
        Set<Long> settleRecordIds = new HashSet<>(billIds.size());
        // 查询主方单据对应的结算记录
        QFilter mainFilter = new QFilter("mainbillid", "in", billIds);
        // The entity condition limits matches to records whose main bill is of the given type, not
        // just any record with one of these ids.
        mainFilter.and("billentity", "=", billEntity);
        settleRecordIds.addAll(getSettleRecordIds(new QFilter[]{mainFilter}));

        // 查询相反方单据对应的结算记录
        QFilter asstFilter = new QFilter("entry.billid", "in", billIds);
        // On the opposite side, the bill id and bill entity live on entry rows, so a record
        // matches if any one of its entries refers to one of these bills.
        asstFilter.and("entry.e_billentity", "=", billEntity);
        settleRecordIds.addAll(getSettleRecordIds(new QFilter[]{asstFilter}));

        // 反结算
        if (settleRecordIds.isEmpty()) {
            SettleResult result = new SettleResult();
            result.setData(ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
            return result;
        } else {
            return unSettleBySettleRecordId(settleRecordIds);
        }
    }

    @Override
    public SettleResult unSettleByBillNo(String billEntity, Set<String> billNos) {
        if (StringUtils.isEmpty(billEntity)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【单据标识】为空，请检查。", "AbstractUnSettleService_0", "fi-arapcommon", new Object[0]));
        }
        if (ObjectUtils.isEmpty(billNos)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【单据编号】为空，请检查。", "AbstractUnSettleService_2", "fi-arapcommon", new Object[0]));
        }

        Set<Long> settleRecordIds = new HashSet<>(billNos.size());
        // 查询主方单据对应的结算记录
        QFilter mainFilter = new QFilter("billno", "in", billNos);
        mainFilter.and("billentity", "=", billEntity);
        settleRecordIds.addAll(getSettleRecordIds(new QFilter[]{mainFilter}));

        // 查询相反方单据对应的结算记录
        QFilter asstFilter = new QFilter("entry.billnum", "in", billNos);
        asstFilter.and("entry.e_billentity", "=", billEntity);
        settleRecordIds.addAll(getSettleRecordIds(new QFilter[]{asstFilter}));

        if (settleRecordIds.isEmpty()) {
            SettleResult result = new SettleResult();
            result.setData(ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
            return result;
        } else {
            return unSettleBySettleRecordId(settleRecordIds);
        }
    }

    @Override
    public SettleResult unSettleBySettleRecordFilter(QFilter[] settleRecordFilter) {
        // The empty check must happen here. The private helper would otherwise quietly return an
        // empty set, and the caller would get the "no records found" message instead of a
        // parameter error.
        if (ObjectUtils.isEmpty(settleRecordFilter)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【过滤条件】为空，请检查。", "AbstractUnSettleService_3", "fi-arapcommon", new Object[0]));
        }
        Set<Long> settleRecordIds = getSettleRecordIds(settleRecordFilter);

        // 反结算
        if (settleRecordIds.isEmpty()) {
            SettleResult result = new SettleResult();
            result.setData(ResManager.loadKDString("没有查到对应的结算记录。", "AbstractUnSettleService_5", "fi-arapcommon", new Object[0]));
            return result;
        } else {
            return unSettleBySettleRecordId(settleRecordIds);
        }
    }

    @Override
    public SettleResult unSettleBySettleRecordId(Set<Long> settleRecordIds) {
        if (ObjectUtils.isEmpty(settleRecordIds)) {
            throw new UnSettleServiceBizException(ResManager.loadKDString("参数【结算记录id】为空，请检查。", "AbstractUnSettleService_4", "fi-arapcommon", new Object[0]));
        }
        // All ids go to the operation in one batch with default options. The entity name comes
        // from the same abstract method the queries use, so the lookup and the reversal act on the
        // same entity.
        OperationResult unsettleResult = OperationServiceHelper.executeOperate("unsettle", this.getSettleRecordEntity(), settleRecordIds.toArray(), OperateOption.create());
        // The outcome goes through OperationHelper.assertResult before its success PKs are read
        // below.
        OperationHelper.assertResult(unsettleResult);
        SettleResult result = new SettleResult();
        // Only the PKs the operation reports as successful are returned, not every id that was
        // passed in.
        result.setSettleRecordPKs(unsettleResult.getSuccessPkIds());
        return result;
    }

    public abstract String getSettleRecordEntity();

    /**
     * Returns an empty set without querying when the filter array is empty. Otherwise it reads the
     * "id" column of every matching settle record, with no ordering ("" as order-by).
     */
    private Set<Long> getSettleRecordIds(QFilter[] settleRecordFilter) {
        Set<Long> settleRecordIds = new HashSet<>(8);
        if (ObjectUtils.isEmpty(settleRecordFilter)) return settleRecordIds;
        DataSet rows = QueryServiceHelper.queryDataSet("querymain", this.getSettleRecordEntity(), "id",
                settleRecordFilter, "");
        for (Row row : rows) {
            settleRecordIds.add(row.getLong("id"));
        }
        return settleRecordIds;
    }
}
