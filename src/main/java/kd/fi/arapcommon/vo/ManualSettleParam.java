/*
 * Plain settable options for one manual settlement run: the organization, an optional date, flags
 * that each default to false until set, and which entry level to settle on.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 手工结算参数
 */
public class ManualSettleParam implements Serializable {

    /**
     * Fixed at 1L; changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 结算组织
     */
    private Object orgPk;

    /**
     * 结算日期，为空时按单据确定
     */
    private Date settleDate;

    /**
     * 是否逐单结算
     */
    private boolean singleSettle;

    /**
     * 是否按合计金额结算（由服务分摊到各行）
     */
    private boolean total;

    /**
     * 是否先自身红蓝对冲
     */
    private boolean settleSelfFirst;

    /**
     * 结算分录：1 明细分录，2 计划分录
     */
    private int settleEntryParam = 1;

    /**
     * 是否异币别结算
     */
    private boolean diffCurrencySettle;

    public Object getOrgPk() {
        return orgPk;
    }

    /**
     * Typed as Object, so any key form is accepted; nothing here checks or converts it.
     */
    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setSingleSettle(boolean singleSettle) {
        this.singleSettle = singleSettle;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public void setSettleSelfFirst(boolean settleSelfFirst) {
        this.settleSelfFirst = settleSelfFirst;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    /**
     * Starts at 1 (detail entries); any int is stored as given, so values other than 1 and 2 are
     * not rejected here.
     */
    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    /**
     * Defaults to false, so same-currency settlement applies unless this is set.
     */
    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }
}
