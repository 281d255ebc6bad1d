/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * A list form: the entity whose bills it shows and the rows the user selected.
 */
public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The main organisations chosen in the list's filter panel. */
    List<Long> getSelectedMainOrgIds();

    ControlFilters getControlFilters();
}
