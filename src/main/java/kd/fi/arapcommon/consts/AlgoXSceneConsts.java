/*
 * Holds AlgoX scene names used to label queries. They cover settlement-policy lookups, business
 * write-off relation lookups and aging-agreement lookups. They also cover the inner and outer
 * queries of AP and AR aging on business and financial bases.
 */
package kd.fi.arapcommon.consts;

public class AlgoXSceneConsts {
    //结算政策查询
    public static final String SETTLE_SCHEME_QUERY = "settleschemequery";
    //业务核销关系查询
    public static final String BUSWOFF_QUERY = "buswoffquery";
    //账龄协议查询
    public static final String ACCTAGR_QUERY = "acctagequery";
    //AP账龄计算(业务口径)内层取数
    public static final String NEWACCTAGE_AP_BUS_IDQUERY = "newacctage_ap_bus_idquery";
    //AP账龄计算(业务口径)外层取值
    public static final String NEWACCTAGE_AP_BUS_WOFFIDQUERY = "newacctage_ap_bus_woffidquery";
    //AR账龄计算(业务口径)内层取数
    public static final String NEWACCTAGE_AR_BUS_IDQUERY = "newacctage_ar_bus_idquery";
    //AR账龄计算(业务口径)外层取值
    public static final String NEWACCTAGE_AR_BUS_WOFFIDQUERY = "newacctage_ar_bus_woffidquery";
    //AP账龄计算(财务口径)内层取数
    public static final String NEWACCTAGE_AP_FIN_IDQUERY = "newacctage_ap_fin_idquery";
    //AR账龄计算(财务口径)内层取数
    public static final String NEWACCTAGE_AR_FIN_IDQUERY = "newacctage_ar_fin_idquery";
}
