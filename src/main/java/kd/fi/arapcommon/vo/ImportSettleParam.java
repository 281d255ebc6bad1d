/*
 * Serializable flag holder. disposeImportBill is false unless set, so by default imported bills
 * are not processed.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 引入结算的参数
 */
public class ImportSettleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否处理引入的单据
     */
    private boolean disposeImportBill;

    public boolean isDisposeImportBill() {
        return disposeImportBill;
    }

    public void setDisposeImportBill(boolean disposeImportBill) {
        this.disposeImportBill = disposeImportBill;
    }
}
