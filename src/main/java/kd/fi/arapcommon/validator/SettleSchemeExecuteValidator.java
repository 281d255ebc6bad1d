/*
 * Checks each settlement scheme's execution rules against the settlement model parameter of every
 * organization the scheme applies to. validate first gathers org ids across all entities and loads
 * the AR and AP parameters in two batch calls into arParamMap and apParamMap; validateScheme then
 * reads these maps per org, so getOrgParam must run first. For each org and each rule that is not
 * a self-settle relation, the condition filters and match fields of the main and assistant bills
 * are scanned for fields in an entry that the model rules out, but only when those bills are AR or
 * AP finance bills. Each mismatch adds a fatal error naming the scheme, rule number, row and org.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算方案执行规则校验器
 *
 */
public class SettleSchemeExecuteValidator extends AbstractValidator {

    /**
     * Selects which parameter map supplies the main side's settlement model.
     */
    private final boolean isAr;

    public SettleSchemeExecuteValidator(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * Maps org id to the parameter value, which is parsed as a numeric string; getOrgParam
     * replaces the whole map.
     */
    private Map<Long, Object> arParamMap = new HashMap<>(128);

    private Map<Long, Object> apParamMap = new HashMap<>(128);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        this.getOrgParam(datas);
        for (ExtendedDataEntity data : datas) {
            this.validateScheme(data);
        }
    }

    /**
     * 校验结算方案
     *
     * @param data 待校验的结算方案数据
     */
    private void validateScheme(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntryColl = info.getDynamicObjectCollection("orgentry");
        // A scheme with no applicable orgs has nothing to check.
        if (orgEntryColl == null || orgEntryColl.size() == 0) {
            return;
        }
        // 结算方案名称
        ILocaleString schemeName = info.getLocaleString("name");
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        for (DynamicObject orgEntry : orgEntryColl) {
            DynamicObject org = orgEntry.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            ILocaleString orgName = org.getLocaleString("name");
            // The rule index i is shown 1-based as the rule number in error messages.
            for (int i = 0; i < ruleEntry.size(); i++) {
                DynamicObject rule = ruleEntry.get(i);
                String settleRelation = rule.getString("settlerelation");
                if (!isValidateScheme(settleRelation)) {
                    continue;
                }
                // The default 1 is always overwritten by the org's parameter, which must parse as
                // an int.
                int settlemodel = 1;
                if (isAr) {
                    settlemodel = Integer.parseInt((String) arParamMap.get(org.getLong("id")));
                } else {
                    settlemodel = Integer.parseInt((String) apParamMap.get(org.getLong("id")));
                }
                // Index 0 is the main bill, and index 1 is the default assistant bill used when
                // the rule names none.
                List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
                String mainbill = entities.get(0);
                String asstbill = StringUtils.isNotEmpty(rule.getString("asstbill")) ? rule.getString("asstbill") : entities.get(1);
                String matchFieldInfo = rule.getString("matchfieldinfo");

                // -1 means no mismatch; any other value is the 0-based row of the first offending
                // field.
                int mainFilterSeq = -1;
                int asstFilterSeq = -1;
                int mainMatchFieldSeq = -1;
                int asstMatchFieldSeq = -1;
                // 校验主方条件配置
                if ("ar_finarbill".equals(mainbill) || "ap_finapbill".equals(mainbill)) {
                    String mainfilter_tag = rule.getString("mainfilter_tag");
                    if (!ObjectUtils.isEmpty(mainfilter_tag)) {
                        // 条件为空不需要拼接
                        QFilter filterGridValue = getFilterGridValue(mainbill, mainfilter_tag);
                        mainFilterSeq = validateSettleModel(filterGridValue, settlemodel);
                    }
                    // 校验主方匹配字段
                    mainMatchFieldSeq = validateSettleModel(matchFieldInfo, settlemodel, true);
                }
                // 校验辅方条件配置
                if ("ar_finarbill".equals(asstbill) || "ap_finapbill".equals(asstbill)) {
                    String asstfilter_tag = rule.getString("asstfilter_tag");
                    // 交叉结算时，辅方使用另一侧的结算模型参数
                    int asstSettleModel = settlemodel;
                    // In cross settlement the assistant side takes the other ledger's model; for
                    // example, ARAPSETTLE with an ap_finapbill assistant bill reads apParamMap
                    // even for an AR scheme.
                    if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) && "ap_finapbill".equals(asstbill)) {
                        asstSettleModel = Integer.parseInt((String) apParamMap.get(org.getLong("id")));
                    } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) && "ar_finarbill".equals(asstbill)) {
                        asstSettleModel = Integer.parseInt((String) arParamMap.get(org.getLong("id")));
                    }
                    if (!ObjectUtils.isEmpty(asstfilter_tag)) {
                        // 条件为空不需要拼接
                        QFilter filterGridValue = getFilterGridValue(asstbill, asstfilter_tag);
                        asstFilterSeq = validateSettleModel(filterGridValue, asstSettleModel);
                    }

                    // Assistant match fields are checked only when the main side found none, so
                    // each rule and org gets at most one match-field error.
                    if (mainMatchFieldSeq == -1) {
                        asstMatchFieldSeq = validateSettleModel(matchFieldInfo, asstSettleModel, false);
                    }
                }
                // The four results are reported independently, so one rule can add up to three
                // errors for one org.
                if (mainFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的适用条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "SettleSchemeExecuteValidator_0", "fi-arapcommon", new Object[]{});
                    this.addFatalErrorMessage(data, String.format(format,
                            schemeName, i + 1, mainFilterSeq + 1, orgName));
                }
                if (asstFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的适用条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "SettleSchemeExecuteValidator_1", "fi-arapcommon", new Object[]{});
                    this.addFatalErrorMessage(data, String.format(format,
                            schemeName, i + 1, asstFilterSeq + 1, orgName));
                }
                if (mainMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "SettleSchemeExecuteValidator_2", "fi-arapcommon", new Object[]{});
                    this.addFatalErrorMessage(data, String.format(format,
                            schemeName, i + 1, mainMatchFieldSeq + 1, orgName));
                }
                if (asstMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "SettleSchemeExecuteValidator_3", "fi-arapcommon", new Object[]{});
                    this.addFatalErrorMessage(data, String.format(format,
                            schemeName, i + 1, asstMatchFieldSeq + 1, orgName));
                }
            }
        }
    }

    /**
     * 是否需要校验该结算类型的方案
     *
     * @param settleRelation 结算类型
     * @return 是否需要校验
     */
    private boolean isValidateScheme(String settleRelation) {
        // Every relation except RECSELF and PAYSELF is checked.
        return !SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
                && !SettleRelationEnum.PAYSELF.getValue().equals(settleRelation);
    }

    /**
     * 获取过滤条件的值
     *
     * @param entityName 单据实体名
     * @param exprission 条件表达式
     * @return 过滤条件的值
     */
    private QFilter getFilterGridValue(String entityName, String exprission) {
        // The tag holds a CRCondition as JSON; its filter condition is built into a QFilter
        // against the bill's metadata so that field property paths can be inspected.
        CRCondition conditionObj = SerializationUtils.fromJsonString(exprission, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 校验字段的分录类型和结算模型是否一致
     *
     * @param filterGridValue 过滤条件
     * @param settlemodel     结算模型
     * @return 错误字段的行号
     */
    private int validateSettleModel(QFilter filterGridValue, int settlemodel) {
        // Row 0 is the root filter's property, followed by nested properties in order, each kept
        // only at its first occurrence; for example, nests on billno, planentity.amt, billno give
        // [root, billno, planentity.amt], so with model 1 the result is 2.
        List<String> propertyList = new ArrayList<>(4);
        List<QFilter.QFilterNest> recursiveNests = filterGridValue.getNests(true);
        propertyList.add(filterGridValue.getProperty());
        for (QFilter.QFilterNest nest : recursiveNests) {
            QFilter filter = nest.getFilter();
            String propertyName = filter.getProperty();
            if (!propertyList.contains(propertyName)) {
                propertyList.add(propertyName);
            }
        }
        // Model 1 flags fields under planentity; any other model value flags fields under entry or
        // detailentry.
        if (settlemodel == 1) {
            for (int i = 0; i < propertyList.size(); i++) {
                if (propertyList.get(i).startsWith("planentity.")) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < propertyList.size(); i++) {
                if (propertyList.get(i).startsWith("entry.") || propertyList.get(i).startsWith("detailentry.")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 校验匹配字段的分录类型和结算模型是否一致，返回第一个不一致字段的行号，无则返回-1
     */
    private int validateSettleModel(String matchFieldInfo, int settlemodel, boolean isMain) {
        // Empty match info yields -1; otherwise it is a JSON list of maps, and each map's
        // mainfield or asstfield holds the property path.
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            String key = isMain ? "mainfield" : "asstfield";
            List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            for (int i = 0; i < fieldEntrys.size(); i++) {
                String field = (String) fieldEntrys.get(i).get(key);
                if (settlemodel == 1) {
                    if (field.startsWith("planentity.")) {
                        return i;
                    }
                } else {
                    if (field.startsWith("entry.") || field.startsWith("detailentry.")) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Ids are gathered across all entities, so an org shared by several schemes appears more than
     * once; orgs left empty are skipped.
     */
    private void getOrgParam(ExtendedDataEntity[] datas) {
        List<Long> orgIdList = new ArrayList<>(128);
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");
            for (DynamicObject orgEntry : orgEntries) {
                DynamicObject org = orgEntry.getDynamicObject("org");
                if (!ObjectUtils.isEmpty(org)) {
                    orgIdList.add(org.getLong("id"));
                }
            }
        }
        // The first argument is TRUE for the AR parameter and FALSE for the AP parameter.
        arParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, orgIdList, "ar_003");
        apParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIdList, "ap_003");
    }

}
