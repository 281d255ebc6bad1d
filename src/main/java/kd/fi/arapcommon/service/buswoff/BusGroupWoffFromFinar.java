/*
 * Extends receivable core-bill write-off to group write-off. It switches the mode to GROUPCOREBILL
 * and reads the "ar_0041" app parameter instead of "ar_0042". It also requires finance and
 * business entries to agree on group number and group sequence. The business-bill query is
 * narrowed to the group values found on the finance rows.
 */
package kd.fi.arapcommon.service.buswoff;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.bus.WoffModeEnum;

public class BusGroupWoffFromFinar extends BusCoreBillWoffFromFinar {
    @Override
    protected void initBusWoffParam(Set<Long> billIds) {
        super.initBusWoffParam(billIds);
        // This must follow the super call, which creates busWoffParam in COREBILL mode; the mode
        // is then overwritten on that object.
        busWoffParam.setWoffMode(WoffModeEnum.GROUPCOREBILL);
    }

    @Override
    protected Map<Long, QFilter> getQFilterByAppParameters(List<Long> orgIds) {
        //应用参数-成组核销
        return BusWoffHelper.getQFilterByAppParameters(Boolean.TRUE,
                orgIds, "ap_004", "ar_0041", "ar0041_conditionvalue", busWoffParam.getBusEntity());
    }

    @Override
    protected Map<String, String> getOtherMatchField() {
        // The inherited pairs are merged in after the group pairs, so an inherited entry with the
        // same finance key replaces the group one.
        Map<String, String> matchFieldMapCommon = super.getOtherMatchField();
        Map<String, String> matchFieldMap = new HashMap<>(2);
        //业务单成组号--财务单成组号
        matchFieldMap.put(finModel.ENTRY + ".groupnumber", busModel.ENTRY + ".groupnumber");
        //业务单成组流水号--财务单成组流水号
        matchFieldMap.put(finModel.ENTRY + ".groupseq", busModel.ENTRY + ".groupseq");
        matchFieldMap.putAll(matchFieldMapCommon);
        return matchFieldMap;
    }

    @Override
    protected QFilter getSrcBusQFilter(DataSet finDataSet) {
        QFilter filter = super.getSrcBusQFilter(finDataSet);
        if (filter == null) {
            return null;
        }
        Set<String> groupNumberSet = new HashSet<>(8);
        Set<String> groupSeqSet = new HashSet<>(8);

        // Iterates a copy, so finDataSet itself is not traversed here.
        for (Row row : finDataSet.copy()) {
            String groupnumber = row.getString(finModel.ENTRY + ".groupnumber");
            String groupseq = row.getString(finModel.ENTRY + ".groupseq");

            // A row counts only when both values are present. For example, rows (G1,S1),
            // (G1,empty) and (G2,S2) yield numbers {G1,G2} and sequences {S1,S2}.
            if (!StringUtils.isEmpty(groupnumber) && !StringUtils.isEmpty(groupseq)) {
                groupNumberSet.add(groupnumber);
                groupSeqSet.add(groupseq);
            }
        }

        // Each field gets its own "in" condition, so the query can return a number/sequence mix
        // such as G1 with S2. The exact pairing comes from the match fields above.
        if (!ObjectUtils.isEmpty(groupNumberSet) && !ObjectUtils.isEmpty(groupSeqSet)) {
            filter.and(busModel.ENTRY + ".groupnumber", "in", groupNumberSet)
                    .and(busModel.ENTRY + ".groupseq", "in", groupSeqSet);
        } else {
            // No finance row carries a full group key, so a null filter is returned, just as when
            // the parent returns null.
            filter = null;
        }
        return filter;
    }
}
