/*
 * Stand-in for the AR application (see README.md): the settle-date update API on AR settle records.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.arapcommon.api.settle.AbstractUpdateSettleDateService;

public class ArUpdateSettleDateServiceImpl extends AbstractUpdateSettleDateService {

    @Override
    protected String getSettleRecordEntity() {
        return "ar_settlerecord";
    }

    @Override
    protected String getInitEntity() {
        return "ar_init";
    }
}
