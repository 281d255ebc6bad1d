/*
 * Static checks for settlement service input, each throwing SettleServiceBizException with a
 * localized message when its condition fails. They confirm that an org exists and is an accounting
 * org, that bills belong to the given settlement org, and that a set of bills shares exactly one
 * currency, which is returned. The methods keep no state and run their own queries, so callers can
 * invoke them in any order.
 */
package kd.fi.arapcommon.api.helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.exception.SettleServiceBizException;

public class ServiceCheckHelper {


    /**
     * 检查传入组织是否满足条件。检查步骤如下：
     * 1、不存在
     * 2、不是核算组织
     * @param orgId
     */
    public static void checkOrg(long orgId){
        // 1、是否存在
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // A null result from the cache lookup is treated as a missing org.
        if (org == null) {
            throw new SettleServiceBizException(ResManager.loadKDString("传入的组织不存在。", "ServiceCheckHelper_0", "fi-arapcommon", new Object[0]));
        }
        boolean isAccounting = org.getBoolean("fisaccounting");
        // 核算组织
        if (!isAccounting) {
            throw new SettleServiceBizException(ResManager.loadKDString("传入的组织必须是核算组织。", "ServiceCheckHelper_1", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 校验传入的组织是否与单据中的组织一致。支持付款单、收款单多对多和其他单据
     * @param billEntity
     * @param billIds
     */
    public static void checkOrgEqual(long orgId, String billEntity, Set<Long> billIds){
        boolean flag = true;
        // Payment and receipt bills hold the settlement org on their entries, under different
        // field keys, so membership is tested per entry instead of on a header org field.
        if("cas_paybill".equals(billEntity) || "cas_recbill".equals(billEntity)){
            String entryOrgFieldKey = "cas_paybill".equals(billEntity) ? "entry.settleorg" : "entry.e_settleorg";
            Set<Long> matchedBillIds = new HashSet<>(billIds.size());
            // Collects ids of bills that have at least one entry whose settlement org equals
            // orgId.
            DataSet idRows = QueryServiceHelper.queryDataSet("queryorgbill", billEntity, "id", new QFilter[]{new QFilter("id", "in", billIds), new QFilter(entryOrgFieldKey, "=", orgId)}, "");
            for (Row row : idRows) {
                matchedBillIds.add(row.getLong("id"));
            }
            // 只校验本实体中存在的单据（含预付时传入的id里还有预付单）
            Set<Long> entityBillIds = new HashSet<>(billIds.size());
            // A second query finds which of the given ids exist in this entity, so ids that belong
            // to other entities are left out of the check.
            DataSet billRows = QueryServiceHelper.queryDataSet("queryentitybill", billEntity, "id", new QFilter[]{new QFilter("id", "in", billIds)}, "");
            for (Row row : billRows) {
                entityBillIds.add(row.getLong("id"));
            }
            // Passes only if at least one bill matched and every existing bill matched. For
            // example, with ids {1,2,3} where the entity holds {1,2}, a matched set {1,2} passes
            // and {1} fails; if none of the ids exist, the matched set is empty and the check
            // fails.
            flag = !matchedBillIds.isEmpty() && matchedBillIds.containsAll(entityBillIds);
        } else {
            DataSet rows = QueryServiceHelper.queryDataSet("queryorg", billEntity, "org", new QFilter[]{
                    new QFilter("id", "in", billIds)}, "");
            // Distinct org values are scanned, and the first one that differs from orgId fails the
            // check; if the query returns no rows, flag stays true and nothing is thrown.
            DataSet distinctDataSet = rows.distinct();
            Iterator iterator = distinctDataSet.iterator();
            while (iterator.hasNext()){
                Row row = (Row)iterator.next();
                if(row.getLong("org").longValue() != orgId) {
                    flag = false;
                    break;
                }
            }
        }
        if (!flag) {
            throw new SettleServiceBizException(ResManager.loadKDString("单据的结算组织必须与参数中传入组织相同。", "ServiceCheckHelper_2", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 检查传入的单据id列表的币种是否一致，并返回币种
     * @param billEntity
     * @param billIds
     * @return
     */
    public static long checkCurrencyEqual(String billEntity, Set<Long> billIds){
        Set<Long> currencyIdSet = new HashSet<>(2);
        DataSet rows = QueryServiceHelper.queryDataSet("querycurrency", billEntity, "currency", new QFilter[]{
                new QFilter("id", "in", billIds)}, "");
        for (Row row : rows) {
            currencyIdSet.add(row.getLong("currency"));
        }
        // Finding no bills, or bills in two currencies such as {1, 2}, both throw; only exactly
        // one distinct currency passes.
        if (currencyIdSet.size() == 0 || currencyIdSet.size() > 1) {
            throw new SettleServiceBizException(ResManager.loadKDString("同一方单据的币种必须一致。", "ServiceCheckHelper_3", "fi-arapcommon", new Object[0]));
        }
        return currencyIdSet.iterator().next();
    }




}
