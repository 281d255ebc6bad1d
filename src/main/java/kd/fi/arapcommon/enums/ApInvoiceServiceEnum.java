/*
 * Enumerates invoice-related operations. Each operation pairs a localized display name, built from
 * default Chinese text, a resource key and a project name, with a lower-case value string. getName
 * resolves the display text through MultiLangEnumBridge, and getValue returns the fixed string.
 */
package kd.fi.arapcommon.enums;

/**
 * <p>
 * FileName: kd.fi.arapcommon.enums ApInvoiceServiceEnum
 * <p>
 * 发票业务操作枚举
 */
public enum ApInvoiceServiceEnum {

	// 收票无源采集
	NOSRCCOLLECT(new MultiLangEnumBridge("收票无源采集", "ApInvoiceServiceEnum_0", "fi-arapcommon"), "nosrccollect"),
	// 应付有源采集
	FINAPCOLLECT(new MultiLangEnumBridge("应付有源采集", "ApInvoiceServiceEnum_1", "fi-arapcommon"), "finapcollect"),
	/**
	 * Resource keys do not follow declaration order: this constant uses _5 and the next one uses
	 * _14. Look up a name by its key, not by its position.
	 */
	PAYAPPLYCOLLECT(new MultiLangEnumBridge("付款申请有源采集", "ApInvoiceServiceEnum_5", "fi-arapcommon"), "payapplycollect"),
	REPLACEINVCOLLECT(new MultiLangEnumBridge("换票申请有源采集", "ApInvoiceServiceEnum_14", "fi-arapcommon"), "replaceinvcollect"),
	// 指定发票数据校验及f7打开
	ASSGININVOICE(new MultiLangEnumBridge("指定发票数据校验及f7打开", "ApInvoiceServiceEnum_2", "fi-arapcommon"), "assgininvoice"),
	// 收票调差
	INVOCIEADJUST(new MultiLangEnumBridge("收票调差", "ApInvoiceServiceEnum_3", "fi-arapcommon"), "invocieadjust"),
	// 附件同步
	SYNATTACHMENT(new MultiLangEnumBridge("附件同步", "ApInvoiceServiceEnum_4", "fi-arapcommon"), "synattachment"),
        // 发票云返回JSON解析
    CLOUDJSONRESOLVE(new MultiLangEnumBridge("发票云返回JSON解析", "ApInvoiceServiceEnum_6", "fi-arapcommon"), "cloudjsonresolve"),
	// 付款申请单删除发票明细
	APPLYDELETEINVROW(new MultiLangEnumBridge("付款申请单删除发票明细", "ApInvoiceServiceEnum_7", "fi-arapcommon"), "applydeleteinvrow"),
    // 付款申请单指定发票
	APPLYASSIGNINVOICE(new MultiLangEnumBridge("付款申请单指定发票", "ApInvoiceServiceEnum_8", "fi-arapcommon"), "applyassigninvoice"),
	// 财务应付单删除发票明细
	FINAPDELETEINVROW(new MultiLangEnumBridge("财务应付单删除发票明细", "ApInvoiceServiceEnum_9" , "fi-arapcommon"), "finapdeleteinvrow"),
    // 换票申请单删除发票明细
	REPLACEDELETEINVROW(new MultiLangEnumBridge("换票申请单删除发票明细", "ApInvoiceServiceEnum_15", "fi-arapcommon"), "replacedeleteinvrow"),
    // 应付指定发票
	FINAPASSIGNINVOICE(new MultiLangEnumBridge("应付指定发票", "ApInvoiceServiceEnum_10", "fi-arapcommon"), "finapassigninvoice"),
	// 发票指定应付
	INVOICEASSIGNFINAP(new MultiLangEnumBridge("发票指定应付", "ApInvoiceServiceEnum_11", "fi-arapcommon"), "invoiceassignfinap"),
    // 发票勾稽应付
	INVOICEARTICULATEFINAP(new MultiLangEnumBridge("发票勾稽应付", "ApInvoiceServiceEnum_12", "fi-arapcommon"), "invoicearticulatefinap"),
    // 协同收票
	COORDINATIONINVOICE(new MultiLangEnumBridge("协同收票", "ApInvoiceServiceEnum_13", "fi-arapcommon"), "coordinationinvoice"); 
		
	/**
	 * Holds the default text and resource key. The localized text is resolved only when getName is
	 * called.
	 */
	private final MultiLangEnumBridge bridge;
	/**
	 * Equals the constant name in lower case, for example "nosrccollect" for NOSRCCOLLECT.
	 */
	private final String value;
	
	private ApInvoiceServiceEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}
	
	public String getName() {
		// Resolves the text on each call, so the result follows the language in effect at that
		// moment.
		return bridge.loadKDString();
	} 
	
	/**
	 * Returns the fixed lower-case string, which does not change with language.
	 */
	public String getValue() {
		return value;
	}
	
}
