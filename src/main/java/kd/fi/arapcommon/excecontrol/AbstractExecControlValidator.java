/*
 * Narrows the bills a validator checks according to an execution-control rule. Subclasses declare
 * the fields they need through preparePropertys. initialize looks up a cached arap_execcontrol
 * rule registered for the concrete validator class and the current entity. When that rule carries
 * a data filter, only bills that match it stay in the data entities that validation then runs
 * over.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPConditionHelper;

public abstract class AbstractExecControlValidator extends AbstractValidator {

    /**
     * 返回校验所需加载的字段
     */
    public abstract Set<String> preparePropertys();

    @Override
    public void initialize() {
        //校验该实体是否开启执行控制，且有赋值数据过滤条件，有则继续，无则直接跳过
        QFilter filter = new QFilter("plugin", "=", this.getClass().getName());
        filter.and("bizobj.number", "=", this.entityKey);
        // Empty and single-space filters are excluded, so a rule without a data condition is never
        // loaded.
        filter.and("datafilter", "not in", Arrays.asList("", " "));
        DynamicObject execControl = BusinessDataServiceHelper.loadSingleFromCache("arap_execcontrol",
                new QFilter[]{filter});
        //不存在执行控制规则，直接跳过
        if (execControl == null) {
            return;
        }
        //执行控制过滤条件不空，判断单据是否符合条件，符合的留下来，不符合的删除
        String dataFilterJson = execControl.getString("datafilterjson_tag");
        if (ObjectUtils.isEmpty(dataFilterJson)) {
            return;
        }

        List<ExtendedDataEntity> needValidatorEntities = new ArrayList<>(64);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isMatch = BOTPConditionHelper.isMatch(bill, dataFilterJson, false);
            if (isMatch) {
                needValidatorEntities.add(dataEntity);
            }
        }
        // If no bill matches, the data entities become an empty array; they are not left
        // unchanged.
        this.setDataEntities(needValidatorEntities.toArray(new ExtendedDataEntity[0]));
    }
}
