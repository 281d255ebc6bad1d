/*
 * Base for settlement console handlers that share a form view, the owning plugin and the init
 * entity name. Subclasses must implement listener registration. The query, reset, fill, check,
 * settle, clearing and caching hooks default to doing nothing or returning false. The model, page
 * cache and controls are all reached through the view, and the protected helpers read page
 * settings from the model.
 */
package kd.fi.arapcommon.service.settleconsole;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 结算控制台处理器基类：持有界面、所属插件和期初实体，提供界面模型、缓存及常用页面参数
 */
public abstract class SettleConsoleBaseHandler {

    /** 界面 */
    protected IFormView view;

    /** 所属界面插件（回调、确认框的接收者） */
    protected AbstractFormPlugin plugin;

    /** 期初实体：ar_init 应收，ap_init 应付 */
    protected String initEntityName;

    /**
     * Leaves view null, so getModel, getPageCache and getControl throw until a subclass assigns
     * the fields.
     */
    public SettleConsoleBaseHandler() {
    }

    public SettleConsoleBaseHandler(IFormView view, AbstractFormPlugin plugin, String initEntityName) {
        this.view = view;
        this.plugin = plugin;
        this.initEntityName = initEntityName;
    }

    /**
     * 注册控件监听
     */
    public abstract void addListeners();

    /**
     * 查询，默认不处理
     */
    public void query() {
    }

    /**
     * 重置过滤条件，默认不处理
     */
    public void resetFilter() {
    }

    /**
     * 填充列表数据，默认不处理
     */
    public void fillGridValue() {
    }

    /**
     * 单据检查，默认不处理
     */
    public void billCheck() {
    }

    /**
     * 结算，默认不结算
     *
     * @return 是否已结算
     */
    public boolean settle() {
        return false;
    }

    /**
     * 清理，默认不清理
     *
     * @return 是否已清理
     */
    public boolean clearing() {
        return false;
    }

    /**
     * 缓存主从单据实体，默认不处理
     */
    public void cacheEntityNum() {
    }

    public IFormView getView() {
        return view;
    }

    /**
     * Not cached: every call asks the view, so the handler reads the view's current model.
     */
    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * 是否应收
     */
    protected boolean isAr() {
        // Only the exact string ar_init counts as receivable. ap_init, null and any other value
        // return false.
        return "ar_init".equals(initEntityName);
    }

    /**
     * 结算关系
     */
    protected String getSettleRelation() {
        // Cast to String, so the settle relation field must hold a string or null, or a
        // ClassCastException follows.
        return (String) getModel().getValue(SettleConsoleViewModel.SETTLERELATION);
    }

    /**
     * 是否合计显示
     */
    protected boolean isTotalDisplay() {
        // The literal is the receiver of equals, so a null page display value reads as not total.
        return "total".equals(getModel().getValue(SettleConsoleViewModel.PAGEDISPLAY));
    }

    /**
     * 结算分录参数：1 按明细分录，2 按计划分录；未设置时按明细分录
     */
    protected int getSettleEntry() {
        Object settleParam = getModel().getValue(SettleConsoleViewModel.SETTLEPARAM);
        // A null or blank value falls back to 1. Otherwise the trimmed text is parsed, so " 2 "
        // gives 2 and non-numeric text throws NumberFormatException.
        if (settleParam == null || settleParam.toString().trim().isEmpty()) {
            return 1;
        }
        return Integer.parseInt(settleParam.toString().trim());
    }
}
