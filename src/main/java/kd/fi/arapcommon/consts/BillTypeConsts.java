/*
 * Holds bill type ids and bill type numbers for financial AR and AP bills, business AR and AP
 * bills, retail loss bills and revenue-confirmation bills. It also maps some financial AR and AP
 * type ids to settlement bill type values from SettleBillTypeEnum. The static block fills that map
 * once, when the class is initialized, and getBillTypeMap exposes it.
 */
package kd.fi.arapcommon.consts;

import java.util.HashMap;
import java.util.Map;

import kd.fi.arapcommon.enums.SettleBillTypeEnum;

public class BillTypeConsts {

    /**
     * Keyed by bill type id. Only nine ids are mapped, so get returns null for any other id,
     * including ARFIN_SERSAL, APFIN_SALEFEE and APFIN_ASSET.
     */
    private static final Map<Long, String> billTypeMap;



    /**
     * Returns the same HashMap instance on every call, not a copy.
     */
    public static Map<Long, String> getBillTypeMap() {
        return billTypeMap;
    }

    // 应收
    public static final Long ARFIN_STANDARD =580977310207850496L;

    public static final Long ARFIN_EXPENSE =580979143756231680L;

    public static final Long ARFIN_OTR =580984824236356608L;

    public static final Long ARFIN_BORROW =580986938819884032L;

    public static final Long ARFIN_SERSAL = 735268140732146688L;

    public static final String ARFIN_STANDARD_NUM ="arfin_standard_BT_S";

    public static final String ARFIN_EXPENSE_NUM ="arfin_expense_BT_S";

    public static final String ARFIN_OTR_NUM = "arfin_other_BT_S";

    public static final String ARFIN_BORROW_NUM = "arfin_borrowar_BT_S";

    public static final String ARFIN_SERSAL_NUM = "arfin_sersal_BT_S";

    // 应付
    // 采购发票
    public static final Long APFIN_PUR = 535198337297582080L;
    // 费用应付单
    public static final Long APFIN_FEE = 535200219214678016L;
    // 其他应付
    public static final Long APFIN_OTR = 535201617830512640L;
    /**
     * This id is mapped to SettleBillTypeEnum.APBORROW in the static block.
     */
    public static final Long APFIN_BORROW = 535203350950479872L;
    // 采购费用
    public static final Long APFIN_PURFEE = 688848270033699840L;
    // 销售费用应付单
    public static final Long APFIN_SALEFEE = 1732559174216213504L;
    // 应付单(资产)
    public static final Long APFIN_ASSET = 912053011704994816L;

    /**
     * These numbers pair with the ids above; the product and service numbers have no id constant.
     */
    public static final String APFIN_PUR_NUM = "ApFin_pur_BT_S";
    public static final String APFIN_FEE_NUM = "ApFin_fee_BT_S";
    public static final String APFIN_OTR_NUM = "ApFin_other_BT_S";
    public static final String APFIN_BORROW_NUM = "ApFin_borr_BT_S";
    public static final String APFIN_PURFEE_NUM = "ApFin_purfee_BT_S";
    public static final String APFIN_SALEFEE_NUM = "ApFin_salefee_BT_S";
    public static final String APFIN_PRODUCT_NUM = "ApFin_product_BT_S";
    public static final String APFIN_SERVICE_NUM = "ApFin_service_BT_S";
    public static final String APFIN_ASSET_NUM = "ap_finapbill_asset_BT_S";
    // 业务应收
    public static final Long ARBUS_STANDARD =676495785168226304L;

    // 业务应付
    // 采购发票
    public static final Long APBUS_STADPUR = 683777200847102976L;
    // 销售费用应付单
    public static final Long APBUS_SALEFEE = 1732528341409358848L;

    public static final String APBUS_PUR_NUM = "ap_busbill_stadpur_BT_S";
    // 费用应付单（付费）
    public static final String APBUS_FEEPUR_NUM = "ap_busbill_feepur_BT_S";
    // 采购费用
    public static final String APBUS_PURFEE_NUM = "ap_busbill_purfee_BT_S";
    // 销售费用应付单
    public static final String APBUS_SALEFEE_NUM = "ap_busbill_salefee_BT_S";
    // 其他应付单（付费）
    public static final String APBUS_OTHER_NUM = "ap_busbill_other_BT_S";
    // 零售定损单
    public static final Long LOSS_HEAD =625911066479582208L;
    public static final Long LOSS_ENTRY =625925735319624704L;
    public static final Long LOSS_PLANENTRY =625935704785968128L;
    // 标准应收
    public static final String AR_REVCFM_STD_NUM = "ar_revcfmbill_standard_BT_S";
    // 其他应收
    public static final String AR_REVCFM_OTR_NUM = "ar_revcfmbill_other_BT_S";
    //费用应收
    public static final String AR_REVCFM_FEE_NUM = "ar_revcfmbill_fee_BT_S";
    //服务应收
    public static final String AR_REVCFM_SVC_NUM = "ar_revcfmbill_service_BT_S";
    /**
     * This number pairs with AR_REVCFM_BORROW below; the other revenue-confirmation types have
     * numbers only.
     */
    public static final String AR_REVCFM_BORROW_NUM = "ar_revcfmbill_borrowar_BT_S";
    public static final Long AR_REVCFM_BORROW = 1630607827666462720L;

    // 需在上方单据类型常量初始化之后执行
    static {
        // Static initializers run in textual order, and these Long fields are not compile-time
        // constants. Placed above the declarations, this block would read them as null and every
        // key would be null.
        billTypeMap = new HashMap<>();
        billTypeMap.put(ARFIN_STANDARD, SettleBillTypeEnum.STANDARD.getValue());
        billTypeMap.put(ARFIN_EXPENSE, SettleBillTypeEnum.EXPENSE.getValue());
        billTypeMap.put(ARFIN_OTR, SettleBillTypeEnum.OTHERAR.getValue());
        billTypeMap.put(ARFIN_BORROW, SettleBillTypeEnum.ARBORROW.getValue());

        // Financial AP types get their values here; the AP types without a put stay unmapped.
        billTypeMap.put(APFIN_PUR, SettleBillTypeEnum.PURCHASE.getValue());
        billTypeMap.put(APFIN_FEE, SettleBillTypeEnum.FEE.getValue());
        billTypeMap.put(APFIN_OTR, SettleBillTypeEnum.OTHERAP.getValue());
        billTypeMap.put(APFIN_BORROW, SettleBillTypeEnum.APBORROW.getValue());
        billTypeMap.put(APFIN_PURFEE, SettleBillTypeEnum.PURFEEAP.getValue());
    }
}
