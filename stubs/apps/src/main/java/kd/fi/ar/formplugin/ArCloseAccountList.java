/*
 * Stand-in for the AR application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ar.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.form.AbstractCloseAccountList;

/**
 * The AR close-account list (ar_closeaccount): the toolbar items bar_closeaccount and bar_anticloseaccount
 * open the close / anti-close date dialog (ar_closeaccountsetting) for the selected orgs; the orgs that
 * finished their settings are those whose init record has a start date.
 */
public class ArCloseAccountList extends AbstractCloseAccountList {

    protected String getInitEntity() {
        return "ar_init";
    }

    protected String getSettingForm() {
        return "ar_closeaccountsetting";
    }

    @Override
    protected String getCloseAccountEntity() {
        return "ar_closeaccount";
    }

    @Override
    protected String getViewPermissionItemId() {
        return "view";
    }

    @Override
    protected List<DynamicObject> getFinishedSettingOrgs() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject init : QueryServiceHelper.query(getInitEntity(), "org",
                new QFilter[]{new QFilter("startdate", "is not null", null)})) {
            orgIds.add(init.getLong("org"));
        }
        return new ArrayList<>(QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "id"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_closeaccount".equals(evt.getItemKey())) {
            showCloseAccountsSettingView(OP_CLOSE_ACCOUNT, getCloseAccountEntity(), getSettingForm());
        } else if ("bar_anticloseaccount".equals(evt.getItemKey())) {
            showCloseAccountsSettingView(OP_ANTI_CLOSE_ACCOUNT, getCloseAccountEntity(), getSettingForm());
        }
    }
}
