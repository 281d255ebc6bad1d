/*
 * Stand-in for the AP application (see README.md): its liquidation settle template (relation liqsettle, the
 * class SettleServiceFactory names for it), which the AP application runs when a liquidation bill clears finance
 * payables. Finance payables (main) are settled against the liquidation bills made
 * from them (asst, matched by source bill on a liquidation scheme) as the pay settle template does, and written
 * back by the project's liquidation write-backer.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.settle.writeback.FinApLiquSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.SettleWriteBackerParam;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class LiquidationSettleService extends ApPaySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APLIQUIDATIONSETTLE.getValue();
    }

    protected ISettleWriteBacker getMainWriteBacker() {
        return new FinApLiquSettleWriteBacker();
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        ISettleWriteBacker writeBacker = getMainWriteBacker();
        writeBacker.initParam(new SettleWriteBackerParam(scheme, getMainEntity()));
        writeBacker.writeBackAsMain(voList);
    }
}
