/*
 * Opens the source bill of a single selected journal row when the "trackup" toolbar item is
 * clicked. It reads the journal's source bill type and id from the list's own entity, then shows
 * that bill in audit status using the list's open style.
 */
package kd.fi.arapcommon.journal;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 跟进源单
 */
public class JournalListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if ("trackup".equals(key)){
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            // Exactly one row is required; no rows and several rows are each rejected with a tip.
            if (selectedRows.isEmpty()){
               this.getView().showTipNotification("Please choose one row at least.");
               return;
            }

            if (selectedRows.size() > 1){
                this.getView().showTipNotification("Please choose one row at most.");
                return;
            }

            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();

            // The entity type is taken from the form config of the list's bill form, so the same
            // plugin works for any journal list.
            String entityId = ((ListView) this.getView()).getBillFormId();
            String entityType = FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
            DynamicObject journal = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityType, "sourcebilltype,sourcebillid");

            // A null result means the record no longer exists, for example after another user
            // deleted it.
            if (journal == null){
                this.getView().showTipNotification("The selected data may be deleted by others,please refresh the list.");
                return;
            }

            BillShowParameter parameter = new BillShowParameter();
            // The journal's "sourcebilltype" gives the form to open and "sourcebillid" gives its
            // primary key.
            parameter.setFormId(journal.getString("sourcebilltype"));
            parameter.setBillStatus(BillOperationStatus.AUDIT );
            parameter.setPkId(journal.getLong("sourcebillid"));

            ShowType showType = this.getView().getFormShowParameter().getOpenStyle().getShowType();
            // A list opened in a new tab opens the bill in a new main tab instead; every other
            // show type is reused unchanged.
            if (ShowType.NewTabPage.equals(showType)){
            	// 新页签打开时改为在主页签中打开
                showType = ShowType.MainNewTabPage;
            }

            parameter.getOpenStyle().setShowType(showType);

            this.getView().showForm(parameter);
        }
    }
}
