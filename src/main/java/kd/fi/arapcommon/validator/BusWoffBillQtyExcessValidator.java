/*
 * Checks entries of bills flagged both isadjust and isselfwoff against their source entries in the
 * same entity. A first pass collects the nonzero source bill ids and entry ids, and one query
 * loads each source entry's un-written-off quantity and amount. A second pass compares each entry
 * with that data, by amount when payproperty.isbasedonamt is set and by quantity otherwise. It
 * adds at most one message per bill.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusWoffBillQtyExcessValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The same entity key is used both to query the source bills and to choose the message
        // label, so sources are assumed to be of the bill's own type.
        String entityName = getEntityKey();

        Set<Long> srcBillIds = new HashSet<>(16);
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isAdjust = bill.getBoolean("isadjust");
            boolean isSelfWoff = bill.getBoolean("isselfwoff");

            if (isAdjust && isSelfWoff) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    // 源单id，源单分录id
                    long srcId = entry.getLong("e_srcbillid");
                    long srcEntryId = entry.getLong("e_srcentryid");
                    // Entries without a source link, where either id is zero, are left out of the
                    // query and later find no match.
                    if (srcId == 0 || srcEntryId == 0) {
                        continue;
                    }
                    srcBillIds.add(srcId);
                    srcEntryIds.add(srcEntryId);
                }
            }
        }

        // If no qualifying entry has a source, no query is run.
        if (srcBillIds.size() == 0 || srcEntryIds.size() == 0) {
            return;
        }

        // Entryid entry.e_unwoffqty entry.e_unwoffnotaxamt
        Map<Long, Tuple<BigDecimal, BigDecimal>> srcBillInfo = new HashMap<>(16);
        DataSet srcBills = QueryServiceHelper.queryDataSet("woffqtyexcess", entityName, "entry.id,entry.e_unwoffqty,entry.e_unwoffnotaxamt",
                new QFilter[]{
                        new QFilter("id", "in", srcBillIds),
                        new QFilter("entry.id", "in", srcEntryIds)
                }, null);
        for (Row row : srcBills) {
            Long entryId = row.getLong("entry.id");

            // Keyed by source entry id, holding the pair (item1 quantity, item2 amount) that the
            // loop below reads.
            srcBillInfo.put(entryId, Tuple.create(row.getBigDecimal("entry.e_unwoffqty"), row.getBigDecimal("entry.e_unwoffnotaxamt")));
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isAdjust = bill.getBoolean("isadjust");
            boolean isSelfWoff = bill.getBoolean("isselfwoff");

            // The flag test repeats the first pass, so only the same bills are checked.
            if (isAdjust && isSelfWoff) {
                boolean isBasedAmt = bill.getBoolean("payproperty.isbasedonamt");
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
                String billNo = bill.getString("billno");
                String billName;
                if ("ar_busbill".equals(entityName)) {
                    // 暂估应收单
                    billName = ResManager.loadKDString("暂估应收单", "BusWoffBillQtyExcessValidator_0", "fi-arapcommon");
                } else {
                    // 暂估应付单
                    billName = ResManager.loadKDString("暂估应付单", "BusWoffBillQtyExcessValidator_1", "fi-arapcommon");
                }

                for (DynamicObject entry : entrys) {
                    // 源单分录id
                    long srcEntryId = entry.getLong("e_srcentryid");
                    // 匹配源单上的未冲回金额/数量-->判定比较
                    Tuple<BigDecimal, BigDecimal> tuple = srcBillInfo.get(srcEntryId);
                    if (tuple == null) {
                        // 容错处理-避免源单被删除
                        continue;
                    }
                    if (isBasedAmt) {
                        BigDecimal currentAmt = entry.getBigDecimal("e_amount");
                        BigDecimal srcUnWoffAmt = tuple.item2;

                        // 须与源单未冲回金额符号相反，且绝对值不超过源单未冲回金额
                        if (currentAmt.multiply(srcUnWoffAmt).compareTo(BigDecimal.ZERO) > 0 || currentAmt.abs().compareTo(srcUnWoffAmt.abs()) > 0) {
                            addMessage(dataEntity, String.format(
                                    ResManager.loadKDString("单据编号%1$s的金额超过源%2$s的未冲回金额，请修改。",
                                            "BusWoffBillQtyExcessValidator_2", "fi-arapcommon"),
                                    billNo, billName));
                            // Stops at the first failing entry, so the remaining entries of this
                            // bill are not checked.
                            break;
                        }
                    } else {
                        BigDecimal currentQty = entry.getBigDecimal("e_quantity");
                        BigDecimal srcUnWoffQty = tuple.item1;

                        // 须与源单未冲回数量符号相反，且绝对值不超过源单未冲回数量
                        if (currentQty.multiply(srcUnWoffQty).compareTo(BigDecimal.ZERO) > 0 || currentQty.abs().compareTo(srcUnWoffQty.abs()) > 0) {
                            addMessage(dataEntity, String.format(
                                    ResManager.loadKDString("单据编号%1$s的数量超过源%2$s的未冲回数量，请修改。",
                                            "BusWoffBillQtyExcessValidator_3", "fi-arapcommon"),
                                    billNo, billName));
                            break;
                        }
                    }
                }
            }
        }
    }

}
