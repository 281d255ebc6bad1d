/*
 * Blocks un-initialisation of receivable or payable init records that have not finished
 * initialisation. It collects the ids of all records in the batch and re-reads their stored state
 * in one query against the entity being validated. It then maps each result back to its record to
 * attach the error, so the decision uses the saved isfinishinit flag rather than the in-memory
 * one. For ar_init the message also names the policy type, which is selected only in that case.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收、应付期初反初始化校验器
 *
 */
public class InitAntiValidator extends AbstractValidator {

    private boolean isAr;

    @Override
    public void validate() {
        isAr = "ar_init".equals(entityKey);
        Set<Long> initIds = new HashSet<>(8);

        // Maps each id back to its record; if two records share an id, the last one receives any
        // error.
        Map<Long, ExtendedDataEntity> idAndEntity = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Long id = info.getLong("id");
            initIds.add(id);
            idAndEntity.put(id, dataEntity);
        }

        String selectors = isAr ? "id, isfinishinit, org.name, policytype.name" : "id, isfinishinit, org.name";
        DynamicObjectCollection researchInit = QueryServiceHelper.query(entityKey, selectors, new QFilter[]{
                new QFilter("id", "in", initIds)
        });

        // 如果没有结束初始化的
        for (DynamicObject init : researchInit) {
            Long id = init.getLong("id");
            ExtendedDataEntity extendedDataEntity = idAndEntity.get(id);

            boolean isFinishInit = init.getBoolean("isfinishinit");
            if (!isFinishInit) {
                String message = null;
                String orgName = init.getString("org.name");
                if (isAr) {
                    String policyTypeName = init.getString("policytype.name");
                    message = String.format(ResManager.loadKDString("结算组织“%1$s”、政策类型“%2$s”：未结束初始化，不能反初始化。", "InitAntiValidator_0", "fi-arapcommon"), orgName, policyTypeName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：未结束初始化，不能反初始化。", "InitAntiValidator_1", "fi-arapcommon", orgName);
                }
                addErrorMessage(extendedDataEntity, message);
            }
        }

    }
}
