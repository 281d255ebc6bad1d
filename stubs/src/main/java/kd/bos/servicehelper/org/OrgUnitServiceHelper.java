/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * Org units in the store: bos_org (id, number, name, orgpattern, enable, parent and the view flags
 * such as fisaccounting, fisbankroll, fissale, fispurchase) and bos_org_structure (org, view = the
 * view type number, parent): one row per view an org belongs to.
 */
public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * Adds (id 0) or updates the orgs; each param gets back its id, whether it worked and why
     * not. A new org without a number gets one from the code rule of bos_org.
     */
    public static void addOrUpdate(List<OrgParam> params) {
        for (OrgParam param : params) {
            try {
                save(param);
                param.setSuccess(true);
                param.setMsg(null);
            } catch (RuntimeException e) {
                param.setSuccess(false);
                param.setMsg(e.getMessage());
            }
        }
    }

    private static void save(OrgParam param) {
        if (param.getName() == null || param.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("组织名称不能为空。");
        }
        DynamicObject org;
        if (param.getId() != 0L) {
            org = BusinessDataServiceHelper.loadSingle(param.getId(), "bos_org");
            if (org == null) {
                throw new IllegalArgumentException("组织不存在：" + param.getId());
            }
        } else {
            org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("enable", Boolean.TRUE);
            String number = param.getNumber();
            if (number == null || number.trim().isEmpty()) {
                number = CodeRuleServiceHelper.getNumber("bos_org", org, "0");
            }
            org.set("number", number);
        }
        if (param.getNumber() != null && !param.getNumber().trim().isEmpty()) {
            org.set("number", param.getNumber());
        }
        org.set("name", param.getName());
        if (param.getOrgPatternId() != 0L) {
            org.set("orgpattern", param.getOrgPatternId());
        }
        Map<String, OrgDutyView> views = param.getMultiViewMap();
        Long parent = null;
        if (views != null) {
            for (Map.Entry<String, OrgDutyView> view : views.entrySet()) {
                OrgViewTypeEnum type = OrgViewTypeEnum.of(view.getKey());
                if (type != null) {
                    org.set(type.getOrgField(), Boolean.TRUE);
                }
                if (parent == null && view.getValue() != null && view.getValue().getParentId() != 0L) {
                    parent = view.getValue().getParentId();
                }
            }
        }
        if (parent != null) {
            org.set("parent", parent);
        }
        SaveServiceHelper.save(new DynamicObject[] {org});
        long orgId = org.getLong("id");
        param.setId(orgId);
        if (views != null && !views.isEmpty()) {
            DeleteServiceHelper.delete("bos_org_structure", new QFilter[] {new QFilter("org", "=", orgId)});
            List<DynamicObject> rows = new ArrayList<>();
            for (Map.Entry<String, OrgDutyView> view : views.entrySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
                row.set("org", orgId);
                row.set("view", view.getKey());
                row.set("parent", view.getValue() == null ? 0L : view.getValue().getParentId());
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
