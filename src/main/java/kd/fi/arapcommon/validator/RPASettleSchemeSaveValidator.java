/*
 * Checks a settlement scheme before it is saved and adds fatal errors to each data entity that
 * fails. validate first calls getOrgParam, which gathers the set orgs from all entities and
 * batch-loads their parameter values into arParamMap and apParamMap. Only after that does it run
 * three checks on each entity, because the last check reads those maps. The rule entry must have
 * rows, and the org entry must have at least one set org and no repeated org. For each set org and
 * each rule that isNoValidate does not skip, the fields used in the filter and match conditions of
 * ar_finarbill or ap_finapbill are checked against the settle model: model "1" rejects fields
 * starting with "planentity.", and any other model rejects "entry." and "detailentry.".
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * 智能结算配置保存校验
 *
 */
public class RPASettleSchemeSaveValidator extends AbstractValidator {

    /** 应收、应付账务参数 */
    private Map<Long, Object> arParamMap = new HashMap<>(128);
    /**
     * Both maps are keyed by org id and are replaced as a whole in getOrgParam, so they hold data
     * only after validate has started. An org missing from a map gives null, and the checks treat
     * null like any settle model other than "1".
     */
    private Map<Long, Object> apParamMap = new HashMap<>(128);

    /**
     * 校验入口
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // 获取所有组织对应的账务参数
        getOrgParam(datas);

        // Each entity runs all three checks even after one fails, so one save can collect several
        // messages for the same entity.
        for (ExtendedDataEntity data : datas) {
            // 结算执行规则分录有效性校验
            validateRuleEntry(data);
            // 适用组织分录有效性校验
            validateOrgEntry(data);
            // 结算执行规则配置的字段所在分录与适用组织的结算模型是否一致
            validateRPAScheme(data);
        }
    }

    /**
     * 结算执行规则分录校验
     *
     * @param data 数据包
     */
    private void validateRuleEntry(ExtendedDataEntity data) {
        // 执行对象分录
        DynamicObject info = data.getDataEntity();
        // A null or empty rule entry gives one fatal error, and the later checks still run for
        // this entity.
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");

        // 结算执行规则分录校验
        if (ruleEntry == null || ruleEntry.size() == 0) {
            // 结算执行规则分录无有效数据。
            this.addFatalErrorMessage(data, ResManager.loadKDString("结算执行规则分录无有效数据。", "RPASettleSchemeSaveValidator_0", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * 适用组织分录校验
     *
     * @param data 数据包
     */
    private void validateOrgEntry(ExtendedDataEntity data) {
        // 执行对象分录
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        // 适用组织分录校验
        boolean isOrgAllEmpty = true;
        // A row counts only when its org is set, so an entry whose rows all leave org empty fails
        // the same way as an entry with no rows.
        if (orgEntry != null && orgEntry.size() > 0) {
            for (DynamicObject entry : orgEntry) {
                DynamicObject org = entry.getDynamicObject("org");
                if (ObjectUtils.isEmpty(org)) {
                    continue;
                }
                isOrgAllEmpty = false;
            }
        }
        // Returning here also keeps the duplicate loop below from reading orgEntry when it is
        // null.
        if (isOrgAllEmpty) {
            // 适用组织分录无有效数据。
            this.addFatalErrorMessage(data, ResManager.loadKDString("适用组织分录无有效数据。", "SettleSchemeSaveValidator_1", "fi-arapcommon", new Object[0]));
            // 后续程序异常，需要退出。
            return;
        }

        // 验证组织是否存在重复
        List<Object> orgPkList = new ArrayList<>(orgEntry.size());
        // Duplicates are found by primary key, and empty orgs are skipped. For orgs A, B, A the
        // third row raises the error, and the break limits it to one message per entity.
        for (DynamicObject entry : orgEntry) {
            DynamicObject org = entry.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // 如果包含，说明不可以使用
            if (orgPkList.contains(org.getPkValue())) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("“适用组织”分录有重复的组织，请检查。", "RPASettleSchemeSaveValidator_2", "fi-arapcommon", new Object[0]));
                break;
            }
            orgPkList.add(org.getPkValue());
        }
    }

    /**
     * 结算执行规则支撑的结算模型校验
     *
     * @param data 数据包
     */
    private void validateRPAScheme(ExtendedDataEntity data) {
        // 执行对象分录
        DynamicObject info = data.getDataEntity();
        // 结算规则
        DynamicObjectCollection ruleEntries = info.getDynamicObjectCollection("ruleentry");
        // 适用组织
        DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");

        // 获取分录大小
        int ruleSize = ruleEntries.size();
        int orgSize = orgEntries.size();
        // 对组织进行校验
        for (int i = 0; i < orgSize; i++) {
            // Each set org is crossed with every rule, so one org and rule pair can add up to four
            // messages, each naming the org.
            DynamicObject orgEntry = orgEntries.get(i);
            // 智能结算模型
            Object settlemodel = orgEntry.get("settlemodel");
            // 适用组织
            DynamicObject org = orgEntry.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                // 某些组织为空时，后续数据不统计
                continue;
            }
            // 组织名称
            String orgName = org.getString("name");

            // 对结算规则逐行校验
            for (int j = 0; j < ruleSize; j++) {
                DynamicObject ruleEntry = ruleEntries.get(j);
                // 结算对象关系
                String settlerelation = ruleEntry.getString("settlerelation");
                // 当前为自收自付时，不用校验
                if (isNoValidate(settlerelation)) {
                    // Rules whose relation is RECSELF or PAYSELF are skipped, so neither their
                    // filters nor their match fields are checked.
                    continue;
                }
                // 主方单据
                String mainbill = ruleEntry.getString("mainbill");
                // 辅方单据
                String asstbill = ruleEntry.getString("asstbill");
                // 匹配条件
                String matchFieldInfo = ruleEntry.getString("matchfieldinfo");
                // 错误的序列
                int mainFilterSeq = -1;
                // Each sequence stays -1 when its check passes. Otherwise it holds the 0-based
                // index of the first field that breaks the prefix rule for the settle model.
                int asstFilterSeq = -1;
                int mainMatchFieldSeq = -1;
                int asstMatchFieldSeq = -1;
                // 对主方单据进行校验
                if ("ar_finarbill".equals(mainbill) || "ap_finapbill".equals(mainbill)) {
                    // 分录过滤规则
                    String mainfilter_tag = ruleEntry.getString("mainfilter_tag");
                    // 参数转换
                    QFilter filterGridValue = StringUtils.isNotEmpty(mainfilter_tag) ? getFilterGridValue(mainbill, mainfilter_tag) : null;
                    // 过滤条件校验
                    if (filterGridValue != null) {
                        // The main side is checked only for ar_finarbill or ap_finapbill. Its
                        // filter is checked only when mainfilter_tag is not empty, while its match
                        // fields are checked whatever the tag holds.
                        mainFilterSeq = validateSettleModel(filterGridValue, settlemodel);
                    }
                    // 匹配条件
                    mainMatchFieldSeq = validateSettleModel(matchFieldInfo, settlemodel, true);
                }

                // 对辅方单据进行验证
                if ("ar_finarbill".equals(asstbill) || "ap_finapbill".equals(asstbill)) {
                    // 分录规则
                    String asstfilter_tag = ruleEntry.getString("asstfilter_tag");
                    // 参数转换
                    QFilter filterGridValue = StringUtils.isNotEmpty(asstfilter_tag) ? getFilterGridValue(asstbill, asstfilter_tag) : null;
                    // The assistant side starts with the settle model of the org entry.
                    Object asstSettleModel = settlemodel;

                    // 应收应付结算且辅方为应付单时，使用组织应付账务参数中的结算模型
                    if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settlerelation) && "ap_finapbill".equals(asstbill)) {
                        // For ARAPSETTLE with an ap_finapbill assistant, the org's value from
                        // apParamMap replaces that model. The APARSETTLE branch below does the
                        // same with arParamMap for an ar_finarbill assistant.
                        asstSettleModel = apParamMap.get(org.getLong("id"));
                    } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settlerelation) && "ar_finarbill".equals(asstbill)) {
                        // 应付应收结算且辅方为应收单时，使用组织应收账务参数中的结算模型
                        asstSettleModel = arParamMap.get(org.getLong("id"));
                    }
                    // 过滤校验
                    if (filterGridValue != null) {
                        asstFilterSeq = validateSettleModel(filterGridValue, asstSettleModel);
                    }
                    // 匹配条件校验，如果主单据已经校验出错误，则不继续进行校验
                    if (mainMatchFieldSeq == -1) {
                        // 匹配条件
                        asstMatchFieldSeq = validateSettleModel(matchFieldInfo, asstSettleModel, false);
                    }
                }

                // Messages show 1-based numbers. For example, rule index 0 with a bad filter field
                // at index 2 reads as rule 1, row 3.
                if (mainFilterSeq != -1) {
                    // 规则序号 %1$s：主方单据配置的基本条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。
                    String format = ResManager.loadKDString("规则序号%1$s：主方单据配置的基本条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。",
                            "RPASettleSchemeSaveValidator_3", "fi-arapcommon", new Object[0]);
                    this.addFatalErrorMessage(data, String.format(format, j + 1, mainFilterSeq + 1, orgName));
                }
                if (asstFilterSeq != -1) {
                    // 规则序号 %1$s：辅方单据配置的基本条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。
                    String format = ResManager.loadKDString("规则序号%1$s：辅方单据配置的基本条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。",
                            "RPASettleSchemeSaveValidator_4", "fi-arapcommon", new Object[0]);
                    this.addFatalErrorMessage(data, String.format(format, j + 1, asstFilterSeq + 1, orgName));
                }
                if (mainMatchFieldSeq != -1) {
                    // 规则序号 %1$s：主方单据配置的匹配条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。
                    String format = ResManager.loadKDString("规则序号%1$s：主方单据配置的匹配条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。",
                            "RPASettleSchemeSaveValidator_5", "fi-arapcommon", new Object[0]);
                    this.addFatalErrorMessage(data, String.format(format, j + 1, mainMatchFieldSeq + 1, orgName));
                }
                if (asstMatchFieldSeq != -1) {
                    // 规则序号 %1$s：辅方单据配置的匹配条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。
                    String format = ResManager.loadKDString("规则序号%1$s：辅方单据配置的匹配条件第%2$s行字段所在分录与适用组织：%3$s结算模型不一致，请修改。",
                            "RPASettleSchemeSaveValidator_6", "fi-arapcommon", new Object[0]);
                    this.addFatalErrorMessage(data, String.format(format, j + 1, asstMatchFieldSeq + 1, orgName));
                }
            }
        }
    }

    /**
     * 判断结算执行规则是否需要校验
     *
     * @param settleRelation 收付关系
     * @return true不校验、false 校验
     */
    private boolean isNoValidate(String settleRelation) {
        // Returns true only for the RECSELF or PAYSELF values. A null or any other relation is
        // validated.
        return SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation);
    }

    /**
     * 基本字段过滤配置校验，返回字段过滤错误行，无错误时返回-1
     *
     * @param filterGridValue 过滤参数
     * @param settlemodel     结算模型
     */
    private int validateSettleModel(QFilter filterGridValue, Object settlemodel) {
        List<String> propertyList = new ArrayList<>(4);

        // 第一行
        List<QFilter.QFilterNest> recursiveNests = filterGridValue.getNests(true);
        // The top-level property goes first, then the properties of the nested filters from
        // getNests(true) in order, with repeats dropped. The index returned below is a position in
        // this list.
        propertyList.add(filterGridValue.getProperty());
        // 提取字段名称
        for (QFilter.QFilterNest nest : recursiveNests) {
            QFilter filter = nest.getFilter();
            String propertyName = filter.getProperty();
            if (!propertyList.contains(propertyName)) {
                propertyList.add(propertyName);
            }
        }

        // 检查字段
        if ("1".equals(settlemodel)) {
            // 结算模型为1时，不允许使用planentity分录字段
            for (int i = 0; i < propertyList.size(); i++) {
                // With model "1", if the second property in the list starts with "planentity.",
                // the method returns 1.
                if (propertyList.get(i).startsWith("planentity.")) {
                    return i;
                }
            }
        } else {
            // 其他结算模型不允许使用entry、detailentry分录字段
            for (int i = 0; i < propertyList.size(); i++) {
                // With any model other than "1", including null, the first property starting with
                // "entry." or "detailentry." decides the result.
                if (propertyList.get(i).startsWith("entry.") || propertyList.get(i).startsWith("detailentry.")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 匹配条件配置校验，返回错误行，无错误时返回-1
     *
     * @param matchFieldInfo 匹配条件数据
     * @param settlemodel    结算模型
     * @param isMain         是否为主方单据。true-主方、false-辅方
     */
    private int validateSettleModel(String matchFieldInfo, Object settlemodel, boolean isMain) {
        // A null or empty match string leaves nothing to check, so the method returns -1.
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            // 获取对应的参数名称
            String key = isMain ? "mainfield" : "asstfield";
            // 反序列化数据
            List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            // The JSON is read as a list of maps, and isMain picks either the "mainfield" or the
            // "asstfield" value from each map. With model "2", if the first row's field has no
            // entry prefix and the second is "entry.x", the method returns 1.
            for (int i = 0; i < fieldEntrys.size(); i++) {
                // 字段名称
                String field = (String) fieldEntrys.get(i).get(key);
                if ("1".equals(settlemodel)) {
                    // 结算模型为1时，不允许使用planentity分录字段
                    if (field.startsWith("planentity.")) {
                        return i;
                    }
                } else {
                    // 其他结算模型不允许使用entry、detailentry分录字段
                    if (field.startsWith("entry.") || field.startsWith("detailentry.")) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 将过滤条件转为QFilter
     *
     * @param entityName   实体名称
     * @param exprission   过滤条件JSON
     */
    public static QFilter getFilterGridValue(final String entityName, final String exprission) {
        // The JSON is read into a CRCondition, and its FilterCondition is built against the
        // metadata of entityName, so the field names resolve for that bill type. buildFilter is
        // called before getQFilter reads the built result.
        CRCondition conditionObj = SerializationUtils.fromJsonString(exprission, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 收集单据上的所有组织，批量获取组织的账务参数
     */
    private void getOrgParam(ExtendedDataEntity[] datas) {
        // Org ids are collected from every entity's org entry, skipping empty orgs and without
        // removing duplicates. Each map is then filled by one batch call: true with "ar_003" fills
        // arParamMap, and false with "ap_003" fills apParamMap.
        List<Long> orgIdList = new ArrayList<>(128);
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");
            for (DynamicObject orgEntry : orgEntries) {
                DynamicObject org = orgEntry.getDynamicObject("org");
                if (ObjectUtils.isEmpty(org)) {
                    continue;
                }
                orgIdList.add(org.getLong("id"));
            }
        }

        // 获取应收账务参数
        arParamMap = SystemParameterHelper.batchGetAppParameter(true, orgIdList, "ar_003");
        // 获取应付账务参数
        apParamMap = SystemParameterHelper.batchGetAppParameter(false, orgIdList, "ap_003");
    }
}
