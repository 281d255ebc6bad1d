/*
 * Gives the receivable confirmation bill its field keys by building on FinRevModel. Java runs that
 * constructor first, then this one sets the entity key, overwrites some inherited keys and fills
 * the nine confirmation keys declared here. Keys this constructor does not touch keep the parent's
 * value: for example, E_AMOUNT stays e_amount and HEAD_BIZDATE stays bizdate.
 */
package kd.fi.arapcommon.model;

/**
 * 应收确认单模型
 *
 */
public class RevCfmBillModel extends FinRevModel {

	/**
	 * The nine confirmation keys below have no initializer, and the constructor assigns each one.
	 */
	public String HEAD_CONFIRMRATE; // 确认汇率
	public String HEAD_CONFIRMAMT; // 确认金额
	public String HEAD_CONFIRMLOCAMT; // 确认本位币金额
	public String HEAD_CONFIRMWAY; // 确认方式
	public String HEAD_INVENTORYCOST; // 库存成本
	public String E_CONFIRMRATE; // 确认汇率
	public String E_CONFIRMAMT; // 确认金额
	public String E_CONFIRMQTY; // 确认数量
	public String E_INVENTORYCOST; // 库存成本
	
	public RevCfmBillModel() {

        // 单据头的字段key定义
		this.entityKey = "ar_revcfmbill";
		this.HEAD_RECORG = "recorg";
		this.HEAD_BILLTYPE = "billtype";
		
		this.HEAD_UNVERIFYAMOUNT = "unverifyamt";
		this.HEAD_LOCALAMT = "localamt";
		
		//销售相关
		this.HEAD_SALESORG = "salesorg";
		this.HEAD_SALESGROUP = "salesgroup";
		this.HEAD_SALESMAN = "salesman";
			
		this.HEAD_CONFIRMRATE = "confirmrate";
		this.HEAD_CONFIRMAMT = "confirmamt";
		this.HEAD_CONFIRMLOCAMT = "confirmlocamt";
		this.HEAD_CONFIRMWAY = "confirmway";
		this.HEAD_INVENTORYCOST = "inventorycost";

        // 单据体的字段key定义
        this.ENTRY = "entry";
        this.ENTRY_PK = "entry.id";
		this.E_SEQ = "entry.seq";
		this.E_MATERIAL = "e_material";
        this.E_EXPENSEITEM = "e_expenseitem";
        this.E_MEASUREUNIT = "e_measureunit";
        this.E_BASEUNIT = "e_baseunitid";
        this.E_UNITCOEFFICIENT = "e_unitcoefficient";
        this.E_QUANTITY = "e_quantity";
        this.E_UNITPRICE = "e_unitprice";
        this.E_ISPRESENT = "e_ispresent";
        this.E_DISCOUNTMODE = "e_discountmode";
        this.E_DISCOUNTRATE = "e_discountrate";
        this.E_DISCOUNTAMOUNT = "e_discountamount";
        this.E_ACTUNITPRICE = "e_actunitprice";
        this.E_ACTTAXUNITPRICE = "e_acttaxunitprice";
        this.E_LOCALAMT = "e_localamt";
        this.E_COREBILLTYPE = "e_corebilltype";
        this.E_COREBILLNO = "e_corebillno";
        this.E_COREBILLENTRYSEQ = "e_corebillentryseq";
        // Core source keys here carry the e_ prefix, while InvoiceModel uses corebillid, so each
        // key must be read from the model that defines it.
        this.E_COREBILLID = "e_corebillid";
        this.E_COREBILLENTRYID = "e_corebillentryid";
        this.E_SOURCEBILLID = "e_sourcebillid";
        this.E_SOURCEBILLENTRYID = "e_sourcebillentryid";
        this.E_VERIFIEDQTY = "e_verifiedqty";
        this.E_UNVERIFYQTY = "e_unverifyqty";
        this.E_VERIFIEDAMT = "e_verifiedamt";
        this.E_UNVERIFYAMT = "e_unverifyamt";
        this.E_TAXRATE = "e_taxrate";
        
        this.E_CONFIRMRATE = "e_confirmrate";
        this.E_CONFIRMAMT = "e_confirmamt";
        this.E_CONFIRMQTY = "e_confirmqty";
        this.E_INVENTORYCOST = "e_inventorycost";

    }
}
