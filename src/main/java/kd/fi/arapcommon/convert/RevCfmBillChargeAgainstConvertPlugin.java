/*
 * After a conversion into revenue confirmation bills, gives each bill whose source is itself a
 * revenue confirmation bill the bill number of a written-off AR finance bill linked to that
 * source. It then sets the book date and the bill source type on every generated bill. The number
 * lookup runs in two steps: BOTPHelper supplies the finance bills that are direct sources of each
 * source revenue confirmation bill, and a query finds written-off finance bills whose sourcebillid
 * is one of those. listSourceRevCfmBillIds feeds the lookup, and finRevCfmBillId maps each query
 * hit back to its revenue confirmation bill.
 */
package kd.fi.arapcommon.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class RevCfmBillChargeAgainstConvertPlugin extends AbstractConvertPlugIn {

    private static final Log LOGGER = LogFactory.getLog(RevCfmBillChargeAgainstConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("ar_revcfmbill");
        Set<Long> sourceRevCfmBillIds = listSourceRevCfmBillIds(extendedDataEntities);
        Map<Long, String> sourceRevCfmBillIdToBillNoMap = getSourceRevCfmBillIdToBillNoMap(sourceRevCfmBillIds);
        List<DynamicObject> entities = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            entities.add(extendedDataEntity.getDataEntity());
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String sourceBillType = entity.getString("sourcebilltype");
            if ("ar_revcfmbill".equals(sourceBillType)) {
                long sourceBillId = entity.getLong("sourcebillid");
                // Bills with no match keep the bill number the conversion gave them.
                String billNo = sourceRevCfmBillIdToBillNoMap.getOrDefault(sourceBillId, "");
                if (!EmptyUtils.isEmpty(billNo)) {
                    entity.set("billno", billNo);
                }
            }
        }
        // Runs on all generated bills, including those whose source is not a revenue confirmation
        // bill.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), true);
        // 设置单据来源
        this.setBillSrcType(entities);

    }

    /**
     * Returns an empty map when there are no source ids or no linked finance bills. Example: if
     * source bill 10 has direct source finance bills 5 and 6, and a written-off finance bill
     * numbered X has sourcebillid 6, the result maps 10 to X. When several hits resolve to one
     * revenue confirmation bill, the last one read wins.
     */
    private Map<Long, String> getSourceRevCfmBillIdToBillNoMap(Set<Long> sourceRevCfmBillIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (EmptyUtils.isEmpty(sourceRevCfmBillIds)) {
            return result;
        }
        Map<Long, Set<Long>> revCfmBillToSourceFinBillIdMap = BOTPHelper.findDirectSourceBillMap("ar_revcfmbill",
                "ar_finarbill", sourceRevCfmBillIds);
        LOGGER.info("revCfmBillToSourceFinBillIdMap :" + revCfmBillToSourceFinBillIdMap);
        Set<String> allFinBillIds = new HashSet<>(16);
        for (Set<Long> value : revCfmBillToSourceFinBillIdMap.values()) {
            // The ids are turned into strings before being used in the in-filter below.
            Set<String> valueStr = value.stream().map(String::valueOf).collect(Collectors.toSet());
            allFinBillIds.addAll(valueStr);
        }
        if (EmptyUtils.isEmpty(allFinBillIds)) {
            return result;
        }
        DynamicObjectCollection chargeAgainstFinBills = QueryServiceHelper.query("ar_finarbill", "id, billno, sourcebillid",
                new QFilter[] { new QFilter("iswrittenoff", "=", Boolean.TRUE), new QFilter("sourcebillid", "in", allFinBillIds) });
        for (DynamicObject chargeAgainstFinBill : chargeAgainstFinBills) {
            long sourceBillId = chargeAgainstFinBill.getLong("sourcebillid");
            String billNo = chargeAgainstFinBill.getString("billno");
            long revCfmBillId = this.finRevCfmBillId(revCfmBillToSourceFinBillIdMap, sourceBillId);
            if(revCfmBillId == 0L) {
                continue;
            }
            result.put(revCfmBillId, billNo);
        }
        LOGGER.info("sourceRevCfmBillIdToBillNoMap :" + result);
        return result;
    }

    /**
     * Scans the entries and returns the key of the first set holding the id, in the map's
     * iteration order; 0 means no set holds it, and the caller skips that hit.
     */
    private long finRevCfmBillId(Map<Long, Set<Long>> revCfmBillToSourceFinBillIdMap, long sourceBillId) {
        for (Map.Entry<Long, Set<Long>> entry : revCfmBillToSourceFinBillIdMap.entrySet()) {
            if (entry.getValue().contains(sourceBillId)) {
                return entry.getKey().longValue();
            }
        }
        return 0L;
    }


    private Set<Long> listSourceRevCfmBillIds(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> result = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String sourceBillType = entity.getString("sourcebilltype");
            if ("ar_revcfmbill".equals(sourceBillType)) {
                long sourceBillId = entity.getLong("sourcebillid");
                // A zero source id is left out so it never reaches the lookup.
                if (sourceBillId != 0) {
                    result.add(sourceBillId);
                }
            }
        }
        return result;
    }



    /**
    * @description 单据来源
    * @param billList
    * @return void
    */
    private void setBillSrcType(List<DynamicObject> billList) {
        // A missing or empty billsrctype variable marks every bill as manual write-off; any other
        // value marks every bill as automatic write-off.
        Map<String, String> paramMap = this.getOption().getVariables();
        String billsrctype = paramMap.get("billsrctype");
        for (DynamicObject bill : billList) {
            if (ObjectUtils.isEmpty(billsrctype)) {
                bill.set("billsrctype", BillSrcTypeEnum.MANUALWRITTENOFF.getValue());// 手工
            } else {
                bill.set("billsrctype", BillSrcTypeEnum.AUTOWRITTENOFF.getValue());// 自动
            }
        }
    }

}
