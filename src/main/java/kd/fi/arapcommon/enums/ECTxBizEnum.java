/*
 * Names three business keys that the application pairs with localized descriptions. toString
 * renders both the key and the description.
 */
package kd.fi.arapcommon.enums;

public enum ECTxBizEnum {

	AP_EMPLOYINVCLOUD("ap_employinvcloud", new MultiLangEnumBridge("收票保存占用发票云", "ECTxBizEnum_0", "fi-arapcommon")),
	AP_PULLINVIMAGE("ap_pullinvimage", new MultiLangEnumBridge("通知发票云拉取影像", "ECTxBizEnum_1", "fi-arapcommon")),
	AP_UPDATETAXDEDUCTION("ap_updatetaxdeduction", new MultiLangEnumBridge("更新发票云抵扣税标识。", "ECTxBizEnum_2", "fi-arapcommon"));
	
	private MultiLangEnumBridge bizName;
	private String key;
	
	/**
	 * The key comes first and the bridge second, the reverse of the other bridge-based enums here.
	 */
	private ECTxBizEnum(String key,MultiLangEnumBridge bizName) {
		this.key = key;
		this.bizName = bizName;
	}
	  /**
	   * Produces "name = <localized text>, value = ap_pullinvimage" for AP_PULLINVIMAGE. The text
	   * is resolved on each call.
	   */
	  public String toString() {
		    return "name = " + this.bizName.loadKDString() + ", value = " + this.key;
		  }
	
	
	public String getBizName(){
		return bizName.loadKDString();
	}
	public String getKey(){
		return key;
	}
}
