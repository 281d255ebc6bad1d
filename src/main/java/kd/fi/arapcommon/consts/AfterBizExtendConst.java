/*
 * Holds string keys for the extension points used when collected invoices are turned into batch
 * invoices.
 */
package kd.fi.arapcommon.consts;

public class AfterBizExtendConst {
    //【AR+AP】收票登记生成批量应收发票
    public static final String FINAP_COLLECT_INVOICE = "finap_collect_invoice";
    //业务扩展点
    public static final String APPLY_COLLECT_INVOICE = "apply_collect_invoice";
}
