/*
 * Maps the liquidation bill's model slots to its own field keys, and adds unsettled-amount keys
 * for the header and the entry in both transaction and local currency.
 */
package kd.fi.arapcommon.model;

/**
 * 预估流水
 *
 */
public class LiquidationBillModel extends BillModel{
	
	/**
	 * These four keys have no initializer and hold null until the constructor assigns them.
	 */
	public String HEAD_LIQUIDATIONAMT;
	public String E_LIQUIDATIONAMT;
	
	/**
	 * 预估流水本位币金额、本位币结算金额字段
	 */
	public String HEAD_LIQUIDATIONLOCALAMT;
    public String E_LIQUIDATIONLOCALAMT; 
    
    public LiquidationBillModel(){
    	
    	// Some inherited slots take names unlike the other models: the business date key is
    	// liquidationdate and the remark key is description.
    	HEAD_BIZDATE ="liquidationdate";//业务日期
    	HEAD_LIQUIDATIONAMT = "liquidationamt";//未结算金额
    	HEAD_ASSTACTTYPE = "asstacttype";
    	HEAD_ASSTACT = "asstact";
    	HEAD_BIZTYPEF7 = "biztypef7";
    	HEAD_REMARK = "description";//备注
    	HEAD_SOURCEBILLTYPE = "sourcebilltype";//源单类型
    	HEAD_ISVOUCHER = "isvoucher";//是否生成凭证
    	HEAD_SOURCEBILLNO = "sourcebillno";//源单编号
    	HEAD_SOURCEBILLID = "sourcebillid";//源单id
    	
    	 /**
         * 单据头本位币金额、本位币结算金额字段
         */
    	HEAD_LIQUIDATIONLOCALAMT = "liquidationlocalamt";
    	
    	/**
    	 * 单据体实体
    	 */
    	ENTRY = "entryentity";
    	ENTRY_PK ="entryentity.id";
    	E_SEQ = "entryentity.seq";//分录序号
    	E_MATERIAL = "material";//物料
    	E_LIQUIDATIONAMT = "unsettleamt";//未结算金额
    	E_EXPENSEITEM="expenseitem";
    	
    	/**
         * 单据体本位币金额、本位币结算金额字段
         */
    	E_LIQUIDATIONLOCALAMT = "e_lqdlocalamt";
    	E_SOURCEBILLID = "sourcebillid";//源单id
    	E_SOURCEBILLENTRYID = "sourceentryid";//源单分录id
    }
}
