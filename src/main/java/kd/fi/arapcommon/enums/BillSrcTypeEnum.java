/*
 * Lists bill source types. Each type pairs a name with a value, which is either a numeric string
 * or the same word as the name.
 */
package kd.fi.arapcommon.enums;

/**
 * <p>
 * FileName: kd.fi.arapcommon.enums BillSrcTypeEnum
 * <p>
 * 单据来源类型枚举
 */
public enum BillSrcTypeEnum {

	MANUAL("manual", "0"),
	IMPORT("import", "1"),
	GLIMPT("glimpt", "3"),
	/**
	 * AUTO's code "2" is declared after GLIMPT's "3", so ordinal() does not follow code order.
	 */
	AUTO("auto", "2"),
	COORDINATEADJUST("coordinateadjust","4"),
	/**
	 * From here on, several constants use their own name as the value, for example FROMEAS gives
	 * "fromeas" for both.
	 */
	FROMEAS("fromeas", "fromeas"),
	PARAM("param", "8"), 
	VERIFY("verify", "9"), 
	MANUALWRITTENOFF("manualwrittenoff", "10"),
	AUTOWRITTENOFF("autowrittenoff", "11"), 
	DIRECT("direct", "direct"), 
	SAMESOURCE("samesource", "samesource"), 
	WRITTENOFF("writtenoff", "writtenoff"), 
	COREBILL("corebill", "corebill"), 
	GROUPCOREBILL("groupcorebill", "groupcorebill"),
	PREPAID("prepaid", "prepaid");
		
	/**
	 * Plain name string, returned without localization, unlike the bridge-based enums.
	 */
	private String name;
	private String value;
	
	private BillSrcTypeEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	} 
	
	public String getValue() {
		return value;
	}
	
}
