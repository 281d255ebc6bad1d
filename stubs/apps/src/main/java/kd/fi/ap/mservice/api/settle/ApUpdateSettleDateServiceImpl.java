/*
 * Stand-in for the AP application (see README.md): the settle-date update API on AP settle records.
 */
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.AbstractUpdateSettleDateService;

public class ApUpdateSettleDateServiceImpl extends AbstractUpdateSettleDateService {

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected String getInitEntity() {
        return "ap_init";
    }
}
