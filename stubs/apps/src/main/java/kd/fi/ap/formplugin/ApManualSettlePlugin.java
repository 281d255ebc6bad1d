/*
 * Stand-in for the AP application (see README.md): the AP manual settle form's plug-in (ap_handsettle, a key
 * of ours). It offers the orgs whose AP initialisation is finished, takes the settle detail setting (ap_003)
 * of the org (again when another org is chosen) and settles through the manual service of the chosen settle
 * relation.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.form.ManualSettleBasePlugin;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.IManualSettleService;

public class ApManualSettlePlugin extends ManualSettleBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setSettleParam();
    }

    /** Another org chosen: its settle detail setting. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            setSettleParam();
        }
    }

    private void setSettleParam() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            getModel().setValue("settleparam", String.valueOf(getSettleParam(org.getLong("id"))));
        }
    }

    protected int getSettleParam(long orgId) {
        return ArApHelper.getApSettleParam(orgId);
    }

    @Override
    protected List<Long> getOrgIdList() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject init : QueryServiceHelper.query(getInitEntity(), "org",
                new QFilter[] {new QFilter("isfinishinit", "=", Boolean.TRUE)})) {
            orgIds.add(init.getLong("org"));
        }
        return orgIds;
    }

    protected String getInitEntity() {
        return "ap_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected IManualSettleService getService() {
        return SettleServiceFactory.getManualService((String) getModel().getValue("settlerelation"));
    }
}
