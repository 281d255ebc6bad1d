/*
 * A base form plugin for picking a close or reopen date for one or more close-account records. The
 * records named by the "pks" custom parameter are loaded once from the entity a subclass names.
 * Their orgs fill the org field, and the "operation" parameter decides which defaults, bounds and
 * notice are set. Confirm returns the chosen closedate to the parent view and closes the form.
 * Subclasses must override getCloseAccountEntity, or loading fails.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 关账/反关账日期设置基础插件
 */
public class CloseAccountSettingPluginBase extends AbstractFormPlugin implements ClickListener {

    /**
     * Values of the "operation" parameter; only the close value is tested, and any other value
     * means reopen.
     */
    protected static final String OP_CLOSE_ACCOUNT = "closeaccount";
    protected static final String OP_ANTI_CLOSE_ACCOUNT = "anticloseaccount";

    /**
     * Filled on first access and reused by every later call in this plugin instance.
     */
    private DynamicObject[] closeAccountInfos;

    /**
     * 获取关账信息单据
     */
    private DynamicObject[] getCloseAccountInfos() {
        // The first call loads the records by the ids in "pks"; later calls return the same array.
        if (closeAccountInfos == null) {
            List<Long> pks = (List<Long>) getView().getFormShowParameter().getCustomParam("pks");
            closeAccountInfos =
                    BusinessDataServiceHelper.load(getCloseAccountEntity(), getSelectors(),
                            new QFilter[] { new QFilter("id", "in", pks) });
        }
        return closeAccountInfos;
    }

    /**
     * 这个方法子类要复写，返回关账实体的标识
     */
    protected String getCloseAccountEntity() {
        // The base version always throws, with a localized message, so every concrete subclass
        // must override it.
        throw new RuntimeException(ResManager.loadKDString("\u5b50\u7c7b\u8981\u8986\u5199\uff0c\u8fd4\u56de\u5173\u8d26\u5b9e\u4f53\u6807\u8bc6\uff0c\u77e5\u9053\u4e86\u5417\uff1f", "CloseAccountSettingPluginBase_0", "fi-arapcommon", new Object[0]));
    }

    /**
     * 是否是关账操作
     *
     * @return true= 关账 false=反关账
     */
    private boolean isCloseAcountOperation() {
        // 按参数区分
        String operation = (String) getView().getFormShowParameter().getCustomParam("operation");
        if (OP_CLOSE_ACCOUNT.equals(operation)) {
            return true;
        }
        // A missing or unknown operation value counts as reopen.
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        DynamicObject[] closeAccountInfos = getCloseAccountInfos();
        List<Long> orgIds = new ArrayList<>(64);
        for (DynamicObject info : closeAccountInfos) {
            // Each loaded record must have an org, because getDynamicObject("org") is dereferenced
            // here.
            orgIds.add(info.getDynamicObject("org").getLong("id"));
        }
        // An array of org ids is stored, one per record, in the order the records were loaded.
        getModel().setValue("org", orgIds.toArray());

        if (isCloseAcountOperation()) {
            closeAccountFormInit(closeAccountInfos);
        } else {
            antiCloseAccountFormInit(closeAccountInfos);
        }
    }

    /**
     * 关账
     */
    private void closeAccountFormInit(DynamicObject[] closeAccountInfos) {
        // 默认值
        // 组织的当前日期的最大日期
        Date maxCurrentDate = getExtremeDate(closeAccountInfos, "currentdate", true);
        // 关账日期默认为选择范围的最大当前日期对应到的月末日期
        Date defaultCloseDate = DateUtils.getMaxMonthDate(maxCurrentDate);
        getModel().setValue("closedate", defaultCloseDate);

        // 单组织
        // 最小日期：当前日期
        if (closeAccountInfos.length == 1) {
            // Limits are set only when exactly one record is selected; with several records there
            // is no minimum.
            DateEdit closeDateEdit = (DateEdit) getControl("closedate");
            closeDateEdit.setMinDate(maxCurrentDate);
        }

        Label notice = (Label) getControl("notice");
        notice.setText(ResManager.loadKDString("\u63d0\u793a\uff1a\u6240\u9009\u7ec4\u7ec7\u6267\u884c\u5173\u8d26\u540e\uff0c\u5c06\u4e0d\u80fd\u7ef4\u62a4\u5173\u8d26\u65e5\u671f\u4e4b\u524d\u7684\u4e1a\u52a1\u3002", "CloseAccountSettingPluginBase_1", "fi-arapcommon", new Object[0]));
    }

    /**
     * 反关账
     */
    private void antiCloseAccountFormInit(DynamicObject[] closeAccountInfos) {
        // 默认值
        // 组织的最大启用日期
        Date maxStartDate = getExtremeDate(closeAccountInfos, "startdate", true);
        // 组织的当前日期的最小日期
        Date minCurrentDate = getExtremeDate(closeAccountInfos, "currentdate", false);

        // Both bounds are shifted by DateUtils.getLastDay(x, 1) before the defaults and limits are
        // worked out from them.
        minCurrentDate = DateUtils.getLastDay(minCurrentDate, 1);
        maxStartDate = DateUtils.getLastDay(maxStartDate, 1);

        Date defaultAntiCloseDate = null;
        // 最小当前日期比最大启用日期还小的情况首选启用日期
        if (minCurrentDate.before(maxStartDate)) {
            defaultAntiCloseDate = maxStartDate;
        } else {
            // 当前日期的上月最后一天
            Date minMonthDate = DateUtils.getMinMonthDate(minCurrentDate);
            defaultAntiCloseDate = DateUtils.getLastDay(minMonthDate, 1);
            // 取较晚者
            defaultAntiCloseDate = maxStartDate.after(defaultAntiCloseDate) ? maxStartDate : defaultAntiCloseDate;
        }
        getModel().setValue("closedate", defaultAntiCloseDate);

        // 反关账参数修改
        DateEdit aimDateEdit = (DateEdit) getControl("closedate");
        aimDateEdit.setCaption(new LocaleString(ResManager.loadKDString("\u53cd\u5173\u8d26\u65e5\u671f", "CloseAccountSettingPluginBase_2", "fi-arapcommon", new Object[0])));

        // 参数范围
        if (closeAccountInfos.length == 1) {
            // With one record, the date picker is limited to the range from the shifted start date
            // to the shifted current date.
            aimDateEdit.setMinDate(maxStartDate);
            aimDateEdit.setMaxDate(minCurrentDate);
        }

        Label notice = (Label) getControl("notice");
        notice.setText(ResManager.loadKDString("\u63d0\u793a\uff1a\u6240\u9009\u7ec4\u7ec7\u6267\u884c\u201c\u53cd\u5173\u8d26\u201d\u540e\uff0c\u201c\u5f53\u524d\u65e5\u671f\u201d\u5c06\u66f4\u65b0\u5230\u201c\u53cd\u5173\u8d26\u65e5\u671f\u201d\u7684\u540e\u4e00\u5929\uff0c\u53ef\u7ef4\u62a4\u201c\u5f53\u524d\u65e5\u671f\u201d\u4e4b\u524d\u7684\u4e1a\u52a1\u3002", "CloseAccountSettingPluginBase_3", "fi-arapcommon", new Object[0]));
    }

    /**
     * 取各单据指定日期字段的最大或最小值，空值跳过
     */
    private Date getExtremeDate(DynamicObject[] closeAccountInfos, String dateName, boolean getMax) {
        // Records with no date are skipped; when no record has one, null is returned. For days 3,
        // 9 and 5 the maximum is 9 and the minimum is 3.
        Date aimDate = null;
        for (DynamicObject info : closeAccountInfos) {
            Date date = info.getDate(dateName);
            if (date == null) {
                continue;
            }
            if (aimDate != null) {
                if (getMax) {
                    aimDate = aimDate.after(date) ? aimDate : date;
                } else {
                    aimDate = aimDate.before(date) ? aimDate : date;
                }
            } else {
                aimDate = date;
            }
        }
        return aimDate;
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Both buttons are registered, but click acts only on "confirm".
        this.addClickListeners("confirm", "cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("confirm".equals(key)) {
            confirm();
        }
    }

    /**
     * 确定处理
     */
    private void confirm() {
        Date aimDate = (Date) this.getModel().getValue("closedate");
        // The date, which may be null if the field was cleared, is returned to the parent before
        // the form closes.
        this.getView().returnDataToParent(aimDate);
        this.getView().close();
    }

    /**
     * 确定字段
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("org");
        selectors.add("isfinishinit");
        selectors.add("currentdate");
        selectors.add("startdate");

        selectors.add("entryentity");
        selectors.add("entryentity.failedmessage");
        selectors.add("entryentity.billtype");
        selectors.add("entryentity.count");
        selectors.add("entryentity.duedate");
        selectors.add("entryentity.status");
        // The fields are joined into one selector string for the load in getCloseAccountInfos;
        // org, currentdate and startdate are the fields read in this class.
        return StringUtils.listToString(selectors);
    }
}
