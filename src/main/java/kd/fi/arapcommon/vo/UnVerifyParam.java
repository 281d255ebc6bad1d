/*
 * Holds one option for reversing verification; the flag defaults to false until setRedVerifyRecord
 * is called.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 反核销参数
 */
public class UnVerifyParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否反核销负数（红字）核销记录
     */
    private boolean redVerifyRecord;

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public void setRedVerifyRecord(boolean redVerifyRecord) {
        this.redVerifyRecord = redVerifyRecord;
    }
}
