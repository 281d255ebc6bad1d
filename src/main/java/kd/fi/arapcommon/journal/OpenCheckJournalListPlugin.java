/*
 * A list plugin that, when the toolbar item openjournalcheck is clicked, opens the
 * ap_journal_check form as a modal dialog over the list; other items are ignored.
 */
package kd.fi.arapcommon.journal;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class OpenCheckJournalListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("openjournalcheck".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_journal_check");
            getView().showForm(parameter);
        }
    }
}
