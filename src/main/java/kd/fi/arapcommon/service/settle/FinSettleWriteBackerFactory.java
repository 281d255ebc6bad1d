/*
 * Picks the object that writes settlement results back to payable or receivable bills, based on
 * the scheme's settle relation. Each call creates a new write-backer, so callers never share one.
 * Relations are tested in a fixed order: transfer, then write-off, then the self relation. The
 * self relation gets the adjust write-backer only when the scheme matches only by bill links.
 * Anything else, including a null relation, gets the general write-backer.
 */
package kd.fi.arapcommon.service.settle;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.settle.writeback.FinApAdjustSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinApSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinApTransferSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinApWriteOffSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinArAdjustSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinArSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinArTransferSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.FinArWriteOffSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinSettleWriteBackerFactory {

    public static ISettleWriteBacker getFinApSettleWriteBacker(SettleSchemeVO scheme) {
        ISettleWriteBacker writeBacker;
        // The enum value is the receiver of equals, so a null settle relation just fails each test
        // and ends in the default branch.
        if (SettleRelationEnum.PAYTRANS.getValue().equals(scheme.getSettleRelation())) {
            writeBacker = new FinApTransferSettleWriteBacker();
        } else if (SettleRelationEnum.APWRITEOFF.getValue().equals(scheme.getSettleRelation())) {
            writeBacker = new FinApWriteOffSettleWriteBacker();
        } else if (SettleRelationEnum.APSELF.getValue().equals(scheme.getSettleRelation()) && scheme.isOnlyByBotp()) {
            writeBacker = new FinApAdjustSettleWriteBacker();
        } else {
            writeBacker = new FinApSettleWriteBacker();
        }
        return writeBacker;
    }

    public static ISettleWriteBacker getFinArSettleWriteBacker(SettleSchemeVO scheme) {
        ISettleWriteBacker writeBacker;
        if (SettleRelationEnum.ARTRANSFER.getValue().equals(scheme.getSettleRelation())) {
            writeBacker = new FinArTransferSettleWriteBacker();
        } else if (SettleRelationEnum.ARWRITEOFF.getValue().equals(scheme.getSettleRelation())) {
            writeBacker = new FinArWriteOffSettleWriteBacker();
        } else if (SettleRelationEnum.ARSELF.getValue().equals(scheme.getSettleRelation()) && scheme.isOnlyByBotp()) {
            writeBacker = new FinArAdjustSettleWriteBacker();
        } else {
            writeBacker = new FinArSettleWriteBacker();
        }
        return writeBacker;
    }

}
