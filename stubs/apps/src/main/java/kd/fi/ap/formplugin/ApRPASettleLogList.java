/*
 * Stand-in for the AP application (see README.md): the AP RPA settle log list plug-in and the AP entities
 * it links to.
 */
package kd.fi.ap.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.form.BaseRPASettleLogList;

public class ApRPASettleLogList extends BaseRPASettleLogList {

    @Override
    protected Map<String, String> rpaSttleEntityMap() {
        Map<String, String> map = new HashMap<>(8);
        map.put("rpaSttleLogEntity", "ap_rpa_settlelog");
        map.put("schemeBillEntity", "ap_rpa_settlescheme");
        map.put("settleRecord", "ap_settlerecord");
        map.put("finBillEntity", "ap_finapbill");
        map.put("casBillEntity", "cas_paybill");
        return map;
    }
}
