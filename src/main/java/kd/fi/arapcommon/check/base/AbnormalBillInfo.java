/*
 * Holds one bill that a data check found abnormal: its ID, number, entity key and message.
 * AbstractDataCheck.checkBatch creates one for each failing result. DataCheckHelper copies the ID,
 * number and message into a result sub-entry row but does not copy the entity key.
 */
package kd.fi.arapcommon.check.base;

import java.io.Serializable;

/**
 * 数据检查发现的异常单据：单据ID、编号、单据类型和异常信息
 */
public class AbnormalBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据ID
     */
    private Long billId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据类型（实体标识）
     */
    private String billEntity;

    /**
     * 异常信息
     */
    private String errorMessage;

    /**
     * Leaves every field null; values then come only through the setters.
     */
    public AbnormalBillInfo() {
    }

    public AbnormalBillInfo(Long billId, String billNo, String billEntity, String errorMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.billEntity = billEntity;
        this.errorMessage = errorMessage;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
