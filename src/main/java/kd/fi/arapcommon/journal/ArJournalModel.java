/*
 * Holds the field-name keys of an accounts-receivable journal record as string constants: org,
 * date, counterparty type and counterparty, settlement and base currency, source bill type, id and
 * entry id, business type and description. Amount keys cover receivable, estimated, estimated
 * without tax and advance received, each in settlement and local currency.
 */
package kd.fi.arapcommon.journal;

/**
 * Only static constants plus a private constructor that blocks instantiation. Keys shared with
 * ApJournalModel, such as org, asstact and the estimated amounts, have identical values, while the
 * receivable and received keys are AR-specific.
 */
public class ArJournalModel {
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
	 * 结算币别应收金额
	 */
	public static final String RECEIVABLE_AMT = "receivableamt";

	/**
	 * 本位币应收金额
	 */
	public static final String RECEIVABLE_LOCAL_AMT = "localreceivableamt";

	/**
	 * 结算币别估应收金额
	 */
	public static final String ESTIMATED_AMT = "estimatedamt";

	/**
	 * 本币估应收金额
	 */
	public static final String ESTIMATED_LOCAL_AMT = "localestimatedamt";

	/**
	 * 结算币别估应收不含税金额
	 */
	public static final String ESTIMATEDNOTAX_AMT = "estimatednotaxamt";

	/**
	 * 本位币估应收不含税金额
	 */
	public static final String ESTIMATEDNOTAX_LOCAL_AMT = "localestimatednotaxamt";

	/**
	 * 结算币别预收金额
	 */
	public static final String RECEIVED_AMT = "receivedamt";

	/**
	 * 本位币预收金额
	 */
	public static final String RECEIVED_LOCAL_AMT = "localreceivedamt";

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
	private ArJournalModel() {

	}

}
