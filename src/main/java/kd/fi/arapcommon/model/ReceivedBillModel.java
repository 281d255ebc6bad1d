package kd.fi.arapcommon.model;

/**
 * 已收款单（ar_receivedbill）：收款处理在应收的结算单据，收款类型即款项性质
 */
public class ReceivedBillModel extends BillModel {

    public ReceivedBillModel() {
        // Must equal the key this class is registered under in BillModelFactory.
        entityKey = "ar_receivedbill";

        // 单据头的字段key定义
        HEAD_BIZDATE = "bizdate";
        HEAD_ASSTACTTYPE = "asstacttype";
        HEAD_ASSTACT = "asstact";
        // The receipt type takes the place of the payment property.
        HEAD_PAYPROPERTY = "rectype";
        HEAD_DEPARTMENT = "department";
        // Manual settle reads the received bill's remark under "description".
        HEAD_REMARK = "description";
        // HEAD_LOCALAMT is not set here, so it keeps the base-class value.
        HEAD_AMOUNT = "recamount";
        HEAD_SOURCEBILLTYPE = "sourcebilltype";

        // 单据体的字段key定义
        ENTRY = "entry";
        // Built from ENTRY once here, so these must be rebuilt if ENTRY changes.
        ENTRY_PK = ENTRY + ".id";
        E_SEQ = ENTRY + ".seq";
        E_MATERIAL = "e_material";
        E_EXPENSEITEM = "e_expenseitem";
        E_PROJECT = "project";
        E_AMOUNT = "e_amount";
        // The local amount of a received row is "e_localamount", not the "e_localamt" of the
        // other bills.
        E_LOCALAMT = "e_localamount";
        E_SETTLEDAMT = "e_settledamt";
        E_UNSETTLEAMT = "e_unsettledamt";
        E_COREBILLTYPE = "e_corebilltype";
        E_COREBILLNO = "e_corebillno";
        E_COREBILLENTRYSEQ = "e_corebillentryseq";
    }
}
