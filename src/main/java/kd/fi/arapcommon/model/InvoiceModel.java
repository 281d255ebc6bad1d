/*
 * Gives the invoice its own set of field key strings. Buyer, seller, checker and type keys are
 * declared with their values, and the constructor rebinds keys inherited from BillModel for the
 * header and the entry. A caller that reads a key from this model gets the invoice's name, which
 * can differ from other models: the core source bill id key is corebillid here but e_corebillid in
 * RevCfmBillModel.
 */
package kd.fi.arapcommon.model;

/**
 * 发票
 * 
 */
public class InvoiceModel extends BillModel {

    /* 购方信息 */
    public String HEAD_BUYERTIN = "buyertin";
    public String HEAD_BUYERADDR = "buyeraddr";
    public String HEAD_BUYERTEL = "buyertel";
    public String HEAD_BUYERBANK = "buyerbank";
    public String HEAD_BUYERACCT = "buyeracct";
    public String HEAD_BUYER = "buyer";// 购货单位

    /* 销方信息 */
    public String HEAD_SELLERTIN = "sellertin";
    public String HEAD_SELLERADDR = "selleraddr";
    public String HEAD_SELLERTEL = "sellertel";
    public String HEAD_SELLERBANK = "sellerbank";
    public String HEAD_SELLERACCT = "selleracct";

    public String HEAD_CHECKER = "checker";
    public String HEAD_DRAWER = "drawer";
    /**
     * Explicitly null, as is the original graph URL key below, so code that looks up a key through
     * this model must check for null before using it.
     */
    public String HEAD_PAYEE = null;

    public String HEAD_ORIGINALGRAPHURL = null;
    public String HEAD_INVOICETYPE = "invoicetype";
    public String HEAD_INVOICETYPEVIEW = "invoicetypeview";
    public String HEAD_EXPENSE = "expense";
    public String HEAD_PASSWORD = "password";//防伪码
    public String HEAD_SERIALNO = "serialno";
    public String HEAD_INVOICESTATUS = "invoicestatus";
    /**
     * Kept apart from HEAD_BUYER, so the buyer unit and the buyer name are two separate keys.
     */
    public String HEAD_BUYERNAME = "buyername";
    public String E_TAXCLASS = "e_taxclass";
    public String E_INVSPECTYPE = "e_invspectype";
    
    public InvoiceModel() {
        // 单据头的字段key定义
        HEAD_BIZTYPEF7="biztypef7";
        HEAD_REMARK = "remark";
        HEAD_INVOICENO = "invoiceno";
        HEAD_ASSTACTTYPE = "asstacttype";
        HEAD_ASSTACT = "asstact";
        HEAD_PAYCOND = "paycond";
        HEAD_BIZTYPE = "biztype";

        HEAD_INVOICECODE = "invoicecode";
        HEAD_AMOUNT = "amount";
        HEAD_TAX = "tax";

        HEAD_LASTUPDATEUSER = "lastupdateuser";
        HEAD_LASTUPDATETIME = "lastupdatetime";
        HEAD_SOURCEBILLID = "sourcebillid"; //源单id
        HEAD_ISARCHIVE = "isarchive"; //区分历史表与在途表，在途--false  历史--true
        HEAD_SOURCEBILLTYPE = "sourcebilltype";//单据来源
        HEAD_IMAGENO = "imageno";
        HEAD_ISINCLUDETAX = "isincludetax";
        HEAD_ISFX="isfx";
        
        // 单据体的字段key定义
        ENTRY = "entry";
        // Both the sequence path and the primary-key path begin with the ENTRY value, so renaming
        // ENTRY means renaming these two as well.
        E_SEQ = "entry.seq";
        ENTRY_PK = "entry.id";
        E_TAX        = "e_tax";
        E_TAXRATEID         = "taxrateid";//本期税率
        E_AMOUNT  = "e_amount";//本期明细不含税金额
        E_SOURCEBILLID        = "e_sourcebillid";
        E_SOURCEBILLENTRYID = "e_sourcebillentryid";
        
        E_COREBILLID="corebillid"; // 核心源单
    	E_COREBILLENTRYID="corebillentryid"; // 核心源单分录id
		
	    //入账科目关联的合同单据
    	E_CONBILLENTITY="e_conbillentity"; // 合同单据类型
    	E_CONBILLROWNUM="e_conbillrownum"; // 合同行号
    	E_CONBILLNUMBER="e_conbillnumber"; // 合同单号
    	E_CONBILLID="e_conbillid"; // 合同单据id
    	E_CONBILLENTRYID="e_conbillentryid"; // 合同单据分录id
    }
}
