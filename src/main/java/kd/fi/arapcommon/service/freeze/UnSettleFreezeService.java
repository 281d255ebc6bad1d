package kd.fi.arapcommon.service.freeze;

/**
 * 未结算关闭业务的冻结服务
 *
 */
public class UnSettleFreezeService extends FinApAuditFreezeService {

}
