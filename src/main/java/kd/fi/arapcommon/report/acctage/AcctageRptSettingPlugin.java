/*
 * Form plugin for the aging-bucket settings dialog. It fills a grid from the saved or default
 * buckets and keeps the last row's day at one more than the row above it, read-only. On confirm it
 * validates the rows, turns each row's day into a begin/end range, and returns the list to the
 * parent view. It can also save the list as the user's default. The custom parameters "isAr" and
 * "groupKey" choose the AR or AP side and the settings key.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Title: AcctageRptSettingPlugin
 * @Description: 账龄分析报表设置界面
 *
 */
public class AcctageRptSettingPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is listened to; click acts on nothing else.
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<AcctageGroup> groups = null;
        // Uses the caller-supplied key when one was passed, otherwise the AR or AP key. A business
        // exception while loading is shown as a tip and replaced by the default buckets.
        try {
            String groupKey = groupKey();
            if (groupKey != null) {
                groups = AcctageHelper.getGroups(isAr(), groupKey);
            } else {
                groups = AcctageHelper.getGroups(isAr());
            }
        } catch (KDBizException exc) {
            getView().showTipNotification(exc.getMessage());
            groups = AcctageHelper.getDefaultGroups(isAr());
        }
        for (AcctageGroup group : groups) {
            int index = getModel().createNewEntryRow("entryentity");
            getModel().setValue("groupname", group.displayName, index);
            // Each row shows one boundary day: the end day when it is set and not negative,
            // otherwise the begin day. The defaults show 30, 60, 90 and 91, and a bucket -30..-1
            // shows -30.
            getModel().setValue("day", group.endDay != null && group.endDay >= 0 ? group.endDay : group.beginDay, index);
            getModel().setValue("remark", group.remark, index);
        }
        int rowCount = getModel().getEntryRowCount("entryentity");
        // 最后一行不能编辑【天数】列
        getView().setEnable(Boolean.FALSE, rowCount - 1, "day");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("day".equalsIgnoreCase(key)) {
            refreshGrid();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        refreshGrid();
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        refreshGrid();
    }

    /**
     * 实时刷新最后一个分组的天数，为上一行的天数+1
     */
    private void refreshGrid() {
        // Runs after day edits and row additions or deletions. The last row always shows the
        // previous row's day plus one and stays read-only, while every other row is re-enabled.
        int rowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            // 更新最后一组（xx天以上）的值
            if (i != 0 && i == rowCount - 1) {
                Integer previousRowDay = (Integer) getModel().getValue("day", i - 1);
                String groupName = (String) getModel().getValue("groupname", i);
                // A name typed by the user is kept and only an empty name gets the formatted
                // label; after a row with day 90, the last row becomes day 91 with the localized
                // "90 days and over" text.
                if (ObjectUtils.isEmpty(groupName)) {
                    getModel().setValue("groupname", String.format(ResManager.loadKDString("%s天以上", "AcctageRptSettingPlugin_0", "fi-arapcommon"), previousRowDay), i);
                }
                getModel().setValue("day", previousRowDay + 1, i);
            }

            // 最后一行不能编辑【天数】列
            if (i == rowCount - 1) {
                getView().setEnable(Boolean.FALSE, i, "day");
            } else {
                getView().setEnable(Boolean.TRUE, i, "day");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equalsIgnoreCase(key) && validate()) {
            confirm();
        }
    }

    private boolean validate() {
        int rowCount = getModel().getEntryRowCount("entryentity");
        // Rules are checked in order: at least two rows, strictly increasing days (equal days
        // fail), then a name on every row. The first failure is shown with its 1-based row number
        // and stops confirm.
        if (rowCount < 2) {
            getView().showTipNotification(ResManager.loadKDString("请至少设置两个账龄分组。", "AcctageRptSettingPlugin_1", "fi-arapcommon"));
            return false;
        }
        for (int i = 1; i < rowCount; i++) {
            Integer previousRowDay = (Integer) getModel().getValue("day", i - 1);
            Integer currentRowDay = (Integer) getModel().getValue("day", i);
            if (currentRowDay <= previousRowDay) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行账龄分组数据错误：天数不能小于上一行的天数。", "AcctageRptSettingPlugin_2", "fi-arapcommon"), i + 1));
                return false;
            }
        }

        for (int i = 0; i < rowCount; i++) {
            if (EmptyUtils.isEmpty(getModel().getValue("groupname", i))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行，请补充账龄分组名称。", "AcctageRptSettingPlugin_3", "fi-arapcommon"), i + 1));
                return false;
            }
        }
        return true;
    }

    private void confirm() {
        // Converts each row's day into a range. Non-negative days give contiguous ranges: 30, 60,
        // 90 and 91 yield 0..30, 31..60, 61..90, and 91 with no end.
        int rowCount = getModel().getEntryRowCount("entryentity");
        List<AcctageGroup> groups = new ArrayList<>(64);

        // 根据每行天数生成账龄分组的起止天数
        for (int i = 0; i < rowCount; i++) {
            Integer beginDay = null;
            Integer endDay = null;
            if (i == 0) {
                beginDay = 0;
                endDay = (Integer) getModel().getValue("day", i);
                // 第一行天数为负数时，起始天数取该值，结束天数取下一行天数减一
                if (endDay < 0) {
                    beginDay = endDay;
                    // Reading row i+1 depends on validate having required at least two rows.
                    endDay = (Integer) getModel().getValue("day", i + 1) - 1;
                    // 结束天数不超过-1
                    if (endDay >= 0) {
                        endDay = -1;
                    }
                }

            } else if (i == rowCount - 1) {
                // Last row has only a begin day, so its bucket is open above.
                beginDay = (Integer) getModel().getValue("day", i);
            } else {
                // Trace for days -60, -30, 30, 31: row 0 gives -60..-31, and row 1 gives -30..-1
                // because the next day is positive. Row 2 starts at -29 and is raised to 0, giving
                // 0..30. The last row gives 31 with no end.
                beginDay = (Integer) getModel().getValue("day", i - 1) + 1;
                endDay = (Integer) getModel().getValue("day", i);
                // 起止天数均为负数时，起始天数取本行天数，结束天数取下一行天数减一（不超过-1）
                if (beginDay < 0 && endDay < 0) {
                    beginDay = endDay;
                    Integer afterEndDay = (Integer) getModel().getValue("day", i + 1);
                    // A next day of exactly 0 also ends this range at -1.
                    if (afterEndDay > 0) {
                        endDay = -1;
                    } else {
                        endDay = afterEndDay - 1;
                    }
                }
                // 起止天数跨越0时，起始天数从0开始
                if (beginDay < 0 && endDay > 0) {
                    beginDay = 0;
                }
            }
            String name = (String) getModel().getValue("groupname", i);
            String remark = (String) getModel().getValue("remark", i);
            AcctageGroup group = new AcctageGroup(name, beginDay, endDay);
            group.remark = remark;
            groups.add(group);
        }
        // When saving as default, the list is returned and the dialog closed only if the settings
        // write succeeds; otherwise an error is shown and the dialog stays open. Without saving,
        // the list is just returned to the parent.
        boolean saveAsDefault = (boolean) getModel().getValue("saveasdefault");
        boolean isAr = isAr();
        String groupKey = groupKey();
        if (saveAsDefault) {
            boolean result = false;
            if (groupKey != null) {
                result = AcctageHelper.saveGroupSetting(groups, isAr, groupKey);
            } else {
                result = AcctageHelper.saveGroupSetting(groups, isAr);
            }
            if (result) {
                getView().returnDataToParent(groups);
                // The success tip goes to the parent view when there is one, since this view
                // closes right after.
                IFormView view = getView().getParentView();
                if (view == null) {
                    view = getView();
                }
                view.showSuccessNotification(ResManager.loadKDString("保存成功。", "AcctageRptSettingPlugin_4", "fi-arapcommon"));
                getView().close();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("保存设置失败。", "AcctageRptSettingPlugin_5", "fi-arapcommon"));
            }
        } else {
            getView().returnDataToParent(groups);
            getView().close();
        }
    }

    private boolean isAr() {
        // A missing isAr parameter means the AP side and its settings key.
        Boolean isAr = (Boolean) getView().getFormShowParameter().getCustomParam("isAr");
        return isAr == null ? false : isAr.booleanValue();
    }


    private String groupKey() {
        String groupKey = (String) getView().getFormShowParameter().getCustomParam("groupKey");
        return groupKey == null ? null : groupKey;
    }
}
