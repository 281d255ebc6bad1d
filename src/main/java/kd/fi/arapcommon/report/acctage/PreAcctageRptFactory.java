package kd.fi.arapcommon.report.acctage;

/**
 * 预收（预付）账龄报表取数设置工厂
 */
public class PreAcctageRptFactory {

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
        if ("cas_recbill".equals(entity)) {
            return new PreAcctageRptRecBill();
        } else if ("cas_paybill".equals(entity)) {
            return new PreAcctageRptCasPay();
        }
        throw new IllegalArgumentException("no pre acctage report provider for " + entity);
    }
}
