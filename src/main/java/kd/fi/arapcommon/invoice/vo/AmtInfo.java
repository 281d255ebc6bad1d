/*
 * Serializable holder for the list of invoice detail lines, which starts as an empty list.
 */
package kd.fi.arapcommon.invoice.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 开票金额信息：开票明细行
 */
public class AmtInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 开票明细
     */
    private List<RecEntry> recentrys = new ArrayList<>(8);

    public List<RecEntry> getRecentrys() {
        return recentrys;
    }

    /**
     * Replaces the list itself; passing null makes getRecentrys return null.
     */
    public void setRecentrys(List<RecEntry> recentrys) {
        this.recentrys = recentrys;
    }
}
