/*
 * Stops deletion of AR/AP bills that any verification record refers to, either as the main bill or
 * inside an entry row. The constructor flag ar chooses between the AR and AP record entities.
 * validate first collects the ids of the whole batch and builds one set of referenced bill ids
 * through a pair of queries. It then adds an error to each bill found in that set. For AP bills
 * already marked as written off, the check is skipped.
 */
package kd.fi.arapcommon.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BillVerifyAndSettleRecordValidator extends AbstractValidator {
    /**
     * Decides which record entities are queried, and for AR makes every bill subject to the check
     * whatever its written-off flag.
     */
    private boolean ar;

    @Override
    public void validate() {
        // Ids are gathered up front so that the record queries run once for the whole batch rather
        // than once per bill.
        List<Long> billIds = Arrays.stream(this.getDataEntities())
                .map(extendedDataEntity1 -> extendedDataEntity1.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        HashSet<Long> verifyBillIds = this.listVerifyBillIds(billIds);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            boolean iswrittenoff = bill.getBoolean("iswrittenoff");
            // AR bills are always checked; AP bills are checked only when iswrittenoff is false.
            if (ar || !iswrittenoff) {
                long billId = bill.getLong("id");
                if (verifyBillIds.contains(billId)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据存在核销记录，无法删除。",
                            "BillVerifyAndSettleRecordValidator_0", "fi-arapcommon", new Object[0]));
                }
            }
        }
    }

    public BillVerifyAndSettleRecordValidator(boolean ar) {
        this.ar = ar;
    }

    private HashSet<Long> listVerifyBillIds(List<Long> billIds) {
        // A set is used because a bill found both as a main bill and in entry rows, or in several
        // records, needs to appear only once.
        HashSet<Long> verifyBillIds = new HashSet<>(16);
        String verityEntityName = ar ? "ar_verifyrecord" : "ap_verifyrecord";
        // 只加载主单据
        DynamicObjectCollection verifyRecordList = QueryServiceHelper.query(verityEntityName, "id,billid", new QFilter("billid", "in", billIds).toArray());
        if (EmptyUtils.isNotEmpty(verifyRecordList)) {
            verifyRecordList.forEach(entity -> {
                verifyBillIds.add(entity.getLong("billid"));
            });
        }
        // The second query matches bills referenced in record entry rows, narrowed by the extra
        // filter that ArApXDBHelper builds for ar_revcfmbill or ap_finapbill.
        QFilter filter = new QFilter("entry.e_billid", "in", billIds);
        String entityName = ar ? "ar_revcfmbill" : "ap_finapbill";
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter(entityName, billIds.toArray() , ar);
        filter.and(commonFilter);
        DynamicObjectCollection verifyRecordAsstList = QueryServiceHelper.query(verityEntityName, "id,entry.e_billid", filter.toArray());
        // An empty entry-row result returns the main-bill ids already gathered rather than an
        // empty set.
        if (EmptyUtils.isEmpty(verifyRecordAsstList)) {
            return verifyBillIds;
        }
        verifyRecordAsstList.forEach(entity -> {
            verifyBillIds.add(entity.getLong("entry.e_billid"));
        });
        return verifyBillIds;
    }

    /**
     * Builds the same kind of id set from settlement records: first main bill ids matched on
     * mainbillid, then ids matched in the entry rows on entry.billid.
     */
    private HashSet<Long> listSettleBillIds(List<Long> billIds) {
        HashSet<Long> settleBillIds = new HashSet<>(16);
        String verityEntityName = ar ? "ar_settlerecord" : "ap_settlerecord";
        // 只加载主单据
        DynamicObjectCollection settleRecordList = QueryServiceHelper.query(verityEntityName, "id,mainbillid", new QFilter("mainbillid", "in", billIds).toArray());
        if (EmptyUtils.isNotEmpty(settleRecordList)) {
            settleRecordList.forEach(entity -> {
                settleBillIds.add(entity.getLong("mainbillid"));
            });
        }
        DynamicObjectCollection settleRecordAsstList = QueryServiceHelper.query(verityEntityName, "id,entry.billid", new QFilter("entry.billid", "in", billIds).toArray());
        if (EmptyUtils.isEmpty(settleRecordAsstList)) {
            return settleBillIds;
        }
        settleRecordAsstList.forEach(entity -> {
            settleBillIds.add(entity.getLong("entry.billid"));
        });
        return settleBillIds;
    }
}
