/*
 * Holds the field-name keys of an accounts-payable journal record as string constants: org, date,
 * counterparty type and counterparty, settlement and base currency, source bill type, id and entry
 * id, business type and description. Amount keys cover payable, estimated, estimated without tax
 * and prepaid, each in settlement and local currency.
 */
package kd.fi.arapcommon.journal;

/**
 * Only static constants plus a private constructor that blocks instantiation. Keys shared with
 * ArJournalModel, such as org, asstact and the estimated amounts, have identical values, while the
 * payable and prepaid keys are AP-specific.
 */
public class ApJournalModel {
	/**
	 * 业务组织
	 */
	public static final String ORG = "org";

	/**
	 * 单据日期
	 */
	public static final String BIZDATE = "bizdate";

	/**
	 * 往来户类型
	 */
	public static final String ASSTACTTYPE = "asstacttype";

	/**
	 * 往来户
	 */
	public static final String ASSTAC = "asstact";

	/**
	 * 结算币别
	 */
	public static final String CURRENCY = "currency";

	/**
	 * 本位币
	 */
	public static final String BASECURRENCY = "basecurrency";

	/**
	 * 结算币别应付金额 
	 */
	public static final String PAYABLE_AMT = "payableamt";

	/**
	 * 本位币应付金额
	 */
	public static final String PAYABLE_LOCAL_AMT = "localpayableamt";

	/**
	 * 结算币别估应付金额
	 */
	public static final String ESTIMATED_AMT = "estimatedamt";

	/**
	 * 本币估应付金额
	 */
	public static final String ESTIMATED_LOCAL_AMT = "localestimatedamt";

	/**
	 * 结算币别估应付不含税金额
	 */
	public static final String ESTIMATEDNOTAX_AMT = "estimatednotaxamt";

	/**
	 * 本位币估应付不含税金额
	 */
	public static final String ESTIMATEDNOTAX_LOCAL_AMT = "localestimatednotaxamt";

	/**
	 * 结算币别预付金额
	 */
	public static final String PREPAID_AMT = "prepaidamt";

	/**
	 * 本位币预付金额
	 */
	public static final String PREPAID_LOCAL_AMT = "localprepaidamt";

	/**
	 * 来源单据类型
	 */
	public static final String SOURCEBILLTYPE = "sourcebilltype";

	/**
	 * 来源单据ID
	 */
	public static final String SOURCEBILLID = "sourcebillid";

	/**
	 * 来源单据行ID
	 */
	public static final String SOURCEENTRYID = "sourceentryid";
	
    /**
     * 业务类型
     */
    public static final String BIZTYPE = "biztype";
    
    /**
     * 业务描述
     */
    public static final String BIZDESCRIPTION = "bizdescription";

	/**
	 * Don't Let anyone instantiate this class
	 */
	private ApJournalModel() {

	}

}
