/*
 * Edits an upgrade configuration whose entry rows record individual upgrade runs. After loading,
 * each row gets its elapsed time in seconds, and the header execute count is set to the highest
 * count among the rows. The bar_upgradeagain toolbar item reruns one failed row through the
 * upgrade operation. Once that operation finishes, the view is refreshed.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;

public class UpgradeConfigEdit extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        // Starting at zero means an empty entry list yields an execute count of 0.
        int largeTimes = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 执行次数取分录中的最大值
        for (DynamicObject result : entryEntity) {
            int executeTimes = result.getInt("e_executetimes");
            largeTimes = Math.max(executeTimes, largeTimes);
            //设置耗时 单位：秒
            Date eTaskStartDate = result.getDate("e_taskstartdate");
            Date eTaskEndDate = result.getDate("e_taskenddate");
            // A row missing either date keeps whatever e_costtime it already had.
            if (eTaskStartDate != null && eTaskEndDate != null) {
                // This difference is in milliseconds, despite the name, and is divided by 1000 to
                // get seconds: 90500 gives 90.5. Dividing by 1000 always produces a terminating
                // decimal, so BigDecimal.divide cannot throw here.
                long intervalSecond = eTaskEndDate.getTime() - eTaskStartDate.getTime();
                result.set("e_costtime",
                        BigDecimal.valueOf(intervalSecond).divide(BigDecimal.valueOf(1000)));
            }
        }
        this.getModel().setValue("executetimes",largeTimes);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The key is lower-cased before comparison, so the item key may be in any letter case.
        String key = evt.getItemKey().toLowerCase();
        if(!"bar_upgradeagain".equals(key)){
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Exactly one row must be selected; zero rows or several rows are rejected.
        if(selectRows.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行进行操作。","UpgradeConfigEdit_0", "fi-arapcommon", new Object[]{}));
            return;
        }
        // Only rows whose e_executestatus equals the FAILED enum value can be rerun.
        if(!UpgradeExecuteStatusEnum.FAILED.getValue().equals(this.getModel().getValue("e_executestatus", selectRows[0]))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择执行状态为【执行失败】的分录行进行操作。","UpgradeConfigEdit_1", "fi-arapcommon", new Object[]{}));
            return;
        }
        DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        option.setVariableValue("mutex_writeback","false");
        // The row id is passed as a string variable, so the upgrade operation receives which entry
        // row to rerun.
        option.setVariableValue("upgradeentryid",String.valueOf(selectRow.getLong("id")));
        this.getView().invokeOperation("upgrade",option);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("upgrade".equals(e.getOperateKey())) {
            // Refreshing after upgrade reloads the form from storage, so the rerun's new status
            // and times appear.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}
