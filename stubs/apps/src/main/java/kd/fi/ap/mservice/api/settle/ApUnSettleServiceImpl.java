/*
 * Stand-in for the AP application (see README.md): the unsettle API on AP settle records.
 */
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.AbstractUnSettleService;

public class ApUnSettleServiceImpl extends AbstractUnSettleService {

    @Override
    public String getSettleRecordEntity() {
        return "ap_settlerecord";
    }
}
