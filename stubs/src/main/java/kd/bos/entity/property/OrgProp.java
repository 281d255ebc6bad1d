/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A reference to an organisation; the metadata may name the org function ("orgfunc") the org must have.
 */
public class OrgProp extends BasedataProp {

    private String orgFunc;

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    /** The filter on orgs that have this field's org function, or null when the field names none. */
    public QFilter getBizOrgFilter() {
        return orgFunc == null || orgFunc.isEmpty() ? null : new QFilter("orgfunc", "like", "%" + orgFunc + "%");
    }

    /** The parameters a list of orgs opened for this field gets: its org function. */
    public Map<String, Object> getShowFormCustomParams() {
        Map<String, Object> params = new HashMap<>();
        if (orgFunc != null && !orgFunc.isEmpty()) {
            params.put("orgFuncId", orgFunc);
        }
        return params;
    }
}
