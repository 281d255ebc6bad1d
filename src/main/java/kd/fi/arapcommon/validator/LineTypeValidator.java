/*
 * Checks line types on receivable and payable bills of organizations whose parameter ar_025 or
 * ap_025 is on. validate first keeps only bills whose organization has the parameter set. It then
 * compares each row's control criterion with the payment property's amount-based flag and gathers
 * the rows' service attribute ids. One query finds which of those attributes point at the expense
 * item entity, and rows using such an attribute must carry an expense item. getParam caches the
 * parameter lookups per organization in paramCache.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class LineTypeValidator extends AbstractValidator {

    /**
     * Organization id to parameter value; created on first use and never cleared, so values
     * persist for the life of this validator instance.
     */
    Map<Long, Boolean> paramCache;

    @Override
    public void validate() {
        Set<Long> serviceAttributeIds = new HashSet<>(dataEntities.length);
        List<ExtendedDataEntity> entities = new LinkedList<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 检查结算组织的参数 ar/ap_025 是否开启
            Boolean param = getParam(bill.getLong("org.id"), isAr());
            // Bills of organizations with the parameter off skip every check below.
            if (param) {
                entities.add(dataEntity);
            }
        }
        if (ObjectUtils.isEmpty(entities)) {
            return;
        }

        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();

            // 检查基准与控制基准是否一致
            boolean isBaseDonAmt = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(getDetailEntryKey(this.entityKey));
            for (DynamicObject row : entry) {
                String criterion = row.getString("linetype.controlcriterion");
                // Only true with 0 and false with 1 are mismatches. For example, an amount-based
                // payment property on a row with criterion 0 fails, and a criterion other than 0
                // or 1 never fails.
                if ((isBaseDonAmt && "0".equals(criterion)) ||
                    (!isBaseDonAmt && "1".equals(criterion))) {
                    addErrorMessage(entity, ResManager.loadKDString(
                        "单据行类型.控制基准需与款项性质.是否金额基准保持一致，请修改后提交。",
                        "LineTypeValidator_0", "fi-arapcommon", new Object[0]));
                    // Stops at the first mismatching row, so each bill gets at most one criterion
                    // error.
                    break;
                }

            }

            // 获取该分录行关联的业务属性类型ID
            for (DynamicObject row : entry) {
                Long serviceAttributeId = row.getLong("linetype.serviceattribute.id");
                serviceAttributeIds.add(serviceAttributeId);
            }
        }

        // 查当前业务属性关联实体为费用项目实体的类型
        DynamicObjectCollection relatedEntities = QueryServiceHelper.query("bd_serviceattribute",
            "id,entity.number", new QFilter[] { new QFilter("id", "in", serviceAttributeIds) });

        // 拿到当中业务实体为费用项目实体的业务属性ID
        Set<Long> expenseItemEntities = relatedEntities.stream()
            .filter(
                relatedEntity -> "er_expenseitemedit".equals(relatedEntity.getString("entity.number")))
            .map(relatedEntity -> relatedEntity.getLong("id"))
            .collect(Collectors.toSet());

        // If no row's attribute is an expense-item attribute, no row can fail the last check, so
        // validation ends here.
        if (ObjectUtils.isEmpty(expenseItemEntities)) {
            return;
        }

        // 若含费用项目类型，费用项目不可空
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();

            DynamicObjectCollection entry = bill.getDynamicObjectCollection(getDetailEntryKey(this.entityKey));
            for (DynamicObject row : entry) {
                // Each failing row adds its own error naming its seq, so one bill can collect
                // several.
                if (expenseItemEntities.contains(row.getLong("linetype.serviceattribute.id"))
                    && ObjectUtils.isEmpty(row.getDynamicObject(getExpenseItemKey(entityKey)))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString(
                    "单据体第%s行行类型关联业务属性为费用项目，费用项目字段不允许为空。",
                    "LineTypeValidator_1", "fi-arapcommon", new Object[0]), row.getInt("seq")));
                }
            }
        }
    }

    private boolean isAr() {
        boolean isAr = true;
        // Any entity key containing ap counts as payable; every other key is receivable.
        if (entityKey.contains("ap")) {
            isAr = false;
        }
        return isAr;
    }

    private Boolean getParam(long orgId, boolean isAr) {
        Boolean param = null;
        if (paramCache != null) {
            param = paramCache.get(orgId);
        } else {
            paramCache = new HashMap<>(8);
        }
        // On a cache miss the parameter for that side is read and stored, so each organization is
        // looked up once.
        if (param == null) {
            String paramKey = "ap_025";
            if (isAr) {
                paramKey = "ar_025";
                param = SystemParameterHelper.getARBooleanParam(orgId, paramKey);
            } else {
                param = SystemParameterHelper.getAPBooleanParam(orgId, paramKey);
            }
            paramCache.put(orgId, param);
        }
        return param;
    }

    private String getDetailEntryKey(String entityKey) {
        // Only ap_finapbill names its detail entry detailentry; every other bill uses entry, and
        // getExpenseItemKey follows the same split.
        return "ap_finapbill".equals(entityKey) ? "detailentry" : "entry";
    }

    private String getExpenseItemKey(String entityKey) {
        return "ap_finapbill".equals(entityKey) ? "expenseitem" : "e_expenseitem";
    }
}
