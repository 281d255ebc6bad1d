/*
 * Returns the outcome of a settle call: the primary keys of settlement records it produced or
 * handled, plus a free-form data object. The key list starts empty, not null.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 结算（反结算、核销）接口的结果
 */
public class SettleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 生成（或处理）的结算记录主键
     */
    private List<Object> settleRecordPKs = new ArrayList<>(2);

    /**
     * 附加信息，如没有可处理的结算记录时的提示
     */
    private Object data;

    public List<Object> getSettleRecordPKs() {
        return settleRecordPKs;
    }

    /**
     * Replaces the list, so passing null makes getSettleRecordPKs return null.
     */
    public void setSettleRecordPKs(List<Object> settleRecordPKs) {
        this.settleRecordPKs = settleRecordPKs;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
