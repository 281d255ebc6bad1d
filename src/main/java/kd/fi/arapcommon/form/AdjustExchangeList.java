/*
 * A list plugin for exchange gain and loss adjustment bills that works for both the payable side
 * (AP) and the receivable side (AR). When the "genadjexch" operation succeeds, it resolves the
 * business system through getParam and takes a mutex lock. It then runs AdjustExchangeService once
 * for each selected main organization in its current period, shows one notification and refreshes
 * the list. When the filter opens, the organization combo is limited to organizations that the
 * user is permitted to use and that have rows in ap_init or ar_init. setFilter and the hyperlink
 * handler use the same business-system value to narrow the rows and to pick which bill form to
 * open.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.service.adjustexch.AdjustExchangeService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeResult;

/**
 * 汇兑损益列表插件
 */
public class AdjustExchangeList extends AbstractListPlugin {

	/**
	 * Key of the custom show parameter that getParam reads first.
	 */
	private static final String bizSystem = "bizSystem";
	
	protected static final Log logger = LogFactory.getLog(AdjustExchangeList.class);

	/**
	 * Localized busy message passed to MutexLockHelper.requireMutex by both generation methods.
	 */
	public final String info = ResManager.loadKDString("当前系统正在执行该操作，请稍后重试。", "AdjustExchangeList_0",
			"fi-arapcommon", new Object[0]);
    
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String key = e.getOperateKey();
        // Only "genadjexch" is handled, and any other operation key falls through without further
        // work.
        switch (key) {
            case "genadjexch":
                // Generation runs only when the framework operation itself reported success.
                if (e.getOperationResult().isSuccess()) {
                    adjustexch();
                }
                break;
        }
    }

    /**
     * 汇兑损益计算
     */
    private void adjustexch() {
        String param = getParam();
        if (param != null) {
            // The value is upper-cased with Locale.ENGLISH so that "ap" or "Ar" still match the
            // cases. Any other value runs no generation but still reaches the refresh.
            switch (param.toUpperCase(Locale.ENGLISH)) {
                case "AP":
                    // 应付汇兑损益
                	apAdjustexch();
                    break;
                case "AR":
                    // 应收汇兑损益
                	arAdjustexch();
                    break;
            }
            // The list is refreshed after generation so that newly created bills become visible.
            this.getView().invokeOperation("refresh");
        } else {
            throw new KDBizException(ResManager.loadKDString("业务系统不能为空。",
                    "AdjustExchangeList_1", "fi-arapcommon", new Object[0]));
        }
    }

	/**
	 * Generates AR adjustment bills for every selected organization while holding a lock that
	 * keeps two AR runs from overlapping.
	 */
	private void arAdjustexch() {
		Set<Long> bizIds = new HashSet<>(1);
		// The lock key is the hash of a fixed string, so every AR run uses the same key, and it
		// differs from the key that apAdjustexch uses.
		bizIds.add(String.valueOf("arAdjustexch").hashCode() * 1L);
		// The lock is taken before the try block, so if acquiring it throws, the finally block
		// with its release is never entered.
		MutexLockHelper.requireMutex("ap_adjexchbill", bizIds, "tbladjustexch", info);
		try {
			IListView ractionbillPage = (IListView)this.getView();
			List<Long> orgIds = ractionbillPage.getSelectedMainOrgIds();
			// Throwing here still passes through the finally block, so the lock is released even
			// when no organization is selected.
			if (orgIds.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("筛选条件未选中组织，无法生成调汇单。", "AdjustExchangeList_2", "fi-arapcommon", new Object[0]));
			}

			List<AdjustExchangeResult> list = new ArrayList(orgIds.size());
			Iterator orgIterator = orgIds.iterator();

			while(orgIterator.hasNext()) {
				Long orgId = (Long)orgIterator.next();
				AdjustExchangeService adjustExchangeService = new AdjustExchangeService();
				// Each organization gets a fresh service and its own current period, read from its
				// ar_init row through InitHelper, along with two new empty maps.
				AdjustExchangeResult result = adjustExchangeService.adjustExchange("AR", orgId, false, (Long) new InitHelper(orgId, "ar_init").getCurperiodId(), new HashMap<>(8), new HashMap<>(8));
				list.add(result);
			}
			boolean isSuccess = true;
			Iterator resultIterator = list.iterator();

			// A single failed result turns the overall flag false; with three organizations of
			// which one fails, only the error notification is shown.
			while(resultIterator.hasNext()) {
				AdjustExchangeResult result = (AdjustExchangeResult)resultIterator.next();
				if(!result.isSuccess()){
					isSuccess = false;
	        	}
			}

			if(isSuccess) {
				this.getView().showSuccessNotification(ResManager.loadKDString("调汇单生成成功。", "AdjustExchangeList_3", "fi-arapcommon", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("调汇单失败", "AdjustExchangeList_4", "fi-arapcommon", new Object[0]));

			}
		} finally {
			logger.info("--------实体名：ar_adjexchbill，释放互斥锁--------");
			// The release uses the same entity, key set and table as requireMutex and runs however
			// the try block ends.
			MutexLockHelper.batchRelease("ap_adjexchbill", bizIds, "tbladjustexch");
        }
	}

	/**
	 * Mirrors arAdjustexch, but it passes "AP", reads the period from ap_init and uses a lock key
	 * hashed from a different string.
	 */
	private void apAdjustexch() {
		
		Set<Long> bizIds = new HashSet<>(1);
		bizIds.add(String.valueOf("apAdjustexch").hashCode() * 1L);
		MutexLockHelper.requireMutex("ap_adjexchbill", bizIds, "tbladjustexch", info);
		try {
			IListView ractionbillPage = (IListView)this.getView();
			List<Long> orgIds = ractionbillPage.getSelectedMainOrgIds();
			if (orgIds.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("筛选条件未选中组织，无法生成调汇单。", "AdjustExchangeList_2", "fi-arapcommon", new Object[0]));
			}

			List<AdjustExchangeResult> list = new ArrayList(orgIds.size());
			Iterator orgIterator = orgIds.iterator();

			while(orgIterator.hasNext()) {
				Long orgId = (Long)orgIterator.next();
				AdjustExchangeService adjustExchangeService = new AdjustExchangeService();
				AdjustExchangeResult result = adjustExchangeService.adjustExchange("AP", orgId, false, (Long) new InitHelper(orgId, "ap_init").getCurperiodId(), new HashMap<>(8), new HashMap<>(8));
				list.add(result);
			}
			boolean isSuccess = true;
			Iterator resultIterator = list.iterator();

			while(resultIterator.hasNext()) {
				AdjustExchangeResult result = (AdjustExchangeResult)resultIterator.next();
				if(!result.isSuccess()){
					isSuccess = false;
	        	}
			}

			if(isSuccess) {
				this.getView().showSuccessNotification(ResManager.loadKDString("调汇单生成成功。", "AdjustExchangeList_3", "fi-arapcommon", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("调汇单失败", "AdjustExchangeList_4", "fi-arapcommon", new Object[0]));

			}
		} finally {
			logger.info("--------实体名：ap_adjexchbill，释放互斥锁--------");
			MutexLockHelper.batchRelease("ap_adjexchbill", bizIds, "tbladjustexch");
        }
	}

	/**
     * 将业务系统的组织作为公共过滤条件的下拉项,并默认当前用户登入的组织
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // getFinishedSettingOrgs feeds getOrgFilterItems, which throws when no organization
        // qualifies, so the filter cannot open with an empty combo.
        super.filterContainerInit(args);
        List<ComboItem> orgFilterItems = getOrgFilterItems(getFinishedSettingOrgs());
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // 从界面自定义参数中取默认组织
        Object initOrg = this.getView().getFormShowParameter().getCustomParam("initOrg");
        // 从期末结账明细打开时，组织过滤不设默认值
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // When the list is opened from the period-close details form, the combo is filled but its
        // default is left blank.
        if ("gl_periodclosedetails".equals(parentFormId)) {
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // Only the first common filter column whose field name starts with "org" is
                // changed, because every branch ends with a break.
                if (fieldName.startsWith("org")) {
                    commonFilterColumn.setComboItems(orgFilterItems);
                    commonFilterColumn.setDefaultValue("");
                    break;
                }
            }
        } else {
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.startsWith("org")) {
                    commonFilterColumn.setComboItems(orgFilterItems);
                    // An "initOrg" value supplied by the caller takes priority over the login
                    // organization.
                    if (!ObjectUtils.isEmpty(initOrg)) {
                        commonFilterColumn.setDefaultValue(initOrg.toString());
                        break;
                    }
                    Long orgId = RequestContext.get().getOrgId();
                    ComboItem curOrgId = new ComboItem(new LocaleString("curOrg"), orgId.toString());
                    // The login organization becomes the default only when the organizations in
                    // the combo include it.
                    if (EmptyUtils.isNotEmpty(orgId) && orgFilterItems.contains(curOrgId)) {
                        commonFilterColumn.setDefaultValues(new Object[] {orgId.toString()});
                        break;
                    }
                    // This is the last fallback and is always safe to index, because
                    // getOrgFilterItems never returns an empty list.
                    commonFilterColumn.setDefaultValue(orgFilterItems.get(0).getValue());
                    break;
                }
            }
        }
    }

    /**
     * 获得所有业务组织的下拉项
     */
    private List<ComboItem> getOrgFilterItems(List<DynamicObject> orgs) {
        // Each combo item uses the organization name as its caption and the id as a string for its
        // value.
        List<ComboItem> orgItems = new ArrayList<>();
        if (orgs != null && orgs.size() > 0) {
            for (DynamicObject org : orgs) {
                orgItems.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        } else {
            // Both a null list and an empty list end here.
            throw new KDBizException(ResManager.loadKDString("当前不存在已经结束初始化的组织", "AdjustExchangeList_5",
                    "fi-arapcommon", new Object[0]));
        }
        return orgItems;
    }

    /**
     * 获取所有设置初始化且用户有权限的业务组织
     */
    private List<DynamicObject> getFinishedSettingOrgs() {
        List<DynamicObject> finishedSettingOrgs = new LinkedList<>();
        // 获取操作人有权限的业务组织ID
        Long userId = RequestContext.get().getCurrUserId();
        // When the parameter is empty, AP is used for the permission app id and for the choice of
        // init entity.
        String param = ObjectUtils.isEmpty(getParam()) ? "AP" : getParam();
        // Permission is checked against the AR or AP adjustment bill entity, and only
        // organizations whose "fisaccounting" flag is true are kept.
        DynamicObjectCollection orgs =
                getAuthorizedBankOrg(userId, AdjustExchHelper.getAdjExchBillEntityName("AR".equalsIgnoreCase(getParam())),
                        "47150e89000000ac", "fisaccounting", param);
        // 从应付或应收初始化表取已经设置初始化的业务组织
        String entityInit = "AP".equalsIgnoreCase(param)? "ap_init" : "ar_init";
        // Only organizations that have a row in the chosen init entity are kept, and each loaded
        // row adds the org reference it holds.
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", getIdList(orgs))};
        DynamicObject[] finishSettingInitInfos = BusinessDataServiceHelper.load(entityInit, "org", filters);
        for (DynamicObject info : finishSettingInitInfos) {
            finishedSettingOrgs.add(info.getDynamicObject("org"));
        }
        return finishedSettingOrgs;
    }

    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem,
            String attributes, String appID) {
        // The app id is lower-cased before the permission lookup.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appID.toLowerCase(), entityID, permissionItem);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter(attributes, "=", Boolean.TRUE);
        Map<Object, DynamicObject> orgMap = null;

        // A user with permission on all organizations gets every enabled organization whose
        // attribute flag is true. Any other user is also restricted to the permitted ids.
        if (result.hasAllOrgPerm()) {
            orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] {enableFilter, functionFilter});
        } else {
            List<Long> orgIdList = result.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] {enableFilter, functionFilter, pkFilter});
        }

        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // The cached map's values are copied into a collection typed as bos_org, in the order that
        // the map iterates them.
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (DynamicObject org : orgMap.values()) {
            orgColl.add(org);
        }

        return orgColl;
    }

    /**
     * Returns one id per organization, in the same order as the input list.
     */
    public static List<Long> getIdList(List<DynamicObject> orgList) {
        List<Long> idList = new ArrayList<>(orgList.size());
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        List<Long> orgIds = (List<Long>)listShowParameter.getCustomParam("orgFilter");
        List<Long> periodIds = (List<Long>)listShowParameter.getCustomParam("periodFilter");
        // 汇兑损益计算记录点转进来的标记
        Boolean isAdjExchRecordJump = (Boolean)listShowParameter.getCustomParam("isadjexchrecordjump");
        List<QFilter> qFilters = e.getQFilters();
        // The null check comes before equals, so a missing flag sends control to the else branch
        // instead of throwing.
        if (EmptyUtils.isNotEmpty(isAdjExchRecordJump) && isAdjExchRecordJump.equals(Boolean.TRUE)) {
            // The raw parameter value is used here without upper-casing, unlike in adjustexch.
            qFilters.add(new QFilter("bizsystem", "=", getParam()));
            qFilters.add(new QFilter("org", "in", orgIds));
            qFilters.add(new QFilter("period", "in", periodIds));
        } else {
            // When the form is botp_trackerlist, no business-system condition is added.
            if (!"botp_trackerlist".equals(this.getView().getFormShowParameter().getFormId())) {
                qFilters.add(new QFilter("bizsystem", "=", getParam()));
            }
        }
    }

    /**
     * 汇兑损益单列表超链接点击事件:跳转到汇兑损益单界面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList =
                (BillList)args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // 取消本次超链接打开
        args.setCancel(true);
        // 打开详情页面
        BillShowParameter param = new BillShowParameter();
        param.setPkId(pkId);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The form id is the AR bill entity when the parameter equals "AR" in any case, and the AP
        // entity otherwise.
        param.setFormId(AdjustExchHelper.getAdjExchBillEntityName("AR".equalsIgnoreCase(getParam())));
        this.getView().showForm(param);
    }

    /**
     * 获取业务系统参数，应付或应收
     */
    private String getParam() {
        // A non-empty custom parameter is returned exactly as given. Otherwise the service app id
        // is upper-cased, so "ap" becomes "AP". If both are empty, an exception is thrown.
        String param = (String)this.getView().getFormShowParameter().getCustomParam(bizSystem);
        if (EmptyUtils.isEmpty(param)) {
            String serviceAppID = this.getView().getFormShowParameter().getServiceAppId();
            if (EmptyUtils.isEmpty(serviceAppID)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("业务系统异常", "AdjustExchangeList_6", "fi-arapcommon", new Object[0])));
            }
            return serviceAppID.toUpperCase();
        }
        return param;
    }

}
