/*
 * Looks up the organizations a user may act on for an entity and permission item, and narrows them
 * to those whose AR or AP system has finished initialization. The permission service is asked
 * first. When it grants every organization, bos_org is queried with only the enabled and function
 * filters; otherwise the permitted ids are added as a further filter. The id-returning methods
 * feed the initialization queries, which read ar_init or ap_init records marked finished and take
 * their org field. Methods without a user id take the current user from RequestContext, and
 * checkloginOrg takes the current organization from it.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

	/**
	 * Boolean function fields on bos_org, used both as filter attributes and as selected columns;
	 * the accounting flag is the default function.
	 */
	public static final String ORGTYPE_BANKROLL = "fisbankroll";
	public static final String ORGTYPE_SALE = "fissale";
	public static final String ORGTYPE_ACCOUNT = "fisaccounting";

	/**
	 * 已废弃<br>
	 * 获取在职应收组织资金组织
	 * 
	 * @param userID 用户id
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @param attributes 组织职能属性
	 * @return 有权限的组织集合
	 */
	@Deprecated
	public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID,
			String permissionItem, String attributes) {
		// Fixed to the "ar" application.
		return getAuthorizedBankOrgByAppId(userID, "ar", entityID, permissionItem, attributes);
	}

	/**
	 * 已废弃<br>
	 * 获取在职应收组织资金组织
	 *
	 * @param userID 用户id
	 * @param appId 应用id
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @param attributes 组织职能属性
	 * @return 有权限的组织集合
	 */
	@Deprecated
	public static DynamicObjectCollection getAuthorizedBankOrgByAppId(Long userID, String appId, String entityID,
															   String permissionItem, String attributes) {
		// hasAllOrgPerm decides whether the permitted ids are added as a filter; when it is true,
		// the permitted list is not read.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);
		// Selects the three function flags plus fispurchase, so callers can read each org's roles
		// from the returned objects.
		String selector = "id,number,name," + ORGTYPE_ACCOUNT + ',' + ORGTYPE_BANKROLL + ',' + ORGTYPE_SALE
				+ ",fispurchase";
		Map<Object, DynamicObject> orgMap;
		if (result.hasAllOrgPerm()) {
			orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", selector,
					new QFilter[] { enableFilter, functionFilter });
		} else {
			List<Long> orgIdList = result.getHasPermOrgs();
			QFilter pkFilter = new QFilter("id", "in", orgIdList);
			orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", selector,
					new QFilter[] { enableFilter, functionFilter, pkFilter });
		}
		// Copies the values of the id-keyed cache map into a collection, in the map's iteration
		// order.
		DynamicObjectCollection orgColl = new DynamicObjectCollection();
		for (DynamicObject org : orgMap.values()) {
			orgColl.add(org);
		}
		return orgColl;
	}

	/**
	 * 已废弃<br>
	 * 获取在职应收组织资金组织
	 * 
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @return 有权限的组织集合
	 */
	@Deprecated
	public static DynamicObjectCollection getAuthorizedBankOrg(String entityID, String permissionItem) {
		Long userId = RequestContext.get().getCurrUserId();
		// Filters on the accounting function.
		return getAuthorizedBankOrg(userId, entityID, permissionItem, ORGTYPE_ACCOUNT);
	}


	/**
	 * 已废弃<br>
	 * 获取在职应收组织资金组织
	 *
	 * @param appId 应用id
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @return 有权限的组织集合
	 */
	@Deprecated
	public static DynamicObjectCollection getAuthorizedBankOrgByAppId(String appId, String entityID,
																	  String permissionItem) {
		Long userId = RequestContext.get().getCurrUserId();
		return getAuthorizedBankOrgByAppId(userId, appId, entityID, permissionItem, ORGTYPE_ACCOUNT);
	}

	/**
	 * 获取拥有权限且初始化完成的组织
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @param isAr true-只查询应收系统  false-只查询应付系统
	 * @return 获取拥有权限且初始化完成的组织
	 */
	public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem, boolean isAr){
		// isAr picks both the application id and the init entity, so AR permissions are matched
		// against ar_init and AP permissions against ap_init.
		List<Long> idList = getAuthorizedBankOrgIds(isAr ? "ar" : "ap", entityID, permissionItem);
		// Only init records with isfinishinit true count; a permitted org with no such record is
		// left out.
		DynamicObject[] initInfos = BusinessDataServiceHelper.load(getInitEntityKey(isAr), "id,org", new QFilter[]{
				new QFilter("org", "in", idList), new QFilter("isfinishinit", "=", Boolean.TRUE)
		});
		List<DynamicObject> orgs = new ArrayList<>(64);
		for(DynamicObject initInfo : initInfos){
			// Returns the org reference held by each init record, not a separate bos_org load.
			orgs.add(initInfo.getDynamicObject("org"));
		}
		return orgs;
	}

	/**
	 * 获取拥有权限且初始化完成的组织（应收和应付）
	 * @param entityID 实体标识
	 * @param permissionItem 权限项id
	 * @return 获取拥有权限且初始化完成的组织
	 */
	public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem){
		// Permissions are checked separately for each application, so an org may qualify for AR
		// and not for AP.
		List<Long> arIdList = getAuthorizedBankOrgIds("ar", entityID, permissionItem);
		List<Long> apIdList = getAuthorizedBankOrgIds("ap", entityID, permissionItem);
		QFilter[] filterAr = new QFilter("org", "in", arIdList).and("isfinishinit",
				"=", Boolean.TRUE).toArray();
		DynamicObject[] arInitInfos = BusinessDataServiceHelper.load("ar_init", "id,org", filterAr);
		QFilter[] filterAp = new QFilter("org", "in", apIdList).and("isfinishinit",
				"=", Boolean.TRUE).toArray();
		DynamicObject[] apInitInfos = BusinessDataServiceHelper.load("ap_init", "id,org", filterAp);
		// AR results come first, then AP results; an org initialized in both systems appears
		// twice.
		return Stream.concat(Stream.of(arInitInfos), Stream.of(apInitInfos))
				.map(dyb -> dyb.getDynamicObject("org"))
				.collect(Collectors.toList());
	}

	
    /**
     * 获取一个有权限的核算组织
     * @param appId 应用id
     * @param entityID 实体标识
     * @param permissionItem 权限项id
     * @return 有权限的核算组织
     */
	public static DynamicObject getAuthorizedBankOrg(String appId, String entityID,
													 String permissionItem) {
		Long userId = RequestContext.get().getCurrUserId();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityID, permissionItem);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		// Limited to accounting organizations, whatever function the caller needs.
		QFilter functionFilter = new QFilter(ORGTYPE_ACCOUNT, "=", Boolean.TRUE);
		String selector = "id,number,name," + ORGTYPE_ACCOUNT + ',' + ORGTYPE_BANKROLL + ',' + ORGTYPE_SALE
				+ ",fispurchase";
		DynamicObject org;
		if (result.hasAllOrgPerm()) {
			// Only one organization is returned even when several match; loadSingleFromCache
			// decides which one.
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					selector, new QFilter[] { enableFilter, functionFilter });
		} else {
			List<Long> orgIdList = result.getHasPermOrgs();
			QFilter pkFilter = new QFilter("id", "in", orgIdList);
			org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					selector,
					new QFilter[] { enableFilter, functionFilter, pkFilter });
		}
		return org;
	}

	/**
	 * 校验登录组织是否启用过应收系统/应付系统
	 * @param isAr true-查询校验应收是否已启用   false-查询校验应付是否已启用
	 * @return true-已启用   false-未启用
	 */
	public static boolean checkloginOrg(boolean isAr) {
		// Uses the organization of the current request without any permission lookup.
		long orgId = RequestContext.get().getOrgId();
		QFilter orgFilter = new QFilter("org","=",orgId);
		QFilter statusFilter = new QFilter("isfinishinit","=",Boolean.TRUE);
		// Returns true when at least one finished init record exists for that org.
		return QueryServiceHelper.exists(getInitEntityKey(isAr), new QFilter[]{orgFilter,statusFilter});
	}


	/**
	 * Applies the same selection as getAuthorizedInitializedOrgs with isAr, but returns only org
	 * ids and reads them through a DataSet instead of loading objects.
	 */
	public static List<Long> getAuthorizedInitializedOrgIds(String entityID, String permissionItem, boolean isAr){
		List<Long> idList = getAuthorizedBankOrgIds(isAr ? "ar" : "ap", entityID, permissionItem);
		List<Long> orgIds = new ArrayList<>(idList.size());
		// With no permitted orgs, no query is run and the empty list is returned.
		if(! idList.isEmpty()){
			DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedInitializedOrgIds", getInitEntityKey(isAr),
					"id,org",
					new QFilter[]{new QFilter("org", "in", idList), new QFilter("isfinishinit", "=", Boolean.TRUE)},
					"");
			// The DataSet is read in a loop and closed afterwards.
			try {
				for(Row row : rows){
					orgIds.add(row.getLong("org"));
				}
			} finally {
				rows.close();
			}
		}
		return orgIds;
	}

	public static List<Long> getAuthorizedBankOrgIds(String appId, String entityID,
													 String permissionItem){
		// Uses the current user and the accounting function.
		Long userID = RequestContext.get().getCurrUserId();
		return getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, ORGTYPE_ACCOUNT);
	}

	public static List<Long> getAuthorizedBankOrgIds(Long userID, String appId, String entityID,
													 String permissionItem, String attributes) {
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);
		List<Long> orgIds = new ArrayList<>(10);
		// Both branches read the same id column; they differ only in the extra id filter.
		if (result.hasAllOrgPerm()) {
			DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org", "id", new QFilter[] {enableFilter, functionFilter}, "");
			try {
				for(Row row : rows){
					orgIds.add(row.getLong("id"));
				}
			} finally {
				rows.close();
			}
		} else {
			List<Long> orgIdList = result.getHasPermOrgs();
			// The ids granted by the permission service narrow the org query.
			QFilter pkFilter = new QFilter("id", "in", orgIdList);
			DataSet rows = QueryServiceHelper.queryDataSet("getAuthorizedBankOrgIds", "bos_org", "id", new QFilter[] {
					enableFilter, functionFilter, pkFilter }, "");
			try {
				for(Row row : rows){
					orgIds.add(row.getLong("id"));
				}
			} finally {
				rows.close();
			}
		}
		return orgIds;
	}

	/**
	 * Maps the AR/AP choice to the init entity key that every initialization query here uses.
	 */
	private static String getInitEntityKey(boolean isAr) {
		return isAr ? "ar_init" : "ap_init";
	}
}
