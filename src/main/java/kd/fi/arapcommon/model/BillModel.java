/*
 * Base table of field keys shared by the bill models that BillModelFactory builds. Each public
 * String names one field of the bill's entity, grouped by prefix into header (HEAD_), detail entry
 * (E_), plan entry (P_) and A_ entry keys. Keys common to every bill get a default name here; the
 * rest start as null until a subclass constructor assigns the names its bill uses, as
 * ArInvoiceModel and BusArBillModel do. entityKey is protected and is likewise set by the
 * subclass. The fields are instance fields and not final, so each model object carries its own
 * copy, and a write changes only that object.
 */
package kd.fi.arapcommon.model;

/**
 * 
 * 单据字段定义
 * 
 */
public abstract class BillModel {

    /**
     * 主实体Key
     */
    protected String entityKey = null;

    /** 单据ID */
    public String HEAD_PK = "id";

    /** 财务组织 */
    public String HEAD_ORG = "org";

    /** 单据编号 */
    public String HEAD_BILLNO = "billno";

    /** 单据类型 */
    public String HEAD_BILLTYPE = null;

    /** 业务类型（已弃用） **/
    @Deprecated
    public String HEAD_BIZTYPE_TEMP = null;

    /** 业务类型f7 */
    public String HEAD_BIZTYPEF7 = null;

    /** 业务类型 **/
    public String HEAD_BIZTYPE = null;

    /** 业务日期 */
    public String HEAD_BIZDATE = null;

    /** 到期日 */
    public String HEAD_DUEDATE = null;

    /** 账务日期 */
    public String HEAD_BOOKDATE = null;

    /** 往来类型 */
    public String HEAD_ASSTACTTYPE = null;

    /** 往来户 */
    public String HEAD_ASSTACT = null;

    /** 付款组织 */
    public String HEAD_PAYORG = null;

    /** 收款组织 */
    public String HEAD_RECORG = null;

    /** 收款方式 */
    public String HEAD_PAYMODE = null;

    /** 付款条件 */
    public String HEAD_PAYCOND = null;

    /** 结算方式 */
    public String HEAD_SETTLEMENTTYPE = null;

    /** 款项性质 */
    public String HEAD_PAYPROPERTY = null;

    /** 部门 */
    public String HEAD_DEPARTMENT = null;

    /** 单据状态 */
    public String HEAD_BILLSTATUS = "billstatus";

    /** 备注 */
    public String HEAD_REMARK = null;

    /** 调整单 */
    public String HEAD_ISADJUST = null;

    /** 收款供应商 */
    public String HEAD_RECESUPPLIERID = "receivingsupplierid";

    /** 付款客户 */
    public String HEAD_PAYCUSTOMERID = "paymentcustomerid";

    /** 结算状态 */
    public String HEAD_SETTLESTATUS = null;

    /** 核销状态 */
    public String HEAD_VERIFYSTATUS = null;

    /** 已冲销 */
    public String HEAD_HADWRITTENOFF = null;

    /** 是否冲销 */
    public String HEAD_ISWRITTENOFF = null;

    /** 发票号码 */
    public String HEAD_INVOICENO = null;

    /** 发票代码 */
    public String HEAD_INVOICECODE = null;

    /** 结算币别 */
    public String HEAD_CURRENCY = "currency";

    /** 汇率表 */
    public String HEAD_EXRATETABLE = "exratetable";

    /** 汇率日期 */
    public String HEAD_EXRATEDATE = "exratedate";

    /** 报价类型 */
    public String HEAD_QUOTATION = "quotation";

    /** 汇率 */
    public String HEAD_EXCHANGERATE = "exchangerate";

    /** 本位币 */
    public String HEAD_BASECURRENCY = "basecurrency";

    /** 单据金额标识，不同业务单据字段不同 */
    public String HEAD_AMOUNT = null;

    /** 折本标识，不同业务单据字段不同 */
    public String HEAD_LOCALAMT = null;

    /** 税额 */
    public String HEAD_TAX = null;

    /** 本位币税额 */
    public String HEAD_TAXLOCAMT = null;

    /** 价税合计 */
    public String HEAD_PRICETAXTOTAL = null;

    /** 本位币价税合计 */
    public String HEAD_PRICETAXTOTALLOC = null;

    /** 未核销金额 */
    public String HEAD_UNVERIFYAMOUNT = null;

    /** 未结算金额 */
    public String HEAD_UNSETTLEAMOUNT = null;

    /** 本位币未结算金额 */
    public String HEAD_UNSETTLELOCALAMT = null;

    /** 已结算金额 */
    public String HEAD_SETTLEAMOUNT = null;

    /** 本位币已结算金额 */
    public String HEAD_SETTLELOCALAMT = null;

    /** 已开票金额 */
    public String HEAD_INVOICEDAMT = null;

    /** 未开票金额 */
    public String HEAD_UNINVOICEDAMT = null;

    /** 采购组织 */
    public String HEAD_PURORG = null;

    /** 采购部门 */
    public String HEAD_PURDEPT = null;

    /** 采购员 */
    public String HEAD_PURCHASER = null;

    /** 销售组织 */
    public String HEAD_SALESORG = null;

    /** 销售组 */
    public String HEAD_SALESGROUP = null;

    /** 销售员 */
    public String HEAD_SALESMAN = null;

    /** 单位性质 */
    public String HEAD_UNITSRCTYPE = null;

    /** 创建人 */
    public String HEAD_CREATOR = "creator";

    /** 创建日期 */
    public String HEAD_CREATETIME = "createtime";

    /** 修改人 */
    public String HEAD_MODIFIER = "modifier";

    /** 修改日期 */
    public String HEAD_MODIFYTIME = "modifytime";

    /** 最近更新人 */
    public String HEAD_LASTUPDATEUSER = null;

    /** 最近更新日期 */
    public String HEAD_LASTUPDATETIME = null;

    /** 审核人 */
    public String HEAD_AUDITOR = "auditor";

    /** 审核日期 */
    public String HEAD_AUDITDATE = "auditdate";

    /** 期初 */
    public String HEAD_ISPERIOD = null;

    /** 已生成凭证 */
    public String HEAD_ISVOUCHER = null;

    /** 源头单据类型 */
    public String HEAD_SOURCEBILLTYPE = null;

    /** 源头单据ID */
    public String HEAD_SOURCEBILLID = null;

    /** 源头单据编号 */
    public String HEAD_SOURCEBILLNO = null;

    /** 单据来源 **/
    public String HEAD_BILLSRCTYPE = null;

    /** 是否已归档 */
    public String HEAD_ISARCHIVE = null;

    /** 影像号 */
    public String HEAD_IMAGENO = null;

    /** 结算版本 */
    public String HEAD_SETTLE_VERSION = "settleversion";

    /** 启用多币别 */
    public String HEAD_ISFX = null;

    /** 含税 */
    public String HEAD_ISINCLUDETAX = null;

    /** 是否含税（汇总） **/
    public String HEAD_ISPRICETOTAL = null;

    /** 原币税额是否合计 **/
    public String HEAD_ISFXPRICETAXTOTAL = null;

    /** 是否按照分录汇总计税,0-否，1-是 */
    @Deprecated
    public String HEAD_ISINTERTAX = null;
    /** 本位币是否按照分录汇总计税 */
    @Deprecated
    public String HEAD_ISINTERTAXFX = null;
    /** 税额舍入规则 */
    @Deprecated
    public String HEAD_TAXROUNDRULE = null;

    /** 是否费用全单分摊 */
    public String HEAD_ISEXPENSEALLOC = null;

    /** 是否整单分摊 */
    public String HEAD_ISWHOLEALLOC = null;

    /** 按比例分摊 */
    public String HEAD_ALLOCATEBYPER = null;

    /** 拆分方案 */
    public String HEAD_SPLITSCHEME = null;

    /** 是否按应收/应付汇率折算 */
    public String HEAD_ISBYRECORPAY_RATE = null;

    /** 单据明细 */
    public String ENTRY = null;

    /** 单据明细ID */
    public String ENTRY_PK = null;

    /** 序号 */
    public String E_SEQ = null;

    /** 物料 */
    public String E_MATERIAL = null;

    /** 物料名称 */
    public String E_MATERIALNAME = null;

    /** 行类型 */
    public String E_LINETYPE = null;

    /** 物料版本 */
    public String E_MATERIALVERSION = "e_materialversion";

    /** 规格型号 */
    public String E_SPECTYPE = null;

    /** 辅助属性 */
    public String E_ASSISTANTATTR = null;

    /** 物料配置 */
    public String E_CONFIGUREDCODE = null;

    /** 跟踪号 */
    public String E_TRACKNUMBER = null;

    /** 费用项目 */
    public String E_EXPENSEITEM = null;

    /** 计量单位 */
    public String E_MEASUREUNIT = null;

    /** 基本单位 */
    public String E_BASEUNIT = null;

    /** 基本单位数量 */
    public String E_BASEUNITQTY = null;

    /** 换算率 */
    public String E_UNITCOEFFICIENT = null;

    /** 数量 */
    public String E_QUANTITY = null;

    /** 赠品 */
    public String E_ISPRESENT = null;

    /** 不含税单价 */
    public String E_UNITPRICE = null;

    /** 含税单价 */
    public String E_TAXUNITPRICE = null;

    /** 税码 */
    public String E_TAXCODE = null;

    /** 税率ID */
    public String E_TAXRATEID = null;

    /** 税率% */
    public String E_TAXRATE = null;

    /** 增值税 */
    @Deprecated
    public String E_VATTAX = null;

    /** 收款税 */
    @Deprecated
    public String E_RECTAX = null;

    /** 付款税 */
    @Deprecated
    public String E_PAYTAX = null;

    /** 实际税额 */
    public String E_TAX = null;

    /** 本位币税额 */
    public String E_TAXLOCALAMT = null;

    /** 折扣方式 */
    public String E_DISCOUNTMODE = null;

    /** 折扣率 */
    public String E_DISCOUNTRATE = null;

    /** 折扣额 */
    public String E_DISCOUNTAMOUNT = null;

    /** 本位币折扣额 */
    public String E_DISCOUNTLOCALAMT = null;

    /** 实际单价 */
    public String E_ACTUNITPRICE = null;

    /** 实际含税单价 */
    public String E_ACTTAXUNITPRICE = null;

    /** 金额 */
    public String E_AMOUNT = null;

    /** 本位币金额 */
    public String E_LOCALAMT = null;

    /** 价税合计 */
    public String E_PRICETAXTOTAL = null;

    /** 本位币价税合计 */
    public String E_PRICETAXTOTALLOC = null;

    /** 源单类型 */
    public String E_COREBILLTYPE = null;

    /** 源单编号 */
    public String E_COREBILLNO = null;

    /** 源单ID */
    public String E_COREBILLID = null;

    /** 源单行ID */
    public String E_COREBILLENTRYID = null;

    /** 源单行号 */
    public String E_COREBILLENTRYSEQ = null;

    /** 合同单据所属实体 */
    public String E_CONBILLENTITY = null;

    /** 合同单据编号 */
    public String E_CONBILLNUMBER = null;

    /** 合同单据行号 */
    public String E_CONBILLROWNUM = null;

    /** 合同来源 */
    public String E_CONTRACT = null;

    /** 合同ID */
    public String E_CONBILLID = null;

    /** 合同分录ID */
    public String E_CONBILLENTRYID = null;

    /** 项目 */
    public String E_PROJECT = null;

    /** 产品系列 */
    public String E_PRODUCTLINE = "e_productline";

    /** 备注 */
    public String E_REMARK = null;

    /** 创建人 */
    public String E_CREATOR = "e_creator";

    /** 创建日期 */
    public String E_CREATETIME = "e_createtime";

    /** 修改人 */
    public String E_MODIFIER = "e_modifier";

    /** 修改日期 */
    public String E_MODIFYTIME = "e_modifytime";

    /** 源头单据ID */
    public String E_SOURCEBILLID = null;

    /** 源头单据分录ID */
    public String E_SOURCEBILLENTRYID = null;

    /** 已核销数量 */
    public String E_VERIFIEDQTY = null;

    /** 未核销数量 */
    public String E_UNVERIFYQTY = null;

    /** 已核销金额 */
    public String E_VERIFIEDAMT = null;

    /** 未核销金额 */
    public String E_UNVERIFYAMT = null;

    /** 占用金额 */
    public String E_LOCKEDAMT = null;

    /** 未占用金额 */
    public String E_UNLOCKAMT = null;

    /** 锁定金额 */
    public String E_FIXLOCKEDAMT = null;

    /** 锁定结算金额 */
    public String E_FIXSETTLEEDAMT = null;

    /** 已结算金额 */
    public String E_SETTLEDAMT = null;

    /** 已结算本位币金额 */
    public String E_SETTLEDLOCALAMT = null;

    /** 未结算金额 */
    public String E_UNSETTLEAMT = null;

    /** 未结算本位币金额 */
    public String E_UNSETTLELOCALAMT = null;

    /** 指标维度 */
    public String E_SPLITDIMENSION_ID = null;

    /** 已开票金额 */
    public String E_INVOICEDAMT = null;

    /** 已开票本位币金额 */
    public String E_INVOICEDLOCAMT = null;

    /** 未开票金额 */
    public String E_UNINVOICEDAMT = null;

    /** 未开票本位币金额 */
    public String E_UNINVOICEDLOCAMT = null;

    /** 发票代码 */
    public String E_INVOICECODE = null;

    /** 发票号 */
    public String E_INVOICENO = null;

    /** 未开票数量 */
    public String E_UNINVOICEDQTY = null;

    /** 已开票数量 */
    public String E_INVOICEDQTY = null;

    /** 可抵扣率 */
    public String E_DEDUCTIBLERATE = null;

    /** 本期可抵扣金额 */
    public String E_CURDEDUCTIBLEAMT = null;

    /** 计入成本金额 */
    public String E_INTERCOSTAMT = null;

    /** 农产品 */
    public String E_FARMPRODUCTS = null;

    /** 开票客户 */
    public String E_INVCUSTOMERID = "e_invoicecustomerid";

    /** 发货客户 */
    public String E_DELIVERCUSTOMERID = "e_delivercustomerid";

    /** 开票供应商 */
    public String E_INVSUPPLIERID = "e_invoicesupplierid";

    /** 发货供应商 */
    public String E_DELIVERSUPPLIERID = "e_deliversupplierid";

    /**
     * 单据计划明细
     */
    public String P_ENTRY = null;

    /**
     * Row primary-key name of the plan entry. Like every P_ key it stays null until a subclass
     * constructor assigns it. Unlike E_CREATOR and the other E_ audit keys, the P_ audit keys
     * below get no default name either.
     */
    public String P_ENTRY_PK = null;

    /**
     * Row sequence key of the plan entry, the counterpart of E_SEQ for detail rows; it is also
     * null by default.
     */
    public String P_SEQ = null;

    /** 计划结算日期 */
    public String P_PLANDUEDATE = null;

    /** 计划结算方式 */
    public String P_PLANSETTLETYPE = null;

    /** 计划价税合计 */
    public String P_PLANPRICETAX = null;

    /** 本位币计划价税合计 */
    public String P_PLANPRICETAXLOC = null;

    /** 未计划结算金额 */
    public String P_UNPLANSETTLEAMT = null;

    /** 本位币未计划结算金额 */
    public String P_UNPLANSETTLELOCAMT = null;

    /** 计划已结算金额 */
    public String P_PLANSETTLEDAMT = null;

    /** 本位币计划已结算金额 */
    public String P_PLANSETTLEDLOCAMT = null;

    /** 计划未锁定金额 */
    public String P_UNPLANLOCKAMT = null;

    /** 计划已锁定金额 */
    public String P_PLANLOCKEDAMT = null;

    /** 指标维度 */
    public String P_SPLITDIMENSION_ID = null;

    /** 收/付汇率 */
    public String P_RECORPAY_RATE = null;

    /** 计划备注 */
    public String P_PLANREMARK = null;

    /** 源单编号 */
    public String P_COREBILLNO = null;

    /** 源单ID */
    public String P_COREBILLID = null;

    /** 创建人 */
    public String P_CREATOR = null;

    /** 创建日期 */
    public String P_CREATETIME = null;

    /** 修改人 */
    public String P_MODIFIER = null;

    /** 修改日期 */
    public String P_MODIFYTIME = null;

    /**
     * The A_ keys follow the same layout as the E_ and P_ groups: an entry key, its row primary
     * key and sequence, then row fields and the four creator/modifier audit keys. All of them
     * start as null, and a subclass that does not assign them leaves them null.
     */
    public String A_ENTRY = null;
    /**
     * Row primary-key name of the A_ entry. It pairs with A_ENTRY the way ENTRY_PK pairs with
     * ENTRY and P_ENTRY_PK pairs with P_ENTRY.
     */
    public String A_ENTRY_PK = null;
    /**
     * Row sequence key of the A_ entry, parallel to E_SEQ and P_SEQ.
     */
    public String A_SEQ = null;
    /**
     * Expense item key on A_ rows, named in parallel with E_EXPENSEITEM on detail rows; the two
     * are separate slots, and setting one does not set the other.
     */
    public String A_EXPENSEITEM = null;
    /**
     * Cost center key. Among the A_ keys it is the only row field with no E_ or P_ counterpart in
     * this class.
     */
    public String A_COSTCENTER = null;
    /**
     * Stays null like its neighbours. The header key HEAD_ALLOCATEBYPER is a separate slot and is
     * not derived from this one.
     */
    public String A_ALLOCATIONPER = null;
    /**
     * Amount key on A_ rows; it is a separate slot from E_AMOUNT on detail rows.
     */
    public String A_ALLOCATIONAMT = null;
    /**
     * Local-currency amount key on A_ rows. It is named in parallel with E_LOCALAMT and
     * HEAD_LOCALAMT, but each is assigned on its own.
     */
    public String A_LOCALAMT = null;
    /**
     * Source entry ID key on A_ rows. Together with A_SRCBILLID it mirrors the naming of
     * E_SOURCEBILLENTRYID and E_SOURCEBILLID on detail rows.
     */
    public String A_SRCENTRYID = null;
    /**
     * Source bill ID key on A_ rows. It stays null until a subclass names it, as with
     * A_SRCENTRYID.
     */
    public String A_SRCBILLID = null;
    /**
     * Unlike E_CREATOR, which defaults to "e_creator", this key and the other three A_ audit keys
     * have no default. A subclass whose bill records these values must name them itself.
     */
    public String A_CREATOR = null;
    /**
     * Creation-time key for A_ rows, null by default like A_CREATOR.
     */
    public String A_CREATETIME = null;
    /**
     * Modifier key for A_ rows, null by default.
     */
    public String A_MODIFIER = null;
    /**
     * Modification-time key for A_ rows, null by default, which closes the A_ group.
     */
    public String A_MODIFYTIME = null;

}
