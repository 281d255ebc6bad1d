/*
 * Maps bill operation codes to constants. valuesOf turns a code string back into its constant and
 * falls back to UNKNOWN.
 */
package kd.fi.arapcommon.enums;

/**
 * <p>
 * FileName: kd.fi.arapcommon.enums BillOperationEnum
 * <p>
 * 单据业务操作枚举
 */
public enum BillOperationEnum {

	NEW("new"), 
	SAVE("save"), 
	COPY("copy"), 
	DELETE("delete"), 
	SUBMIT("submit"), 
	UN_SUBMIT("unsubmit"), 
	AUDIT("audit"), 
	UN_AUDIT("unaudit"), 
	ASSIGN("assign"), 
	/**
	 * The code differs from the constant name: CANCEL_ASSIGN is matched by "antiassign", not
	 * "cancelassign".
	 */
	CANCEL_ASSIGN("antiassign"), 
	WOFF("woff"), 
	BATCHWOFF("batchwoff"),
	WOFFBILL("woffbill"),
	COORDINATEAPADJUST("coordinateapadjust"),
	ISSUE("issue"),
	ISSUE_PRINT("issueandprint"),
	CANCEL_INVOICED("cancelinvoiced"),
	SUBMITCLOUD("submitcloud"),
	SYNCDATA("syncdata"),
	APPLY_ABANDON("applyabandon"),
	CONFIRM_ABANDON("confirmabandon"),
	CANCEL_ABANDON("cancelabandon"),
	TRANSFER("transfer"),
	INVDIFFADJUST("invdiffadjust"),
	UNKNOWN("unknown");
		
	/**
	 * Compared case-sensitively by valuesOf.
	 */
	private String value;
	
	private BillOperationEnum(String value) {
		this.value = value;
	}
	
	/**
	 * Scans all constants in declaration order and never returns null. "antiassign" gives
	 * CANCEL_ASSIGN, while "Save", "cancelassign" or a null argument all give UNKNOWN.
	 */
	public static BillOperationEnum valuesOf(String value){
		for (BillOperationEnum operationEnum : BillOperationEnum.values()) {
			if(operationEnum.value.equals(value)){
				return operationEnum;
			}
		}
		return BillOperationEnum.UNKNOWN;
	}
}
