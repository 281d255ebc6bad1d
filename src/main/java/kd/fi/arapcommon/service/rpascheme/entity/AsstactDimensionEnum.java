/*
 * Ties each of four bill entity keys to the query field that selects that bill's counterparty.
 * Every field is aliased as asstactid, so callers read one column name whatever the bill.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

/**
 * RPA智能结算的往来维度：各单据的往来户字段，查询时统一取别名 asstactid
 */
public enum AsstactDimensionEnum {

    /**
     * 财务应付单
     */
    FINAPBILL("ap_finapbill", "asstact.id as asstactid"),

    /**
     * 财务应收单
     */
    FINARBILL("ar_finarbill", "asstact.id as asstactid"),

    /**
     * 付款单
     */
    PAYBILL("cas_paybill", "payee as asstactid"),

    /**
     * 收款单
     */
    RECBILL("cas_recbill", "payer as asstactid");

    private final String billKey;

    private final String asstactKey;

    AsstactDimensionEnum(String billKey, String asstactKey) {
        this.billKey = billKey;
        this.asstactKey = asstactKey;
    }

    public String getBillKey() {
        return billKey;
    }

    public String getAsstactKey() {
        return asstactKey;
    }

    /**
     * 获取单据的往来维度查询字段
     *
     * @param billKey 单据标识
     * @return 往来维度查询字段，不支持的单据返回 null
     */
    public static String getAsstactKey(String billKey) {
        // Scans the four constants in declaration order. The stored billKey is the receiver of
        // equals, so a null or unknown argument matches nothing and returns null.
        for (AsstactDimensionEnum dimension : values()) {
            if (dimension.billKey.equals(billKey)) {
                return dimension.asstactKey;
            }
        }
        return null;
    }
}
