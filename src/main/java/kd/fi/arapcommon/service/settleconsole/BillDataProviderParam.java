/*
 * Carries the query settings that the bill data providers read when they build their column list
 * and filter: the organization, the settlement relation, which entry the rows come from, the
 * counterparty type and id, and the display and matching flags. It is plain mutable state with no
 * checks, so every provider sees whatever the caller last set before the query is built.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单据数据提供接口参数
 *
 */
public class BillDataProviderParam {
    /**
     * Each provider filter compares this with the bill's org field by equality, so it must be a
     * primary key value of the organization.
     */
    private Object orgPk;

    /**
     * Providers compare this with SettleRelationEnum values and with literal relation codes to
     * pick the bill status, the sign of open amounts and how the counterparty is matched.
     */
    private String settleRelation;
    private List<String> fields;
    /**
     * Defaults to 1, which providers map to the detail entry; 2 maps to the payment plan entry.
     */
    private int settleEntry = 1;
    private String asstactype;
    /**
     * Kept as text and turned into a long with Long.parseLong when the filter is built, so a
     * non-empty value that is not a number makes the filter build throw NumberFormatException.
     */
    private String asstactId;
    /**
     * 是否提交收付款核销
     */
    private boolean submitSettle;
    /**
     * 汇总显示 false: 分录明细    true: 汇总信息显示到分录上      默认false  单据明细显示
     */
    private boolean totalDisplay;

    /**
     * 单据列表除asstactype、asstact之外的过滤条件
     */
    private QFilter gridFilter;
    /**
     * 当前为往来主维度
     */
    private boolean main;

    // 如果是多币别剩余金额 标准币别
    private DynamicObject standardCurrency;

    // 匹配条件，asstandcur- 往来单位及关联单位
    private String matchCondition;

    /**
     * Master ids of counterparties. Providers use them only on the main side when no single
     * counterparty is chosen, and they load the records whose masterid is in this set.
     */
    private Set<Long> mainAsstactIdSet;
    
    private boolean isAsstactIdSetZero;

    /**
	 * 仅显示预付抢预收，不显示负应收抢应收
	 */
	private boolean isOnlyShowPre;
    
    // 0 应收汇总（应收汇总）
    // 1 应收明细
    // 2 应付汇总（应付汇总）、应付汇总（付款计划）
    // 3 应付明细            
    private int asstSettleEntryParam = 0;
    
    public void setAsstactIdSetZero(boolean isAsstactIdSetZero) {
		this.isAsstactIdSetZero = isAsstactIdSetZero;
	}
    
    public boolean getAsstactIdSetZero() {
		return this.isAsstactIdSetZero;
	}

    public Set<Long> getMainAsstactIdSet() {
        return mainAsstactIdSet;
    }

    /**
     * The set is stored as given, so later changes the caller makes to it show up here.
     */
    public void setMainAsstactIdSet(Set<Long> mainAsstactIdSet) {
        this.mainAsstactIdSet = mainAsstactIdSet;
    }

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isTotalDisplay() {
        return totalDisplay;
    }

    public void setTotalDisplay(boolean totalDisplay) {
        this.totalDisplay = totalDisplay;
    }

    public QFilter getGridFilter() {
        return gridFilter;
    }

    public void setGridFilter(QFilter gridFilter) {
        this.gridFilter = gridFilter;
    }

    public String getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(String asstactId) {
        this.asstactId = asstactId;
    }

    public String getAsstactype() {
        return asstactype;
    }

    public void setAsstactype(String asstactype) {
        this.asstactype = asstactype;
    }

    public boolean isSubmitSettle() {
        return submitSettle;
    }

    public void setSubmitSettle(boolean submitSettle) {
        this.submitSettle = submitSettle;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public DynamicObject getStandardCurrency() {
        return standardCurrency;
    }

    public void setStandardCurrency(DynamicObject standardCurrency) {
        this.standardCurrency = standardCurrency;
    }

    public String getMatchCondition() {
        return matchCondition;
    }

    public void setMatchCondition(String matchCondition) {
        this.matchCondition = matchCondition;
    }

	public boolean isOnlyShowPre() {
		return isOnlyShowPre;
	}

	public void setOnlyShowPre(boolean onlyShowPre) {
		isOnlyShowPre = onlyShowPre;
	}

	public int getAsstSettleEntryParam() {
		return asstSettleEntryParam;
	}

	public void setAsstSettleEntryParam(int asstSettleEntryParam) {
		this.asstSettleEntryParam = asstSettleEntryParam;
	}
}
