/*
 * Provides static helpers for the AR/AP aging report. It matches day differences against aging
 * buckets, builds the bucket column names, and loads or saves each user's bucket list as JSON in
 * user config, with a fixed four-bucket default. It also offers a one-shot per-thread DataSet
 * handoff. Its queries find the previous periods of the query date and the audited
 * exchange-adjustment bills. getAdjExchBillForOldAcctage relies on getPreviousPeriodEndDate, which
 * sorts the orgs into groups by the business date their bills are filtered on.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 账龄分组设置工具类
 *
 */
public class AcctageHelper {

	/**
	 * Per-user setting keys under which the AR and AP bucket lists are stored when the caller
	 * gives no groupKey; getSettingKey picks one by the isAr flag.
	 */
	private static final String AR_ACCTAGERPT_SETTING_KEY = "ar_acctagesetting";
	private static final String AP_ACCTAGERPT_SETTING_KEY = "ap_acctagesetting";
	
	/**
	 * 判断compareDate（比如应收日期）与baseDate（比如查询日期）相差的天数是否落在账龄分组内
	 * @param group 账龄组设置项
	 * @param baseDate
	 * @param compareDate
	 * @return
	 */
	public static boolean match(AcctageGroup group, Date baseDate, Date compareDate) {
		// An undated row never reaches the day count; it matches only buckets whose beginDay is
		// null.
		if(compareDate == null) {
			// 空日期匹配起始天数为空的分组
			return group.beginDay == null;
		}
		
		// Whole-day difference with time of day ignored. Both bounds below are inclusive, so with
		// the default buckets a difference of 30 matches 0～30 and 31 matches 31～60.
		int diffDays = DateUtils.getDiffDaysIgnoreTime(compareDate, baseDate);
		if(group.beginDay != null && group.endDay != null) {
			return diffDays >= group.beginDay && diffDays <= group.endDay;
		}else {
			// A null beginDay leaves the bucket open below and a null endDay leaves it open above;
			// the default 91..null bucket takes every difference of 91 or more.
			if(group.beginDay==null) {
				return diffDays <= group.endDay;
			}else if(group.endDay == null) {
				return diffDays >= group.beginDay;
			}else {
				return false;
			}
		}
	}
	
	/**
	 * 
	 * @return 账龄分组在报表中对应的列名
	 */
	@Deprecated
	public static String getAmountFieldName(AcctageGroup group) {
		if(group.beginDay == null) {
			return "groupamount";
		}
		return "groupamount" + group.beginDay;
	}
	
	/**
	 * 
	 * @param group 账龄组设置项
	 * @param extraMark 需要添加到列名前自定义标记
	 * @return 自定义列名 extraMark + group.beginDay
	 */
	public static String getAmountFieldName(AcctageGroup group, String extraMark) {
		// Suffix rules: a null beginDay gives "D", a negative start gives "N" plus its magnitude
		// so the name has no minus sign, otherwise the number itself. For example, mark "balance"
		// with starts null, -30 and 31 gives balanceD, balanceN30 and balance31.
		if(group.beginDay == null) {
			return extraMark + "D";
		}
		if(group.beginDay < 0) {
			// 负数以"N"加绝对值的形式出现在列名中
			return extraMark + "N" + (-group.beginDay);
		}
		return extraMark + group.beginDay;
	}
	
	/**
	 * Same lookup as getGroups(boolean) but under a caller-supplied key; a null or blank stored
	 * value falls back to the AR or AP default buckets.
	 */
	public static List<AcctageGroup> getGroups(boolean isAr, String groupKey){
		String settingJson = UserConfigServiceHelper.getSetting(getCurrentUserID(),groupKey);
        if (settingJson == null || settingJson.trim().isEmpty()){
        	return getDefaultGroups(isAr);
        }
        // Stored JSON is turned back into AcctageGroup objects as written by saveGroupSetting,
        // with no check of the ranges here.
        return SerializationUtils.fromJsonStringToList(settingJson, AcctageGroup.class);
	}
	
	/**
	 * 获取当前用户设置的默认账龄分组，如果没有则为系统默认值
	 * @return
	 */
	public static List<AcctageGroup> getGroups(boolean isAr) {
		String settingJson = UserConfigServiceHelper.getSetting(getCurrentUserID(),getSettingKey(isAr));
        if (settingJson == null || settingJson.trim().isEmpty()){
        	return getDefaultGroups(isAr);
        }
        return SerializationUtils.fromJsonStringToList(settingJson, AcctageGroup.class);
	}
	
	/**
	 * 获取当前用户设置的账龄分组，如果没有则返回空列表
	 * @return
	 */
	public static List<AcctageGroup> getGroupsWithAgingGroup(String groupKey) {
		String settingJson = UserConfigServiceHelper.getSetting(getCurrentUserID(),groupKey);
        // Unlike getGroups, nothing stored yields an empty list rather than the defaults.
        if (settingJson == null || settingJson.trim().isEmpty()){
        	return new ArrayList<>(8);
        }
        return SerializationUtils.fromJsonStringToList(settingJson, AcctageGroup.class);
	}
	
	/**
	 * isAr plays no part here; the list is stored under groupKey for the current user and the
	 * success flag from user config is returned.
	 */
	public static boolean saveGroupSetting(List<AcctageGroup> groups, boolean isAr, String groupKey) {
		String jsonString = SerializationUtils.toJsonString(groups);
		return UserConfigServiceHelper.setSetting(getCurrentUserID(), groupKey, jsonString);
	}
	
	public static boolean saveGroupSetting(List<AcctageGroup> groups, boolean isAr) {
		String jsonString = SerializationUtils.toJsonString(groups);
		return UserConfigServiceHelper.setSetting(getCurrentUserID(), getSettingKey(isAr), jsonString);
	}
	
	/**
	 * Default buckets are 0-30, 31-60, 61-90 and 91 with no upper bound; a new list is built on
	 * every call.
	 */
	public static List<AcctageGroup> getDefaultGroups(boolean isAr) {
		List<AcctageGroup> groups = new ArrayList<>();
    	groups.add(new AcctageGroup(ResManager.loadKDString("0～30天","AcctageHelper_0","fi-arapcommon"), 0, 30));
    	groups.add(new AcctageGroup(ResManager.loadKDString("31～60天","AcctageHelper_1","fi-arapcommon"), 31, 60));
    	groups.add(new AcctageGroup(ResManager.loadKDString("61～90天","AcctageHelper_2","fi-arapcommon"), 61, 90));
    	groups.add(new AcctageGroup(ResManager.loadKDString("90天以上","AcctageHelper_3","fi-arapcommon"), 91, null));
        return groups;
	}
	
    private static String getSettingKey(boolean isAr) {
		return isAr ? AR_ACCTAGERPT_SETTING_KEY : AP_ACCTAGERPT_SETTING_KEY;
	}
	
    /**
     * Every settings read and write is scoped to the user of the current request context.
     */
    private static long getCurrentUserID() {
        return RequestContext.get().getCurrUserId();
    }
    
    
    /**
     * Lets one step hand a DataSet to a later step on the same thread without passing it through
     * method arguments.
     */
    private static ThreadLocal<DataSet> dataSetHolder = new ThreadLocal<DataSet>();
    
    public static void putIntoThreadLocal(DataSet ds) {
    	dataSetHolder.set(ds);
    }
    
    public static DataSet getFromThreadLocal() {
    	DataSet dataSet = dataSetHolder.get();
    	// Reading clears the slot, so each put serves at most one get and a second get returns
    	// null until the next put.
    	dataSetHolder.remove();
    	return dataSet;
    }
    
    /**
	 * 获取本期余额列（可能ABD三列）对应的账龄分组列
	 * @param showQtyCols
	 * @param groups
	 * @return
	 */
	public static List<String> getBalanceGroupCols(Set<String> showQtyCols, List<AcctageGroup> groups){
		// Each shown column whose name contains "balance" gets one column per bucket, with its own
		// name as the mark. For example, {"balancea"} with the defaults gives balancea0,
		// balancea31, balancea61 and balancea91; other columns add nothing.
		List<String> balanceCols = new ArrayList<>(2);
		for(String showQtyCol : showQtyCols) {
			if(StringUtils.contains(showQtyCol, "balance")) {
				for(AcctageGroup group : groups) {
					balanceCols.add(getAmountFieldName(group, showQtyCol));
				}
			}
		}
		return balanceCols;
	}
	
	/**
     * 获取查询日期所在日期期间的上一期期间
     *
     * @param param
     * @return
     */
    public static List<Long> getPrevPeriod4Date(AcctageRptParam param) {
        return getPrevPeriod4Date(param.getEntity(), param.getOrgIds(), param.getQueryDate());
    }

    /**
     * 获取查询日期所在日期期间的上一期期间
     *
     * @param entityKey 实体编码
     * @param orgIds    业务单元集合
     * @param queryDate 查询日期
     * @return
     */
    public static List<Long> getPrevPeriod4Date(String entityKey, List<Object> orgIds, Date queryDate) {
        //1、获取所有期间类型
        Set<Long> periodtypePks = null;
        // With orgs, the period types come from those orgs' AR or AP initialization records,
        // chosen by whether the entity key contains "ar_". Without orgs, only period type id 1 is
        // searched.
        if (orgIds != null && orgIds.size() > 0) {
            boolean isAr = StringUtils.contains(entityKey, "ar_");
            QFilter qFilter = new QFilter("org", "in", orgIds);
            //查询初始化
            DynamicObjectCollection inits = QueryServiceHelper.query(isAr ? "ar_init" : "ap_init", "org, periodtype", new QFilter[]{qFilter});
            periodtypePks = inits.stream().map(i -> i.getLong("periodtype")).collect(Collectors.toSet());
        } else {
            periodtypePks = new HashSet<>(1);
            periodtypePks.add(1L);
        }
        //2、取查询日期所在期间
        QFilter[] filters = {new QFilter("begindate", "<=", queryDate), new QFilter("enddate", ">=", queryDate), new QFilter("periodtype", "in", periodtypePks)};
        // Loads the periods of those types whose begin and end dates enclose the query date;
        // PeriodHelper then maps them to their previous periods.
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period", "id, periodtype, periodyear, periodnumber", filters);
        //3、获取所有期间类型的上一期间
        return PeriodHelper.getPrevPeriod(periodMap.values());
    }
    
    /**
     * Groups orgs by a date, held as epoch milliseconds, that serves as the business date of
     * exchange-adjustment bills. Orgs with an adjustment run in a period ending exactly on the
     * query date go under a date formed from the query date. The rest go under a date derived from
     * the begin date of their period holding the query date. Null or empty orgIds return an empty
     * map.
     */
    public static Map<Long, List<Long>> getPreviousPeriodEndDate(String entityKey, List<Object> orgIds, Date queryDate) {
    	
    	Map<Long, List<Long>> orgIdsByEndDate = new HashMap<>(2);
    	
    	if(ObjectUtils.isEmpty(orgIds)) {
    		return orgIdsByEndDate;
    	}
    	
    	boolean isAr = StringUtils.contains(entityKey, "ar_");
    	
    	QFilter orgFilter = new QFilter("org", "in", orgIds);
    	DynamicObjectCollection inits = QueryServiceHelper.query(isAr ? "ar_init" : "ap_init", "org,periodtype,startperiod.periodyear,startperiod.periodnumber", new QFilter[] { orgFilter});
    	   
    	// 查出期间类型
    	Set<Long> periodtypeIds = inits.stream().map(i -> i.getLong("periodtype")).collect(Collectors.toSet());
    	
    	// 查出查询日期所在期间
    	QFilter[] filters = { new QFilter("begindate", "<=", queryDate),
    			new QFilter("enddate", ">=", queryDate),
    			new QFilter("periodtype", "in", periodtypeIds) };
    	
    	
    	DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodtype,periodyear,periodnumber,begindate, enddate", filters);
    	
    	// 找出查询日期正好是期末的期间，再按调汇记录找出以查询日期作为调汇日期的组织
    	
    	Set<Long> queryDatePeriods = new HashSet<>(8);
    	
    	for(DynamicObject period :  periods) {
    		// Exact compareTo equality, so a query date whose time of day differs from the stored
    		// end date does not count as period end.
    		if(queryDate.compareTo(period.getDate("enddate")) == 0) {
    			// 当天正好是期末
    			queryDatePeriods.add(period.getLong("id"));
    		}
    	}
    	
    	Set<Long> queryDateOrgId = new HashSet<>(8);
    	
    	if (!queryDatePeriods.isEmpty()) {
    		
    		// Keyed by period type, so if several periods of one type enclose the query date, the
    		// last one read wins.
    		Map<Long, DynamicObject> periodTypeAndPeriod = new HashMap<>(8);
    		
    		for(DynamicObject period :  periods) {
    			periodTypeAndPeriod.put(period.getLong("periodtype"), period);
    		}
    		
    		Map<Long, Long> orgAndQueryPeriod = new HashMap<>(8);
    		
    		for (DynamicObject init : inits) {
    			
    			DynamicObject period = periodTypeAndPeriod.get(init.getLong("periodtype"));
    			
    			if(period != null && queryDatePeriods.contains(period.getLong("id"))) {
    				
    				// True when the period lies before the org's start period, compared by year
    				// and then period number; such orgs are mapped to 0 instead of the period id.
    				boolean isPeriod = period.getInt("periodyear") < init.getInt("startperiod.periodyear") || 
    						period.getInt("periodyear") == init.getInt("startperiod.periodyear") && period.getInt("periodnumber") < init.getInt("startperiod.periodnumber");
    				
    				if (isPeriod) {
    					orgAndQueryPeriod.put(init.getLong("org"), 0L);
    				} else {
    					orgAndQueryPeriod.put(init.getLong("org"), period.getLong("id"));
    				}
    			}
    		}
    		
    		// 查询是否有调汇记录
    		DynamicObjectCollection adjExchRecords = QueryServiceHelper.query(isAr ? "ar_adjustexch" : "ap_adjustexch", "id,org,period", new QFilter[] {new QFilter("org", "in", orgAndQueryPeriod.keySet()),
    				new QFilter("period","in", orgAndQueryPeriod.values()),
    				new QFilter("isadjexch", "=", Boolean.TRUE),
    				new QFilter("bizsystem", "=", isAr ? "AR" : "AP")});
    		
    		if (adjExchRecords != null && !adjExchRecords.isEmpty()) {
    			
    			// Orgs matched here are all keyed by the date formed from the query date and are
    			// skipped in the fallback loop below.
    			Date adjPrcDate = DateUtils.getDataFormat(queryDate, true);
    			long time = adjPrcDate.getTime();
    			
    			for (DynamicObject adjExchRecord : adjExchRecords) {
    				Long orgId = adjExchRecord.getLong("org");
    				// The query filtered orgs and periods as two separate lists, so a record may
    				// pair an org with another org's period. This check keeps only records whose
    				// period is the one mapped to that org.
    				if (orgAndQueryPeriod.get(orgId).equals(adjExchRecord.getLong("period"))) {
    					queryDateOrgId.add(orgId);
    					List<Long> orgIdList = orgIdsByEndDate.getOrDefault(time, new ArrayList<>(2));
		    			orgIdList.add(orgId);
		    			orgIdsByEndDate.put(time, orgIdList);
    				}
    			}
    		}
    	}
    	
    	// One date per period type, derived from the begin date of the period enclosing the query
    	// date; a later period of the same type overwrites an earlier one.
    	Map<Long, Date> bizDateMap = new HashMap<>(2);
    	
    	for (DynamicObject period: periods) {
    		long periodTypeId = period.getLong("periodtype");
    		Date startDate = period.getDate("begindate");
    		bizDateMap.put(periodTypeId, DateUtils.getDataFormat(DateUtils.getLastDay(startDate,1), true));
    	}

    	// Remaining orgs are appended to the list for their period type's date, so orgs sharing a
    	// type share one entry.
    	for (DynamicObject init : inits) {
    		long periodTypeId = init.getLong("periodtype");
    		long orgId = init.getLong("org");
    		
    		if (queryDateOrgId.contains(orgId)) {
    			continue;
    		}
    		
    		Date date = bizDateMap.get(periodTypeId);
    		
    		if (date == null) {
    			// 没有对应期间则不处理
    			continue;
    		}
    		
    		long time = date.getTime();
    		
    		List<Long> orgIdList = orgIdsByEndDate.get(time);
    		
    		if(orgIdList == null) {
    			orgIdList = new ArrayList<>(2);
    		} 
    		
    		orgIdList.add(orgId);
    		
    		orgIdsByEndDate.put(time, orgIdList);
    		
    	}
    	
    	return orgIdsByEndDate;
    }

    /**
     * 账龄分析通过上期期间查询调汇单 并且将每条记录格式化成 [sourcebillid,curgainloss]
     *
     * @param param      参数对象
     * @param prePeriods 上一期间集合
     * @return DataSet
     */
    public static DataSet getAdjExchBill(AcctageRptParam param, List<Long> prePeriods) {
        // Chooses AR or AP bill entity by whether the report entity contains "ar_". Bills are
        // limited to audited ones generated from that entity type within the given previous
        // periods.
        boolean isAr = StringUtils.contains(param.getEntity(), "ar_");
        String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
        //1、拼装查询单据的过滤条件：参数中的业务单元、上期期间、已审核
        QFilter adjFilter = new QFilter("sourcebilltype", "=", param.getEntity());
        adjFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Org, partner and currency filters are added only when their lists are non-empty, while
        // the trading-partner type filter below is always applied.
        List<Object> orgIds = param.getOrgIds();
        if (orgIds != null && orgIds.size() > 0)
            adjFilter.and(new QFilter("org", "in", orgIds));
        adjFilter.and(new QFilter("period", "in", prePeriods));
        // 往来类型及往来户过滤
        adjFilter.and(new QFilter("asstacttype", "=", param.getAsstactType()));
        List<Object> asstactPks = param.getAsstactPks();
        if (asstactPks != null && asstactPks.size() > 0)
            adjFilter.and(new QFilter("asstact", "in", asstactPks));
        // 币别过滤
        List<Object> currencyIds = param.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            adjFilter.and(new QFilter("currency", "in", currencyIds));
        }
        // Result has two columns, sourcebillid and curgainloss, queried under the algo key
        // "adjustexchbill".
        return QueryServiceHelper.queryDataSet("adjustexchbill", adjEntityKey, "sourcebillid, curgainloss", new QFilter[]{adjFilter}, null);
    }
    
    /**
     * Filters bills by business date instead of period: each date group from
     * getPreviousPeriodEndDate gives one query for its orgs on that exact date, and the results
     * are unioned.
     */
    public static DataSet getAdjExchBillForOldAcctage(AcctageRptParam param) {
        boolean isAr = StringUtils.contains(param.getEntity(), "ar_");
        String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
        
        //1、拼装查询单据的过滤条件：单据类型、已审核
        QFilter adjFilter = new QFilter("sourcebilltype", "=", param.getEntity());
        adjFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        
        // 增加往来户过滤
        String asstactType = param.getAsstactType();
        		
        if (!ObjectUtils.isEmpty(asstactType)) {
        	adjFilter.and(new QFilter("asstacttype", "=", asstactType));
        }
        
        List<Object> asstactPks = param.getAsstactPks();
        if (!ObjectUtils.isEmpty(asstactPks)) {
        	adjFilter.and(new QFilter("asstact", "in", asstactPks));
        }
        
        List<Object> currencyIds = param.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
        	adjFilter.and(new QFilter("currency", "in", currencyIds));
        }
        
        DataSet adjExchBills = null;
        
        // The bill entity key goes where an entity key is expected; only the AR bill key contains
        // "ar_", so the AR/AP choice inside agrees with isAr here.
        Map<Long, List<Long>> orgIdsByEndDate = getPreviousPeriodEndDate(adjEntityKey, param.getOrgIds(), param.getQueryDate());
        
        for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
        	
        	Date bizDate = new Date(entry.getKey());
        	
        	List<Long> orgIds = entry.getValue();
        	
        	// 每组组织与调汇日期单独过滤，不累加到公共条件上
        	QFilter[] entryFilters = {adjFilter, new QFilter("org", "in", orgIds), new QFilter("bizdate", "=", bizDate)};
        	
        	DataSet tempAdjExchBills = QueryServiceHelper.queryDataSet("adjustexchbill", adjEntityKey, "sourcebillid, curgainloss", entryFilters, null);
        	
        	if (adjExchBills == null) {
        		adjExchBills = tempAdjExchBills;
        	} else {
        		adjExchBills = adjExchBills.union(tempAdjExchBills);
        	}
        }
        
        // Null when there are no date groups, for example when the parameter has no orgs, so
        // callers must handle a null DataSet.
        return adjExchBills;
    }
}
