package kd.fi.arapcommon.vo;

/**
 * 参与核销的单据行，核销取数与结算相同
 */
public class BillVerifyVO extends BillSettleVO {
}
