/*
 * Checks payment and receipt bills (cas_paybill, cas_recbill) for unfinished distributed
 * transactions before they take part in settlement. The id lookups pass the ids to
 * TxCheckUtil.getLocked. The number lookups turn the locked ids into Long keys and load each
 * bill's billno. The validators raise a KDBizException that names at most five of those numbers.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TxSettleServiceHelper {

    /**
     * 获取存在分布式事务的付款单id
     */
    public static List<String> loadPayBillSettleUnfinishedTxBillIds(List<String> businessIds) {
        return loadBillSettleUnfinishedTxBillIds(businessIds);
    }

    /**
     * 获取存在分布式事务的收款单id
     */
    public static List<String> loadRecBillSettleUnfinishedTxBillIds(List<String> businessIds) {
        return loadBillSettleUnfinishedTxBillIds(businessIds);
    }

    /**
     * 根据单据id，获取存在分布式事务的单据id
     */
    private static List<String> loadBillSettleUnfinishedTxBillIds(List<String> businessIds) {
        // Both public id lookups end here without any entity filter, so the pay and receipt
        // variants return the same list for the same ids.
        return TxCheckUtil.getLocked(businessIds);
    }

    /**
     * 获取存在分布式事务的付款单编号
     */
    public static List<String> loadPayBillSettleUnfinishedTxBillNos(List<String> businessIds) {
        return loadBillSettleUnfinishedTxBillNos("cas_paybill", businessIds);
    }

    /**
     * 获取存在分布式事务的收款单编号
     */
    public static List<String> loadRecBillSettleUnfinishedTxBillNos(List<String> businessIds) {
        return loadBillSettleUnfinishedTxBillNos("cas_recbill", businessIds);
    }

    /**
     * 获取存在分布式事务的单据编号
     */
    private static List<String> loadBillSettleUnfinishedTxBillNos(String billEntity, List<String> businessIds) {
        List<String> billNos = new ArrayList<>(1);
        List<String> unFinishedIds = loadBillSettleUnfinishedTxBillIds(businessIds);
        // With no locked ids, the bill table is not queried and an empty list is returned.
        if (!unFinishedIds.isEmpty()) {
            Set<Long> billIds = new HashSet<>(unFinishedIds.size());
            for (String unFinishedId : unFinishedIds) {
                // Long.valueOf throws NumberFormatException for an id that is not a decimal long;
                // the set also drops duplicate ids.
                billIds.add(Long.valueOf(unFinishedId));
            }
            // Only id and billno are loaded; an id with no bill in the given entity adds no
            // number.
            DynamicObject[] payBills = BusinessDataServiceHelper.load(billEntity, "id,billno", new QFilter[]{new QFilter("id", "in", billIds)});
            for (DynamicObject payBill : payBills) {
                billNos.add(payBill.getString("billno"));
            }
        }
        return billNos;
    }

    /**
     * 判断付款单是否存在未完成事务
     */
    public static void validatePayBillIsExistUnfinishedTx(List<String> businessIds) {
        validateBillIsExistUnfinishedTx("cas_paybill", businessIds);
    }

    /**
     * 判断收款单是否存在未完成事务
     */
    public static void validateRecBillIsExistUnfinishedTx(List<String> businessIds) {
        validateBillIsExistUnfinishedTx("cas_recbill", businessIds);
    }

    /**
     * 判断单据是否存在未完成事务
     */
    private static void validateBillIsExistUnfinishedTx(String billEntity, List<String> businessIds) {
        List<String> billNos = loadBillSettleUnfinishedTxBillNos(billEntity, businessIds);
        if (billNos.size() > 0) {
            StringBuilder showBillsInfo = new StringBuilder();
            int count = 0;
            for (String billNo : billNos) {
                // The pre-increment makes count 1 to 5 for the first five numbers and breaks on
                // the sixth. With seven numbers, the text is the first five, comma-joined,
                // followed by "......".
                if (++count > 5) {
                    break;
                }
                showBillsInfo.append(billNo).append(',');
            }
            if (!ObjectUtils.isEmpty(showBillsInfo.toString())) {
                // Drops the trailing comma the loop leaves after the last appended number.
                showBillsInfo.deleteCharAt(showBillsInfo.length() - 1);
            }
            if (billNos.size() > 5) {
                showBillsInfo.append("......");
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
            // The message names the entity by its metadata display name, followed by the bill
            // numbers in brackets.
            String msg = String.format(ResManager.loadKDString("%1$s[%2$s]需参与结算，但存在未完成的分布式事务，请稍后再试。", "TxSettleServiceHelper_0", "fi-arapcommon", new Object[0]), dataEntityType.getDisplayName(), showBillsInfo);
            throw new KDBizException(msg);
        }
    }
}
