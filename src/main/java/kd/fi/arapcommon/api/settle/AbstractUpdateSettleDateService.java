/*
 * Changes the settlement date of settle records on the entity given by the subclass. The bill-id
 * and bill-number entry points search only the record header's main bill, with no bill-entity
 * condition, and pass the found ids to updateSettleDate. updateSettleDate runs checkParam, reads
 * the organisation's current date through an InitHelper built from getInitEntity, and runs
 * "updatesettledate" with the new date and current date as JSON option variables. checkParam must
 * pass first; it stacks org, initialisation, ownership, voucher, closed-period and bill-date
 * checks, and ends with getMaxBillDate, which finds the latest business or book date among the
 * bills involved.
 */
package kd.fi.arapcommon.api.settle;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.helper.ServiceCheckHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.util.DateUtils;

/**
 * description: 修改结算日期抽象实现
 *
 */
public abstract class AbstractUpdateSettleDateService implements IUpdateSettleDateService {

    @Override
    public void updateSettleDateByBillId(long orgId, Set<Long> mainBillIds, Date settleDate) {
        if (ObjectUtils.isEmpty(mainBillIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的结算记录主方单据ID不能为空。", "AbstractUpdateSettleDateService_0", "fi-arapcommon", new Object[0]));
        }
        // Only the main-side bill id is matched here, unlike the reverse-settlement lookup. When
        // nothing matches, the empty set reaches checkParam and raises the "ids empty" error
        // there.
        DataSet rows = QueryServiceHelper.queryDataSet("updateSettleDateByBillId",
                this.getSettleRecordEntity(), "id",
                new QFilter[]{new QFilter("mainbillid", "in", mainBillIds)}, "");
        Set<Long> settleRecordPKs = new HashSet<>(8);
        for (Row row : rows) {
            settleRecordPKs.add(row.getLong("id"));
        }
        this.updateSettleDate(orgId, settleRecordPKs, settleDate);
    }

    @Override
    public void updateSettleDateByBillNo(long orgId, Set<String> mainBillNos, Date settleDate) {
        if (ObjectUtils.isEmpty(mainBillNos)) {
            throw new KDBizException(ResManager.loadKDString("传入的结算记录主方单据编号不能为空。", "AbstractUpdateSettleDateService_1", "fi-arapcommon", new Object[0]));
        }
        DataSet rows = QueryServiceHelper.queryDataSet("updateSettleDateByBillId",
                this.getSettleRecordEntity(), "id",
                new QFilter[]{new QFilter("billno", "in", mainBillNos)}, "");
        // As with the id lookup, zero matches lead to the "ids empty" error in checkParam rather
        // than to a silent no-op.
        Set<Long> settleRecordPKs = new HashSet<>(8);
        for (Row row : rows) {
            settleRecordPKs.add(row.getLong("id"));
        }
        this.updateSettleDate(orgId, settleRecordPKs, settleDate);
    }

    @Override
    @ServiceInvokeLog
    public void updateSettleDate(long orgId, Set<Long> settleRecordPKs, Date settleDate) {
        // 前置校验
        this.checkParam(orgId, settleRecordPKs, settleDate);
        // The current date read from this InitHelper is the value sent to the operation as
        // "currentdate". checkParam reads its own copy for validation.
        InitHelper init = new InitHelper(orgId, this.getInitEntity());

        //调用结算记录批量修改结算日期操作
        Date currentDate = init.getCurrentDate();
        OperateOption option = OperateOption.create();
        // Both dates are passed as JSON strings under the variable names "newdate" and
        // "currentdate". The update operation receives them through these option keys.
        option.setVariableValue("newdate", SerializationUtils.toJsonString(settleDate));
        option.setVariableValue("currentdate", SerializationUtils.toJsonString(currentDate));
        OperationResult result = OperationServiceHelper.executeOperate("updatesettledate", this.getSettleRecordEntity(),
                settleRecordPKs.toArray(), option);
        OperationHelper.assertResult(result);
    }

    protected void checkParam(long orgId, Set<Long> settleRecordPKs, Date settleDate) {
        // The order of the checks matters. The cheap argument and initialisation checks run before
        // the "modifysettledate" operation and the record load, so bad input fails before any
        // database work.
        ServiceCheckHelper.checkOrg(orgId);
        // 结算记录id不能为空
        if (ObjectUtils.isEmpty(settleRecordPKs)) {
            throw new KDBizException(ResManager.loadKDString("需要更新的结算记录id为空，请检查。", "AbstractUpdateSettleDateService_2", "fi-arapcommon", new Object[0]));
        }
        // 新结算日期不能为空
        if (ObjectUtils.isEmpty(settleDate)) {
            throw new KDBizException(ResManager.loadKDString("结算日期不能为空。", "AbstractUpdateSettleDateService_3", "fi-arapcommon", new Object[0]));
        }
        // 校验是否完成初始化
        InitHelper init = new InitHelper(orgId, this.getInitEntity());
        boolean finishInit = init.isFinishInit();
        if (!finishInit) {
            throw new KDBizException(ResManager.loadKDString("组织未结束初始化，不允许更新结算日期。", "AbstractUpdateSettleDateService_4", "fi-arapcommon", new Object[0]));
        }
        // 结算记录要属于传入的组织
        ServiceCheckHelper.checkOrgEqual(orgId, this.getSettleRecordEntity(), settleRecordPKs);
        // 指定日期不能早于当前日期
        Date currentDate = init.getCurrentDate();
        // Any positive day difference from settleDate to currentDate is rejected. The message
        // describes this as a new date earlier than the system's current date, which is filled
        // into %s.
        if (DateUtils.getDiffDays(settleDate, currentDate) > 0) {
            throw new KDBizException(ResManager.loadKDString("接口指定的结算日期不能小于业务系统的当前日期[%s]。", "AbstractUpdateSettleDateService_5", "fi-arapcommon", new Object[]{currentDate}));
        }
        // 调用 结算记录修改结算日期校验操作
        OperationResult result = OperationServiceHelper.executeOperate("modifysettledate", this.getSettleRecordEntity(),
                settleRecordPKs.toArray(), OperateOption.create());
        OperationHelper.assertResult(result);

        // Only the listed header and entry fields are loaded. The entry fields are needed by
        // getMaxBillDate to walk the opposite-side bills.
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load(this.getSettleRecordEntity(),
                "org,settledate,isvoucher,settleseq,mainbizdate,billentity,mainbillid," +
                        "entry.billdate,entry.billid,entry.e_billentity",
                new QFilter[]{new QFilter("id", "in", settleRecordPKs)});
        // These sets collect the sequence numbers and ids of offending records. Because the
        // voucher check throws whenever it adds anything, the sets are still empty when the
        // closed-period loop reuses them.
        Set<String> settleSeq = new HashSet<>(settleRecords.length);
        Set<Long> pks = new HashSet<>(settleRecords.length);
        // 结算记录不能已经生成凭证
        for (DynamicObject settleRecord : settleRecords) {
            boolean isVoucher = settleRecord.getBoolean("isvoucher");
            if (isVoucher) {
                settleSeq.add(settleRecord.getString("settleseq"));
                pks.add(settleRecord.getLong("id"));
            }
        }
        if (!pks.isEmpty()) {
            // The organisation name in the message is taken from the first loaded record for every
            // record listed.
            throw new KDBizException(String.format(ResManager.loadKDString("结算组织[%1$s]-结算序号%2$s-结算记录id%3$s对应的结算记录已生成凭证，不允许更新结算日期。",
                    "AbstractUpdateSettleDateService_6", "fi-arapcommon", new Object[0]),
                    settleRecords[0].getString("org.name"), settleSeq.toString(), pks.toString()));
        }
        // 结算日期不能已经关账
        if (!ObjectUtils.isEmpty(currentDate)) {
            for (DynamicObject settleRecord : settleRecords) {
                Date billSettleDate = settleRecord.getDate("settledate");
                // A stored settle date lying before the current date is treated as falling in a
                // closed period, so the record cannot be changed.
                if (DateUtils.getDiffDays(billSettleDate, currentDate) > 0) {
                    settleSeq.add(settleRecord.getString("settleseq"));
                    pks.add(settleRecord.getLong("id"));
                }
            }
            if (!pks.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("结算组织[%1$s]-结算序号%2$s-结算记录id%3$s对应的结算日期已经关账，不允许修改。",
                        "AbstractUpdateSettleDateService_7", "fi-arapcommon", new Object[0]),
                        settleRecords[0].getString("org.name"), settleSeq.toString(), pks.toString()));
            }
        }
        // 指定的结算日期应大于等于结算双方 单据记账日期和业务日期中的最大值
        Date maxBillDate = getMaxBillDate(settleRecords);
        // Rejected when the day difference from maxBillDate to settleDate is negative. For
        // example, if the latest date found is day 7 and the new date is day 6, the update fails.
        if (DateUtils.getDiffDays(maxBillDate, settleDate) < 0) {
            throw new KDBizException(ResManager.loadKDString("指定的结算日期应大于等于结算双方单据记账或业务日期[%s]。",
                    "AbstractUpdateSettleDateService_8", "fi-arapcommon", new Object[]{maxBillDate}));
        }
    }

    /**
     * Needs at least one loaded record, because it starts from the first record's mainbizdate. It
     * takes the latest of every header business date and entry bill date. It then adds the book
     * dates of any AR or AP finance bills involved, found by main or entry bill id. For example,
     * with a business date of day 3, an entry date of day 5 and a book date of day 7, it returns
     * day 7.
     */
    private Date getMaxBillDate(DynamicObject[] settleRecords) {
        Date maxDate = settleRecords[0].getDate("mainbizdate");
        Set<Long> finarBillIds = new HashSet<>(settleRecords.length);
        Set<Long> finapBillIds = new HashSet<>(settleRecords.length);
        for (DynamicObject settleRecord : settleRecords) {
            String billEntity = settleRecord.getString("billentity");
            // Only "ar_finarbill" and "ap_finapbill" ids are gathered for the book-date lookup.
            // Other bill types contribute only their business dates.
            if ("ar_finarbill".equals(billEntity)) {
                finarBillIds.add(settleRecord.getLong("mainbillid"));
            }
            if ("ap_finapbill".equals(billEntity)) {
                finapBillIds.add(settleRecord.getLong("mainbillid"));
            }
            // 获取结算记录中的单据业务日期
            Date mainBizDate = settleRecord.getDate("mainbizdate");
            // When the two dates are equal, after() is false and the later operand is kept, which
            // is the same date.
            maxDate = maxDate.after(mainBizDate) ? maxDate : mainBizDate;
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                String e_billentity = entry.getString("e_billentity");
                if ("ar_finarbill".equals(e_billentity)) {
                    finarBillIds.add(entry.getLong("billid"));
                }
                if ("ap_finapbill".equals(e_billentity)) {
                    finapBillIds.add(entry.getLong("billid"));
                }
                Date e_BizDate = entry.getDate("billdate");
                maxDate = maxDate.after(e_BizDate) ? maxDate : e_BizDate;
            }
        }
        // Each book-date query runs only when ids of that bill type were found. Rows whose
        // bookdate is null are skipped, so they leave the maximum unchanged.
        if (!finarBillIds.isEmpty()) {
            DataSet arRows = QueryServiceHelper.queryDataSet("queryarbookdate",
                    "ar_finarbill","id,bookdate",
                    new QFilter[]{new QFilter("id", "in", finarBillIds)}, "");
            for (Row row : arRows) {
                Date bookDate = row.getDate("bookdate");
                if(bookDate != null) {
                    maxDate = maxDate.after(bookDate) ? maxDate : bookDate;
                }
            }
        }
        if (!finapBillIds.isEmpty()) {
            DataSet apRows = QueryServiceHelper.queryDataSet("queryapbookdate",
                    "ap_finapbill",  "id,bookdate",
                     new QFilter[]{new QFilter("id", "in", finapBillIds)}, "");
            for (Row row : apRows) {
                Date bookDate = row.getDate("bookdate");
                if(bookDate != null) {
                    maxDate = maxDate.after(bookDate) ? maxDate : bookDate;
                }
            }
        }
        return maxDate;
    }

    /**
     * 获取结算记录实体
     */
    protected abstract String getSettleRecordEntity();

    /**
     * 获取应收、应付初始化表单名称
     */
    protected abstract String getInitEntity();
}
