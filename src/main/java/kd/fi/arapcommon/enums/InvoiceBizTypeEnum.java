/*
 * Associates four invoice business-type names with fixed long values. Names are resolved through
 * MultiLangEnumBridge, and getValue returns the long.
 */
package kd.fi.arapcommon.enums;

public enum InvoiceBizTypeEnum {

	/**
	 * Each constant's long literal is returned unchanged by getValue.
	 */
	SP00001_S(new MultiLangEnumBridge("增值税普通发票", "InvoiceBizTypeEnum_0", "fi-arapcommon"), 1533326256802853888l),
	SP00002_S(new MultiLangEnumBridge("增值税专用发票", "InvoiceBizTypeEnum_1", "fi-arapcommon"), 1533341968170710016l),
	SP00003_S(new MultiLangEnumBridge("其它发票类别", "InvoiceBizTypeEnum_2", "fi-arapcommon"), 1533345651843375104l),
	SP00004_S(new MultiLangEnumBridge("形式发票", "InvoiceBizTypeEnum_3", "fi-arapcommon"), 1571047306646894592l);
	
	private MultiLangEnumBridge bridge;
	private long value;
	
	private InvoiceBizTypeEnum(MultiLangEnumBridge bridge, long value) {
		this.bridge = bridge;
		this.value = value;
	}
	  /**
	   * Renders as "name = <localized text>, value = <long>".
	   */
	  public String toString() {
		    return "name = " + this.bridge.loadKDString() + ", value = " + this.value;
		  }
	
	
	public String getName(){
		return bridge.loadKDString();
	}
	public long getValue(){
		return value;
	}
}
