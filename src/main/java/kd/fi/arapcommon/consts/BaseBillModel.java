package kd.fi.arapcommon.consts;

/**
 * 应收应付-单据基类字段
 */
public class BaseBillModel {
    // 是否含税
    public static final String ISINCLUDETAX = "isincludetax";
    // 头 基本信息
    // 业务组织
    public static final String HEAD_ORG = "org";
    // 单据日期/业务日期
    public static final String HEAD_BIZDATE = "bizdate";
    // 单据币别/标准币别
    public static final String HEAD_CURRENCY = "currency";
    // 本位币
    public static final String HEAD_BASECURRENCY = "basecurrency";
    // 汇率
    public static final String HEAD_EXCHANGERATE = "exchangerate";
    // 汇率表
    public static final String HEAD_EXRATEABLE = "exratetable";
    // 汇率日期
    public static final String HEAD_EXRATEDATE = "exratedate";
    // 汇率类型
    public static final String HEAD_QUOTATION = "quotation";
    // 头 金额合计
    // 合计税额
    public static final String HEAD_TAX = "tax";
    // 合计价税总额
    public static final String HEAD_AMOUNT = "amount";
    // 单据来源类型 billsrctype
    public static final String HEAD_BILLSRCTYPE = "billsrctype";
    // 明细信息
    public static final String ENTRYENTITY = "entryentity";
    // 基本信息
    // 物料
    public static final String ENTRY_MATERIAL= "e_material";
    // 物料版本
    public static final String ENTRY_MATERIALVERSION = "e_materialversion";
    // 商品
    public static final String ENTRY_SPECTYPE= "e_spectype";
    // 辅助属性
    public static final String ENTRY_ASSISTANTATTR = "e_assistantattr";
    // 计量单位
    public static final String ENTRY_MEASUREUNIT = "e_measureunit";
    // 物料描述
    public static final String ENTRY_KEY ="e_key";
    // 费用描述
    public static final String ENTRY_DESCRIPTION = "e_description";
    // 数量
    public static final String ENTRY_QUANTITY = "e_quantity";
    // 单价
    public static final String ENTRY_UNITPRICE = "e_unitprice";
    // 基本信息/费用
    // 税率
    public static final String ENTRY_TAXRATEID = "e_taxrateid";
    // 税率%
    public static final String ENTRY_TAXRATE = "e_taxrate";
    // 含税单价
    public static final String ENTRY_TAXUNITPRICE = "e_taxunitprice";
    // 金额合计
    // 折扣方式
    public static final String ENTRY_DISCOUNTMODE = "e_discountmode";
    // 折扣率%
    public static final String ENTRY_DISCOUNTRATE = "e_discountrate";
    //折扣额
    public static final String ENTRY_DISCOUNTAMOUNT = "e_discountamount";
    // 税额
    public static final String ENTRY_TAX = "e_tax";
    // 金额
    public static final String ENTRY_AMOUNT = "e_amount";
    // 价税合计
    public static final String ENTRY_PRICETAXTOTAL = "e_pricetaxtotal";
    // 页签 费用分摊
    // 是否发生费用分摊
    public static final String HEAD_IS_EXPENSE_ALLOCATION = "isexpensealloc";
    // 是否整单分摊
    public static final String HEAD_IS_WHOLE_ALLOCATION = "iswholealloc";
    //分摊比例
    public static final String ENTRY_ALLOCATION_PERCENTAGE = "a_allocationper";
    //分摊行金额
    public static final String ENTRY_ALLOCATION_AMOUNT = "a_allocationamt";
    //分摊本位币金额
    public static final String ENTRY_LOCAL_AMOUNT = "a_localamt";
    //费用分摊分录
    public static final String ENTRY_EXPENSE_ALLOCATION = "allocationentry";
    //费用分摊方式字段标识 allocatebyper
    public static final String HEAD_IS_ALLOCATION_PERCENT = "allocatebyper";
    //是否收入
    public static final String HEAD_ISINTAX = "isintax";
    // 费用分摊明细 标识字段 detailallocatebyper
    public static final String HEAD_DETAIL_IS_ALLOCATION_PERCENT = "detailallocatebyper";
    // 费用分摊明细分录标识 detailallocentry
    public static final String ENTRY_DETAIL_EXPENSE_ALLOCATION = "detailallocentry";
    //费用分摊明细单据分摊比例
    public static final String ENTRY_DETAIL_ALLOCATION_PERCENTAGE = "a_detailallocationper";
    //费用分摊明细单据分摊行金额
    public static final String ENTRY_DETAIL_ALLOCATION_AMOUNT = "a_detailallocationamt";
    //费用分摊明细单据分摊本位币金额
    public static final String ENTRY_DETAIL_LOCAL_AMOUNT = "a_detaillocalamt";
    //费用项目
    public static final String ENTRY_ALLOCATION_EXPENSE_ITEM = "a_expenseitem";
    //成本中心
    public static final String ENTRY_ALLOCATION_COSTCENTER = "a_costcenter";
    // 头 scm字段
    public static final String ENTITY_CONFIGUREDCODE = "configuredcode";
    // 销售订单号
    public static final String ENTITY_TRACKNUMBER = "tracknumber";

    //基础资料-产品线
    public static final String ENTRY_PRODUCTLINE = "e_productline";
}
