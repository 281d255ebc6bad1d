/*
 * Holds the settings of one manual settlement query as plain fields with setters and no checks.
 * AbstractSettleBillProvider copies orgPk, fields, settleEntryParam, asstSettleEntryParam, main,
 * filterType and asstact in its constructor and then reads the copies. The defaults are
 * settleEntryParam 1, asstSettleEntryParam and filterType 0, and false for every boolean.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工核销数据查询参数
 */
public class ManualProviderParam {

    /**
     * 组织id
     */
    private Object orgPk;

    /**
     * 核销关系
     */
    private String settleRelation;

    // region 关系冗余字段
    /**
     * 查询要显示的列
     */
    private List<String> fields;

    /**
     * 核销明细
     */
    private int settleEntryParam = 1;

    /**
     * 0 means no override; a non-zero value replaces settleEntryParam for a provider whose main is
     * false.
     */
    private int asstSettleEntryParam = 0;

    /**
     * 行级控制
     */
    private int filterType = 0;

    /**
     * 辅助核算
     */
    private DynamicObject asstact;
    // endregion

    // region 手工核销字段
    /**
     * 提交核销重新过滤数据
     */
    private boolean submitSettle;

    /**
     * 显示汇总
     */
    private boolean totalDisplay;

    /**
     * 只显示有预收预付的单据
     */
    private boolean isOnlyShowPre;
    //判断是否是主方
    private boolean main;
    // endregion

    public ManualProviderParam() {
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

    /**
     * 1 hides planentry extension fields and 2 hides detailentry ones in the provider's detail
     * mode.
     */
    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public DynamicObject getAsstact() {
        return asstact;
    }

    public void setAsstact(DynamicObject asstact) {
        this.asstact = asstact;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public boolean isSubmitSettle() {
        return submitSettle;
    }

    public void setSubmitSettle(boolean submitSettle) {
        this.submitSettle = submitSettle;
    }

    public boolean isTotalDisplay() {
        return totalDisplay;
    }

    public void setTotalDisplay(boolean totalDisplay) {
        this.totalDisplay = totalDisplay;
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

    /**
     * False marks the non-main side, where a non-zero asstSettleEntryParam takes effect.
     */
    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
