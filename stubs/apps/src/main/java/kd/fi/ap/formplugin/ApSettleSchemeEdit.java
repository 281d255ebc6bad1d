/*
 * Stand-in for the AP application (see README.md): the AP settle scheme's edit plug-in; the orgs it offers
 * are the user's current org; its rule dialog is ap_settleschemerule (a key of ours: the code names none).
 */
package kd.fi.ap.formplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.fi.arapcommon.form.AbstractSettleSchemeEdit;

public class ApSettleSchemeEdit extends AbstractSettleSchemeEdit {

    @Override
    protected List<Long> getOrgIdList() {
        return List.of(RequestContext.get().getOrgId());
    }

    @Override
    protected String getSettleSchemeRuleEntity() {
        return "ap_settleschemerule";
    }
}
