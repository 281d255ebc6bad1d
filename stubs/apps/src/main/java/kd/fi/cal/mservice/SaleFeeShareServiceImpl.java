/*
 * Stand-in for the cost application of the host (see README.md): its sales fee share, which after sharing a
 * fee to sales-out rows (or taking shares back) hands the performance costs to the AR service
 * PerformanceCostsDisposeFeeShareECService (cloud fi, app ar), bound in metadata.
 */
package kd.fi.cal.mservice;

import java.util.HashSet;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

/** 销售费用分摊: the sales-out rows whose fee share changed, and the share records taken back (none when kept). */
public class SaleFeeShareServiceImpl {

    public static void dispose(List<Long> saloutIds, List<Long> saloutEntryIds, List<Long> recordIds, boolean reserve) {
        CommonParam param = new CommonParam();
        param.put("ids", new HashSet<>(saloutIds));
        param.put("entryids", new HashSet<>(saloutEntryIds));
        param.put("recordids", new HashSet<>(recordIds));
        param.put("isreserve", reserve);
        ECServiceHelper.beginAndRegister("cal_feeshare", null, "fi", "ar", "PerformanceCostsDisposeFeeShareECService",
                param, saloutIds.isEmpty() ? "0" : String.valueOf(saloutIds.get(0)));
    }
}
