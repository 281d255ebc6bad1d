/*
 * Picks the pre-aging report provider for a bill entity and creates a new instance on each call.
 * cas_recbill and cas_paybill get providers from this package, while ap_paidbill's provider is
 * created by class name through TypesContainer. Any other entity, null included, raises
 * IllegalArgumentException.
 */
package kd.fi.arapcommon.report.acctage;

import kd.bos.dataentity.TypesContainer;

/**
 * 预收（预付）账龄报表取数设置工厂
 */
public class PreAcctageRptFactory {

    private static final String AP_PAIDBILL_PROVIDER = "kd.fi.ap.report.PreAcctageRptPaidBill";

    private PreAcctageRptFactory() {
    }

    /**
     * 单据类型对应的取数设置
     *
     * @param entity 单据实体标识
     * @return 取数设置
     * @throws IllegalArgumentException 没有该单据类型的取数设置时
     */
    public static IPreAcctageRptProvider getPerAcctageRptProvider(String entity) {
        // The literal is compared with equals, so a null entity falls through every branch to the
        // exception.
        if ("cas_recbill".equals(entity)) {
            return new PreAcctageRptRecBill();
        } else if ("cas_paybill".equals(entity)) {
            return new PreAcctageRptCasPay();
        } else if ("ap_paidbill".equals(entity)) {
            // 付款（已付款单）的取数设置由应付应用提供
            return (IPreAcctageRptProvider) TypesContainer.createInstance(AP_PAIDBILL_PROVIDER);
        }
        throw new IllegalArgumentException("no pre acctage report provider for " + entity);
    }
}
