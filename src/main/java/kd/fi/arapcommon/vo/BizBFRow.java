/*
 * Immutable row whose values are all set once by the constructor. Getters expose the source and
 * target bill ids and table ids.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 单据关联关系（T_BOTP_BillTracker）的一行：源单和目标单的表和单据
 */
public class BizBFRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 源单 id
     */
    private Long sBillId;

    /**
     * 源单表 id
     */
    private Long sTableId;

    /**
     * 目标单表 id
     */
    private Long tTableId;

    /**
     * 目标单 id
     */
    private Long tBillId;

    /**
     * The argument order is id, source bill, source table, target table, target bill. The tables
     * sit between the two bill ids, so a swap at a call site is easy to miss.
     */
    public BizBFRow(Long id, Long sBillId, Long sTableId, Long tTableId, Long tBillId) {
        this.id = id;
        this.sBillId = sBillId;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tBillId = tBillId;
    }

    /**
     * Getter names have irregular casing, such as getsBillid and getTbillId, and must be called
     * exactly as spelled.
     */
    public Long getsBillid() {
        return sBillId;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public Long getTbillId() {
        return tBillId;
    }
}
