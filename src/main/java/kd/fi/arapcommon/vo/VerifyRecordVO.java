/*
 * Extends SettleRecordVO with a second list, vrEntrys, which is kept apart from the inherited
 * entrys and starts empty.
 */
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 核销记录VO：在结算记录的基础上带核销明细
 */
public class VerifyRecordVO extends SettleRecordVO {

    private static final long serialVersionUID = 1L;

    /**
     * 核销明细（辅方）
     */
    private List<VerifyRecordEntryVO> vrEntrys = new ArrayList<>(2);

    public List<VerifyRecordEntryVO> getVrEntrys() {
        return vrEntrys;
    }

    /**
     * Replaces the list; null is stored as given.
     */
    public void setVrEntrys(List<VerifyRecordEntryVO> vrEntrys) {
        this.vrEntrys = vrEntrys;
    }
}
