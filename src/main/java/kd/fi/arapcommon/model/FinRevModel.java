/*
 * Binds the receivable bill's field keys. The constructor writes string keys into slots inherited
 * from BillModel, and the fields declared here add keys that only this model and its subclasses
 * carry. RevCfmBillModel extends this class, so its constructor runs after this one and keeps
 * every key set here that it does not reassign.
 */
package kd.fi.arapcommon.model;

/**
 * 财务应收单结果子项
 * 
 */
public class FinRevModel extends BillModel {
	
    /**
     * Public and non-final like every key here, so any holder of the instance can rebind it, and
     * the change reaches only that instance.
     */
    public String E_ISALLVERIFY = "e_isallverify";
    
    // 核销基本计量单位数量
    public String ENTRY_VERIFYBASEQTY = "e_verifybaseqty";
    // 待核销基本计量单位数量
    public String ENTRY_UNVERIFYBASEQTY = "e_unverifybaseqty";

    public FinRevModel() {
        HEAD_BIZDATE = "bizdate";
        HEAD_BOOKDATE = "bookdate";
        HEAD_ASSTACTTYPE = "asstacttype";
        HEAD_ASSTACT = "asstact";
        HEAD_PAYPROPERTY = "payproperty";
        HEAD_BIZTYPE = "biztype";
        HEAD_BILLSRCTYPE = "billsrctype";
        HEAD_REMARK = "remark";
        HEAD_AMOUNT = "amount";
        HEAD_SOURCEBILLTYPE = "sourcebilltype";
        HEAD_SOURCEBILLNO = "sourcebillno";
        HEAD_SOURCEBILLID = "sourcebillid";
        HEAD_ISVOUCHER = "isvoucher";
        HEAD_IMAGENO = "imageno";
        HEAD_LASTUPDATEUSER = "lastupdateuser";
        HEAD_LASTUPDATETIME = "lastupdatetime";
        HEAD_VERIFYSTATUS = "verifystatus";
        
        /**
         * 应收单相对于其他子类增加的字段
         */
        HEAD_HADWRITTENOFF="hadwrittenoff";
        HEAD_ISWRITTENOFF="iswrittenoff";
        HEAD_UNITSRCTYPE = "unitsrctype";
        
        // Entry keys do not share one prefix: material name and line type carry no e_, so keys
        // must be copied as written, not built from a pattern.
        E_MATERIALNAME = "materialname";
        E_ASSISTANTATTR = "e_assistantattr";
        E_BASEUNITQTY = "e_baseunitqty";
        E_AMOUNT = "e_amount";
        E_REMARK = "e_remark";
        E_LINETYPE = "linetype";
        E_CONFIGUREDCODE = "configuredcode";
        E_TRACKNUMBER = "tracknumber";
        
        //入账科目关联的合同单据
    	E_CONBILLENTITY = "e_conbillentity"; // 合同单据类型
    	E_CONBILLNUMBER = "e_conbillnumber"; // 合同单号
    	E_CONBILLROWNUM = "e_conbillrownum"; // 合同行号
    	E_CONBILLID = "e_conbillid"; // 合同单据id
    	E_CONBILLENTRYID = "e_conbillentryid"; // 合同单据分录id
    }
}
