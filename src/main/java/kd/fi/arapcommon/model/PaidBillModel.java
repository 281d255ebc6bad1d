package kd.fi.arapcommon.model;

/**
 * 已付款单（ap_paidbill）：付款处理在应付的结算单据，收款人即往来户，款项类型即款项性质
 */
public class PaidBillModel extends BillModel {

    /** 收款人名称 */
    public String HEAD_PAYEENAME = "payeename";

    public PaidBillModel() {
        // Must equal the key this class is registered under in BillModelFactory.
        entityKey = "ap_paidbill";

        // 单据头的字段key定义
        HEAD_BIZDATE = "bizdate";
        // Payee type and payee take the place of contact type and contact for this bill.
        HEAD_ASSTACTTYPE = "payeetype";
        HEAD_ASSTACT = "payee";
        HEAD_PAYPROPERTY = "paymenttype";
        HEAD_DEPARTMENT = "department";
        // The remark of a paid bill is its usage; manual settle renames "description" to it.
        HEAD_REMARK = "usage";
        // The head amount is the actual paid amount, matching the entry's e_actamt.
        HEAD_AMOUNT = "actpayamt";
        HEAD_LOCALAMT = "localamt";
        HEAD_SOURCEBILLTYPE = "sourcebilltype";

        // 单据体的字段key定义
        ENTRY = "entry";
        // Built from ENTRY once here, so these must be rebuilt if ENTRY changes.
        ENTRY_PK = ENTRY + ".id";
        E_SEQ = ENTRY + ".seq";
        E_MATERIAL = "e_material";
        E_EXPENSEITEM = "e_expenseitem";
        E_PROJECT = "project";
        // The actual paid amount of a row is what settlement treats as its payable amount.
        E_AMOUNT = "e_actamt";
        E_LOCALAMT = "e_localamt";
        E_SETTLEDAMT = "e_settledamt";
        E_UNSETTLEAMT = "e_unsettledamt";
        E_COREBILLTYPE = "e_corebilltype";
        E_COREBILLNO = "e_corebillno";
        E_COREBILLENTRYSEQ = "e_corebillentryseq";
    }
}
