/*
 * Lists invoice types. Each constant carries a localized name, a value code that matches the
 * constant name, and a typeNo string. The static getTypeNo and getValue methods translate between
 * value and typeNo by scanning all constants. Both return null when nothing matches, so callers
 * must check the result.
 */
package kd.fi.arapcommon.enums;

public enum InvoiceType {

	/**
	 * ELE has the value "ELE" and typeNo "1". getTypeNo("ELE") returns "1", and getValue("1")
	 * returns "ELE".
	 */
	ELE(new MultiLangEnumBridge("普通发票(电子)", "InvoiceType_0", "fi-arapcommon"), "ELE", "1"), 
	SE(new MultiLangEnumBridge("专用发票(电子)", "InvoiceType_1", "fi-arapcommon"), "SE", "2"), 
	GE(new MultiLangEnumBridge("普通发票(纸质)", "InvoiceType_2", "fi-arapcommon"), "GE", "3"), 
	SP(new MultiLangEnumBridge("专用发票(纸质)", "InvoiceType_3", "fi-arapcommon"), "SP", "4"), 
	PAPER(new MultiLangEnumBridge("普通纸质卷票", "InvoiceType_4", "fi-arapcommon"), "PAPER", "5"), 
	MACH(new MultiLangEnumBridge("通用机打发票", "InvoiceType_5", "fi-arapcommon"), "MACH", "7"), 
	TAXI(new MultiLangEnumBridge("的士票发票", "InvoiceType_6", "fi-arapcommon"), "TAXI", "8"), 
	TRAIN(new MultiLangEnumBridge("火车票发票", "InvoiceType_7", "fi-arapcommon"), "TRAIN", "9"), 
	PLANE(new MultiLangEnumBridge("飞机票发票", "InvoiceType_8", "fi-arapcommon"), "PLANE", "10"), 
	OTHER(new MultiLangEnumBridge("其他发票", "InvoiceType_9", "fi-arapcommon"), "OTHER", ""), 
	/**
	 * Shares its default text 其他发票 with OTHER but uses a different resource key, InvoiceType_10.
	 */
	OTHERCLOUD(new MultiLangEnumBridge("其他发票", "InvoiceType_10", "fi-arapcommon"), "OTHERCLOUD", "11"), 
	MOTOR(new MultiLangEnumBridge("机动车销售发票", "InvoiceType_11", "fi-arapcommon"), "MOTOR", "12"), 
	USERCAR(new MultiLangEnumBridge("二手车发票", "InvoiceType_12", "fi-arapcommon"), "USERCAR", "13"), 
	QUOTA(new MultiLangEnumBridge("定额发票", "InvoiceType_13", "fi-arapcommon"), "QUOTA", "14"), 
	TOLL(new MultiLangEnumBridge("通行费电子发票", "InvoiceType_14", "fi-arapcommon"), "TOLL", "15"), 
	PASSENGER(new MultiLangEnumBridge("客运发票", "InvoiceType_15", "fi-arapcommon"), "PASSENGER", "16"), 
	BRIDGE(new MultiLangEnumBridge("过路过桥费发票", "InvoiceType_16", "fi-arapcommon"), "BRIDGE", "17"), 
	CARBOAT(new MultiLangEnumBridge("车船税发票（专票）", "InvoiceType_17", "fi-arapcommon"), "CARBOAT", "18"), 
	PAID(new MultiLangEnumBridge("完税证明发票", "InvoiceType_18", "fi-arapcommon"), "PAID", "19"), 
	STEAMER(new MultiLangEnumBridge("轮船票发票", "InvoiceType_19", "fi-arapcommon"), "STEAMER", "20"), 
	PAYLETTER(new MultiLangEnumBridge("海关进口增值税专用缴款书", "InvoiceType_20", "fi-arapcommon"), "PAYLETTER", "21"), 
	NORMPE(new MultiLangEnumBridge("通用机打电子发票", "InvoiceType_21", "fi-arapcommon"), "NORMPE", "23"), 
	FINE(new MultiLangEnumBridge("财政电子发票", "InvoiceType_22", "fi-arapcommon"), "FINE", "25"), 
	NOELETIC(new MultiLangEnumBridge("全电普票", "InvoiceType_23", "fi-arapcommon"), "NOELETIC", "26"), 
	MAELETIC(new MultiLangEnumBridge("全电专票", "InvoiceType_24", "fi-arapcommon"), "MAELETIC", "27"), 
	/**
	 * The highest typeNo is "30". The typeNo values are not contiguous, for example "22" and "24"
	 * do not appear.
	 */
	OVERSEAS(new MultiLangEnumBridge("形式发票", "InvoiceType_25", "fi-arapcommon"), "OVERSEAS", "30");

	/**
	 * Resolved by getName in the current language.
	 */
	private MultiLangEnumBridge bridge;

	/**
	 * Always the same text as the constant name, and used as the lookup key for getTypeNo.
	 */
	private String value;

	/**
	 * A string, not a number, so lookups compare it textually: "02" does not match "2".
	 */
	private String typeNo;

	private InvoiceType(MultiLangEnumBridge bridge, String value, String typeNo) {
		this.bridge = bridge;
		this.value = value;
		this.typeNo = typeNo;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the typeNo of the first constant whose value equals the argument. "SE" gives "2",
	 * and "se" or null gives null.
	 */
	public static String getTypeNo(String value) {
		String key = null;
		for (InvoiceType invoiceType : InvoiceType.values()) {
			if (invoiceType.getValue().equals(value)) {
				key = invoiceType.typeNo;
				break;
			}
		}
		return key;

	}

	/**
	 * A static overload of the instance getValue(). It maps a typeNo back to its value code, for
	 * example "27" gives "MAELETIC". Returns null when nothing matches. A null argument also
	 * returns null, because the comparison is invoked on the stored typeNo.
	 */
	public static String getValue(String typeNo) {
		String v = null;
		for (InvoiceType invoiceType : InvoiceType.values()) {
			if (invoiceType.typeNo.equals(typeNo)) {
				v = invoiceType.value;
				break;
			}
		}
		return v;
	}

}
