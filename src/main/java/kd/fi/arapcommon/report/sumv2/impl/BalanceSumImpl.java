package kd.fi.arapcommon.report.sumv2.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * Builds the source-block filter for the balance part of the summary report: only the balances of
 * each org's last close before the start date are read. Without any close record no balance row is
 * read and the journals carry the whole history.
 */
public class BalanceSumImpl {
    protected SumRptParam param;

    public BalanceSumImpl(SumRptParam param) {
        this.param = param;
    }

    /**
     * The close filter comes first and any existing block filter is ANDed onto it.
     */
    public void modifyBlock(SrcBlockConf blockConf) {
        // An empty id set makes the "in" condition match no balance row, so only journals remain.
        QFilter filter = new QFilter("closeid", "in", getCloseIds());
        QFilter dataFs = blockConf.getDataFs();
        if (dataFs != null) {
            filter.and(dataFs);
        }
        blockConf.setDataFs(filter);
        blockConf.setAllowNotMatch(true);
    }

    /**
     * 各组织期初所在的关账记录ID
     */
    private Set<Long> getCloseIds() {
        // Ids are gathered across all orgs. Only the inner map keys are used as close ids, and
        // duplicates collapse in the set.
        Set<Long> closeIds = new HashSet<>(8);
        Map<Long, Map<Long, Date>> closeInfoMap = param.getCloseInfoMap();
        if (closeInfoMap != null) {
            for (Map<Long, Date> closeMap : closeInfoMap.values()) {
                closeIds.addAll(closeMap.keySet());
            }
        }
        return closeIds;
    }
}
