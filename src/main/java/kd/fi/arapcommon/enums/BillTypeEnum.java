/*
 * Maps the six receivable and payable bill entity numbers to localized bill names. getNameByValue
 * converts an entity number into its display name.
 */
package kd.fi.arapcommon.enums;

/**
 * <p>
 * FileName: kd.fi.arapcommon.enums BillTypeEnum
 * <p>
 * 单据编码枚举
 */
public enum BillTypeEnum {

    /**
     * Entity number "ap_finapbill", localized as 财务应付单 through resource key BillTypeEnum_0.
     */
    AP_FINAPBILL(new MultiLangEnumBridge("财务应付单", "BillTypeEnum_0", "fi-arapcommon"), "ap_finapbill"),
	AR_FINARBILL(new MultiLangEnumBridge("财务应收单", "BillTypeEnum_1", "fi-arapcommon"), "ar_finarbill"),
	CAS_PAYBILL(new MultiLangEnumBridge("付款单", "BillTypeEnum_2", "fi-arapcommon"), "cas_paybill"),
	CAS_RECBILL(new MultiLangEnumBridge("收款单", "BillTypeEnum_3", "fi-arapcommon"), "cas_recbill"),	
	AP_PAIDBILL(new MultiLangEnumBridge("期初预付单", "BillTypeEnum_4", "fi-arapcommon"), "ap_paidbill"),
	AR_RECEIVEDBILL(new MultiLangEnumBridge("期初预收单", "BillTypeEnum_5", "fi-arapcommon"), "ar_receivedbill");

	private MultiLangEnumBridge bridge;
	/**
	 * The entity number. It is read only inside getNameByValue.
	 */
	private String value;
	
	private BillTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}
	
	public String getName() {
		return bridge.loadKDString();
	}
	
	/**
	 * 
	 * 通过实体编码获取单据名称
	 * 
	 * @param entityName 实体编码
	 * @return 单据名称
	 */
	public static String getNameByValue(String entityName){
		// Linear scan over the constants. "cas_paybill" returns the localized 付款单, and an unknown
		// or null entity number returns null.
		BillTypeEnum[] allEnums = BillTypeEnum.values();
		for(BillTypeEnum item : allEnums){
			if(item.value.equals(entityName)){
				return item.bridge.loadKDString();
			}
		}
		return null;
	}

}
