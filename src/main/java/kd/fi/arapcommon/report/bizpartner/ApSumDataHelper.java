/*
 * Builds the payable side of a business-partner summary report as one DataSet. Journal rows for
 * the chosen orgs and date range are grouped and summed by the statistical dimensions. Opening
 * balances as of the start date are full-joined to them on matching balance fields, null gaps are
 * filled, and a closing balance is added per row. The billscope and containspre filter values
 * decide which source bill types are read, which balance type is queried and which amount columns
 * exist, so the journal query, the balance query and the final column list all branch on the same
 * two values.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalJouMapper;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceSettingParser;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.util.CollectionUtils;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ARAPSumParam;

public class ApSumDataHelper {
	private ARAPSumParam param;
	private RptCustomSettingParser customSettingParser;
	private FilterInfo filterInfo;
	/**
	 * Group-by and join keys for the journal side. They must name the "2"-suffixed columns made in
	 * getJournalSelectors, and index i must line up with the i-th statistical dimension and the
	 * i-th join field from getJoinBalanceDimensions.
	 */
	private String[] journalDimensionAlias;
	/**
	 * Summary fields found here get an "ap" prefix on their output alias at the end of query.
	 */
	private Set<String> commonAmtField;
	/**
	 * Set only inside query, so getAmtFields returns null until query has run; after it, the list
	 * also holds periodamt and localperiodamt.
	 */
	private List<String> amtFields;
	public ApSumDataHelper(ARAPSumParam param, RptCustomSettingParser customSettingParser,
							FilterInfo filterInfo, String[] journalDimensionAlias,
							Set<String> commonAmtField){
		this.param = param;
		this.customSettingParser = customSettingParser;
		this.filterInfo = filterInfo;
		this.journalDimensionAlias = journalDimensionAlias;
		this.commonAmtField = commonAmtField;
	}
    public DataSet query(ReportQueryParam queryParam) {
    	// 1、加载流水
    	List<Long> orgIds = DynamicObjectHelper.getLongIds(param.getOrgs());
    	List<QFilter> journalFilters = this.getJournalFilters(filterInfo);
    	// 流水统计维度
    	List<String> journalDimensions = customSettingParser.getStatisticalDimensions();
    	// 流水维度+金额
    	List<String> journalSelectors = this.getJournalSelectors();
    	// 金额字段
    	this.amtFields = new ArrayList<>();
		amtFields.add("payableamt");// 应付金额
		amtFields.add("localpayableamt");// 本位币应付金额
		amtFields.add("apsettleamt");//应付结算金额，除款项结算外的结算记录
		amtFields.add("aplocalsettleamt");//本位币应付结算金额
		// Without containspre only the four payable columns are summed, so the zero placeholder
		// columns from getJournalSelectors do not survive the group-by.
		if(isContainsPrepaid()) {
			amtFields.add("prepaidamt");// 预付金额
			amtFields.add("localprepaidamt");// 本位币预付金额
			amtFields.add("paysettleamt");//付款结算金额
			amtFields.add("localpaysettleamt");//本位币付款结算金额
		}
		DataSet journals = QueryServiceHelper.queryDataSet("commonquery", "ap_journal", String.join(",", journalSelectors), journalFilters.toArray(new QFilter[0]), null);
		// Each distinct combination of dimension values becomes one row whose amount columns are
		// the sums over its journal rows.
		GroupbyDataSet journalGroupByDataSet = journals.groupBy(journalDimensionAlias);
    	for(String amtField : amtFields){// 金额字段全部相加
    		journalGroupByDataSet.sum(amtField);
    	}
		journals = journalGroupByDataSet.finish();
		// 当前流水查询出的数据集中包含的列字段
		List<String> journalSelectedFields = DataSetUtils.getSelectedFields(journals);
		// 2、加载余额表，获取期初金额数据
    	List<String> balanceDimensions = this.getBalanceDimensions();
    	List<String> joinBalanceDimensions = this.getJoinBalanceDimensions();
		BalanceQuerier balanceQuerier = new BalanceQuerier(this.getBalanceType());
		// Balances are read as of the start date while journals cover start to stop date
		// inclusive, so opening balance plus movements gives the closing position.
		DataSet lastestBalance = balanceQuerier.queryBalance(orgIds, param.getStartDate(),
				balanceDimensions, this.getBalanceQueryCustomFilters(filterInfo));
		// A FULL join keeps partners that have only a balance or only movements in the period; the
		// columns of the missing side come back null and are handled by the case expressions
		// below.
		JoinDataSet temJoinDataSet = journals.join(lastestBalance, JoinType.FULL);
		// 按维度字段关联流水与余额
		for(int i = 0;i < journalDimensionAlias.length;i++) {
			temJoinDataSet = temJoinDataSet.on(journalDimensionAlias[i], joinBalanceDimensions.get(i));
		}		
		String[] balanceSelectedFields = CollectionUtils.mergeArrays(balanceDimensions.toArray(new String[0]), new String[] {"periodamt","localperiodamt"});
		// Appended only after the group-by, so they are not summed from the journal but still pass
		// through the null-to-zero step below.
		amtFields.add("periodamt");
		amtFields.add("localperiodamt");
		// 包含流水、余额两份数据的业务对象结果集
		DataSet mergedDataSet = temJoinDataSet.select(
				journalSelectedFields.toArray(new String[0]),balanceSelectedFields).finish();

		// 3、合并两份结果集，流水+余额
		List<String> exp = new ArrayList<>(journalDimensions.size() + amtFields.size());
		// 拼接所有的维度字段，流水的维度不为空就取流水的数据，为空就取余额的数据
		for(int i = 0;i < journalDimensions.size();i++){
			// The journal copy carries the "2" suffix so it does not clash with the balance column
			// after the join; for a dimension d, the row keeps d2 when present, otherwise takes
			// the balance join field, and outputs it as d.
			String journalField = journalDimensions.get(i) + "2";
			exp.add(String.format("case when %s=null then %s else %s end as %s", journalField, joinBalanceDimensions.get(i), journalField, journalDimensions.get(i)));
		}
		for(String amtField : amtFields){
			// Turning nulls into 0 keeps the balance arithmetic below from producing null for rows
			// present on only one side of the join.
			exp.add(String.format("case when %s=null then 0 else %s end as %s", amtField, amtField, amtField));
		}
		DataSet totalDataSet = mergedDataSet.select(exp.toArray(new String[0]));
		// 4、计算 balanceamt 和 localbalanceamt
		if(isContainsPrepaid()) {
			// Example: periodamt 100, payableamt 50, prepaidamt 20, apsettleamt 30, paysettleamt
			// 10 gives balanceamt 100+50-20-30+10 = 110; without prepaid the same row gives
			// 100+50-30 = 120.
			totalDataSet = totalDataSet.addField("periodamt+payableamt-prepaidamt-apsettleamt+paysettleamt", "balanceamt")
					.addField("localperiodamt+localpayableamt-localprepaidamt-aplocalsettleamt+localpaysettleamt", "localbalanceamt");
		}else {
			totalDataSet = totalDataSet.addField("periodamt+payableamt-apsettleamt", "balanceamt")
					.addField("localperiodamt+localpayableamt-aplocalsettleamt", "localbalanceamt");
		}
		
		// 添加sumlevel字段
		totalDataSet = totalDataSet.addField("0", "sumlevel");
		List<String> summaryFields = null;
		if(isContainsPrepaid()) {
			summaryFields = Arrays.asList("periodamt","payableamt","prepaidamt","apsettleamt","paysettleamt",
					"balanceamt","localperiodamt","localpayableamt","localprepaidamt",
					"aplocalsettleamt","localpaysettleamt","localbalanceamt");
		}else {
			summaryFields = Arrays.asList("periodamt","payableamt","apsettleamt","balanceamt",
					"localperiodamt","localpayableamt","aplocalsettleamt","localbalanceamt");
		}
			
		// 拼接字段的别名
		String aliasSelects = Stream
				.concat(journalDimensions.stream(), summaryFields.stream().map(field -> field.concat(commonAmtField.contains(field)?" ap":" ").concat(field)))
				.collect(Collectors.joining(","));
		totalDataSet = totalDataSet.select(aliasSelects);
		return totalDataSet;
	}
	
	/**
	 * Maps billscope and containspre to one of six balance types; any other billscope value
	 * throws, just as getJournalFilters does.
	 */
	private BalanceType getBalanceType(){
		String billScope = filterInfo.getString("billscope");
		if("ALL".equals(billScope)){
			return this.isContainsPrepaid()? BalanceType.AP_FIN_BUS_PREPAID:BalanceType.AP_FIN_BUS;
		}
		else if("finbill".equals(billScope)){
			return this.isContainsPrepaid()? BalanceType.AP_FIN_PREPAID:BalanceType.AP_FIN;
		}
		else if("busbill".equals(billScope)){
			return this.isContainsPrepaid()? BalanceType.AP_BUS_PREPAID:BalanceType.AP_BUS;
		}
		else{
			throw new KDBizException("Unknow Report Data Source " + billScope);
		}
	}
	
	/**
	 * Loops over journalDimensionAlias.length but reads the statistical dimensions by index, so
	 * that list needs at least as many entries as the alias array.
	 */
	private List<String> getJournalSelectors(){
		List<String> journalDimensions = customSettingParser.getStatisticalDimensions();
		List<String> journalSelectors = new ArrayList<>(this.journalDimensionAlias.length);
		for(int i = 0;i < this.journalDimensionAlias.length;i++){
			String journalField = journalDimensions.get(i);
			String journalAlias = journalField + "2";
			journalSelectors.add(journalField + " " + journalAlias);
		}
		journalSelectors.add("sourcebilltype");
		journalSelectors.add("sourcebillid");
		journalSelectors.add("biztype");
		// 应付金额取值
		String payableAmtExpression = "case when SOURCEBILLTYPE ='ap_finapbill' then payableamt  when SOURCEBILLTYPE='ap_busbill' then estimatedamt else 0 end as payableamt";
		journalSelectors.add(payableAmtExpression);
		// 本位币应付金额
		String localPayableAmtExpression = "case when SOURCEBILLTYPE ='ap_finapbill' then localpayableamt when SOURCEBILLTYPE='ap_busbill' then localestimatedamt else 0 end as localpayableamt";
		journalSelectors.add(localPayableAmtExpression);
		// 应付结算金额取值（不是款项结算的结算记录）
		if(this.isContainsPrepaid()) {
			String notCasSettleRealtionExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";
			// Settlement records whose biztype is not one of the three excluded payment settlement
			// types count as AP settlement, using the negated payableamt.
			String settleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and " + notCasSettleRealtionExp + " then 0-payableamt else 0 end as apsettleamt";
			journalSelectors.add(settleAmtExpression);
			// 本位币应付结算金额
			String localSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "+notCasSettleRealtionExp+" then 0-localpayableamt else 0 end as aplocalsettleamt";
			journalSelectors.add(localSettleAmtExpression);
			
			// 付款结算金额，取款项结算的结算记录
			String casSettleRealtionExp = "BIZTYPE in('payrecsettle','payself','recpaysettle','arpaysettle','appaysettle','payclearing')";
			String casSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "+casSettleRealtionExp+" then 0-prepaidamt else 0 end as paysettleamt";
			journalSelectors.add(casSettleAmtExpression);
			
			// 本位币付款结算金额
			String localCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "+casSettleRealtionExp+" then 0-localprepaidamt else 0 end as localpaysettleamt";
			journalSelectors.add(localCasSettleAmtExpression);
			
			// 预付金额取值，只取付款单、付款处理单的流水，其余都为0
			String  prepaidAmtExpression= "case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then prepaidamt else 0 end as prepaidamt";
			journalSelectors.add(prepaidAmtExpression);
			// 本位币预付金额，同上
			String  localPrepaidAmtExpression = "case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then localprepaidamt else 0 end as localprepaidamt";
			journalSelectors.add(localPrepaidAmtExpression);
		}else {
			String notCasSettleRealtionExp = "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";
			journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("+notCasSettleRealtionExp+") then 0-payableamt else 0 end as apsettleamt");
			journalSelectors.add("case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("+notCasSettleRealtionExp+") then 0-localpayableamt else 0 end as aplocalsettleamt");
			// 当没有预付栏目时填充0值以保证查询出来的数据字段个数和别名匹配
			journalSelectors.add("0 prepaidamt");
			journalSelectors.add("0 localprepaidamt");
			journalSelectors.add("0 paysettleamt");
			journalSelectors.add("0 localpaysettleamt");
		}
		return journalSelectors;
	}
	
	private boolean isContainsPrepaid(){
		return filterInfo.getBoolean("containspre");
	}
	
    /**
     * Each journal dimension may map to several balance fields, and all of them are selected from
     * the balance table; a dimension with no mapping throws.
     */
    private List<String> getBalanceDimensions(){
		List<String> journalDimensions = customSettingParser.getStatisticalDimensions();
		List<String> balanceDimensions = new ArrayList<>();
		BalJouMapper mapper = BalJouMapper.getMapper(true);
		BalanceSettingParser balanceSettingParser = new BalanceSettingParser(mapper);
		for(String journalField :journalDimensions){
			List<String> balanceFields = balanceSettingParser.getBalanceFields(journalField);
			if(balanceFields != null && !balanceFields.isEmpty()){
				balanceDimensions.addAll(balanceFields);
			}
			else{
				throw new KDBizException("");
			}
		}
		return balanceDimensions;
	}

	/**
	 * Only the first balance field of each dimension is used as the join key, at the same index as
	 * the dimension.
	 */
	private List<String> getJoinBalanceDimensions(){
		List<String> journalDimensions = customSettingParser.getStatisticalDimensions();
		BalanceSettingParser balanceSettingParser = new BalanceSettingParser(BalJouMapper.getMapper(true));
		List<String> joinFields = new ArrayList<>(journalDimensions.size());
		for(String journalField : journalDimensions){
			joinFields.add(balanceSettingParser.getBalanceFields(journalField).get(0));
		}
		return joinFields;
	}
    
     /**
      * Repeats the partner, currency and custom filters of the journal query; org and date reach
      * the balance query through queryBalance's own arguments.
      */
     private List<QFilter> getBalanceQueryCustomFilters(FilterInfo filterInfo){
    	List<QFilter> balanceCustomFilters = new ArrayList<>();
    	List<Long>  cusAndPusPks = param.getCusAndPusPks();
		// 填充上游传来的客户或供应商过滤条件
		if(EmptyUtils.isNotEmpty(cusAndPusPks)){
			QFilter asstactFilter = new QFilter("asstact", "in", cusAndPusPks);
			balanceCustomFilters.add(asstactFilter);
		}
		// 填充上游传来的币别过滤条件
		DynamicObjectCollection currencys = param.getCurrencys();
		if(!EmptyUtils.isEmpty(currencys)){
			List<Object> currencyPks = DynamicObjectHelper.getIdList(currencys);
			QFilter currencyFilter = new QFilter("currency", "in", currencyPks);
			balanceCustomFilters.add(currencyFilter);
		}
		balanceCustomFilters.addAll(customSettingParser.getCustomFilters());
		return balanceCustomFilters;
	}
    
    
    /**
     * Combines org, inclusive bizdate range, optional partner and currency filters, custom filters
     * and a source bill type filter chosen by billscope.
     */
    private List<QFilter> getJournalFilters(FilterInfo filterInfo){
    	List<Long> orgIds = DynamicObjectHelper.getLongIds(param.getOrgs());
    	QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter beginDateFilter = new QFilter("bizdate", ">=", param.getStartDate());
		QFilter endDateFilter = new QFilter("bizdate", "<=", param.getStopDate());
		List<QFilter> journalFilters = new ArrayList<>();
		journalFilters.add(orgFilter);
		journalFilters.add(beginDateFilter);
		journalFilters.add(endDateFilter);
		List<Long>  cusAndPusPks = param.getCusAndPusPks();
		// 填充上游传来的客户或供应商过滤条件
		if(!EmptyUtils.isEmpty(cusAndPusPks)){
			QFilter asstactFilter = new QFilter("asstact", "in", cusAndPusPks);
			journalFilters.add(asstactFilter);
		}
		// 填充上游传来的币别过滤条件
		DynamicObjectCollection currencys = param.getCurrencys();
		if(!EmptyUtils.isEmpty(currencys)){
			List<Object> currencyPks = DynamicObjectHelper.getIdList(currencys);
			QFilter currencyFilter = new QFilter("currency", "in", currencyPks);
			journalFilters.add(currencyFilter);
		}
		// 填充动态过滤条件
		journalFilters.addAll(customSettingParser.getCustomFilters());
		List<String> journalSourceEntityTypes = new ArrayList<>();
		String billScope = filterInfo.getString("billscope");
		// "ALL" reads financial payables, both kinds of settlement record and business bills;
		// "finbill" drops business bills; "busbill" keeps only them.
		if("ALL".equals(billScope)){
			journalSourceEntityTypes.add("ap_finapbill");
			journalSourceEntityTypes.add("ap_settlerecord");
			journalSourceEntityTypes.add("ar_settlerecord");
			journalSourceEntityTypes.add("ap_busbill");
		}
		else if("finbill".equals(billScope)){
			journalSourceEntityTypes.add("ap_finapbill");
			journalSourceEntityTypes.add("ap_settlerecord");
			journalSourceEntityTypes.add("ar_settlerecord");
		}
		else if("busbill".equals(billScope)){
			journalSourceEntityTypes.add("ap_busbill");
		}
		else{
			throw new KDBizException("Unknow Report Data Source " + billScope);
		}
		// Payment bills are added on top of any scope, so prepaid amounts are read only when
		// containspre is set.
		if(isContainsPrepaid()){
			// 包含预付时需要加上付款单、付款处理单
			journalSourceEntityTypes.add("cas_paybill");
			journalSourceEntityTypes.add("ap_paidbill");
		}
		// 按来源单据类型过滤
		journalFilters.add(new QFilter("sourcebilltype", "in", journalSourceEntityTypes));
		return journalFilters;
	}
	public List<String> getAmtFields() {
		return amtFields;
	}
	public void setAmtFields(List<String> amtFields) {
		this.amtFields = amtFields;
	}
}
