package kd.fi.arapcommon.service.freeze;

/**
 * 付款单核销退款单执行解冻
 */
public class CancelRefundAndRenoteUnFreezeService extends ConfirmPayFreezeService {

}
