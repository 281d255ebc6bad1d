/*
 * Checks that the fields used by each RPA settlement scheme's execution rules sit in the entry
 * that each applicable organization's receivable or payable settlement model expects. validate
 * first calls getOrgParam to load every applicable organization's settlement-model parameter into
 * the two maps. Only then does it walk each scheme's organization rows against its rule rows,
 * since validateRPAScheme reads only from those maps. Rules touching ar_finarbill or ap_finapbill
 * have their basic filter and match fields checked by the two validateSettleModel overloads. Each
 * mismatch becomes a fatal error naming the scheme, rule, row and organization.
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
 * RPA结算方案的执行校验器
 */
public class RPASettleSchemeExecuteValidator extends AbstractValidator {

    /**
     * Maps an organization id to its settlement-model parameter; both maps are replaced in
     * getOrgParam before any lookup, so their initial contents are not read.
     */
    private Map<Long, Object> arParamMap = new HashMap<>(128);      // 应收参数：组织 -> 结算模型
    private Map<Long, Object> apParamMap = new HashMap<>(128);      // 应付参数：组织 -> 结算模型
    // 应收或者应付
    private final boolean isAr;

    /**
     * True makes the receivable map supply each organization's own settlement model; false makes
     * the payable map supply it.
     */
    public RPASettleSchemeExecuteValidator(boolean isAr){
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        this.getOrgParam(datas);

        for (ExtendedDataEntity data : datas) {
            validateRPAScheme(data);
        }
    }

    private void validateRPAScheme(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        ILocaleString schemeName = info.getLocaleString("name");

        DynamicObjectCollection ruleEntries = info.getDynamicObjectCollection("ruleentry");
        DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");
        // The counts are read once, and the outer loop runs per organization, so each
        // organization's model is resolved once and then reused for all rules.
        int ruleSize = ruleEntries.size();
        int orgSize = orgEntries.size();
        // 与结算模型一致性校验时，根据适用组织获取结算模型
        for (int i = 0; i < orgSize; i++) {
            DynamicObject orgEntry = orgEntries.get(i);
            DynamicObject org = orgEntry.getDynamicObject("org");
            // Organization rows with no organization are skipped here, just as getOrgParam skips
            // them when loading parameters.
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            Object settlemodel;
            if (isAr) {
                settlemodel = arParamMap.get(org.getLong("id"));
            } else {
                settlemodel = apParamMap.get(org.getLong("id"));
            }
            String orgName = org.getString("name");

            for (int j = 0; j < ruleSize; j++) {
                DynamicObject ruleEntry = ruleEntries.get(j);
                // 必须按照结算关系类型进行校验
                String settlerelation = ruleEntry.getString("settlerelation");
                // 自结算-RECSELF和PAYSELF-无需校验(应收/应付)
                if (isNoValidate(settlerelation)) {
                    continue;
                }
                String mainbill = ruleEntry.getString("mainbill");
                String asstbill = ruleEntry.getString("asstbill");
                // 匹配字段/对应关系（与结算模型一致性校验）
                String matchFieldInfo = ruleEntry.getString("matchfieldinfo");

                // Each result is the zero-based index of the first field that disagrees with the
                // settlement model, or -1 when none does or that side is not checked.
                int mainFilterSeq = -1;
                int asstFilterSeq = -1;
                int mainMatchFieldSeq = -1;
                int asstMatchFieldSeq = -1;

                // 主方 ar_finarbill；ap_finapbill
                if ("ar_finarbill".equals(mainbill) || "ap_finapbill".equals(mainbill)) {
                    String mainfilter_tag = ruleEntry.getString("mainfilter_tag");
                    // 基本条件与结算模型一致性校验
                    QFilter filterGridValue = StringUtils.isNotEmpty(mainfilter_tag) ? getFilterGridValue(mainbill, mainfilter_tag) : null;
                    if (filterGridValue != null) {
                        mainFilterSeq = validateSettleModel(filterGridValue, settlemodel);
                    }
                    // 主方单据的匹配条件 不需考虑结算关系类型
                    mainMatchFieldSeq = validateSettleModel(matchFieldInfo, settlemodel, true);
                }

                // 辅方 ar_finarbill；ap_finapbill
                if ("ar_finarbill".equals(asstbill) || "ap_finapbill".equals(asstbill)) {
                    String asstfilter_tag = ruleEntry.getString("asstfilter_tag");
                    // 基本条件与结算模型一致性校验
                    QFilter filterGridValue = StringUtils.isNotEmpty(asstfilter_tag) ? getFilterGridValue(asstbill, asstfilter_tag) : null;
                    // The auxiliary side normally shares the main side's model, but a cross
                    // settlement uses the other ledger's model: an ARAPSETTLE rule whose auxiliary
                    // bill is ap_finapbill is checked against the payable parameter of the same
                    // organization.
                    Object asstSettleModel = settlemodel;
                    // 辅方(应收/应付)-与主方(应付/应收)统一结算模型-需获取对应结算模型
                    if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settlerelation)
                            && "ap_finapbill".equals(asstbill)) {
                        asstSettleModel = apParamMap.get(org.getLong("id"));
                    } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settlerelation)
                            && "ar_finarbill".equals(asstbill)) {
                        asstSettleModel = arParamMap.get(org.getLong("id"));
                    }
                    if (filterGridValue != null) {
                        asstFilterSeq = validateSettleModel(filterGridValue, asstSettleModel);
                    }
                    // 辅方单据的匹配条件（主方匹配条件一致时才校验）
                    if (mainMatchFieldSeq == -1) {
                        asstMatchFieldSeq = validateSettleModel(matchFieldInfo, asstSettleModel, false);
                    }
                }

                // Up to four errors can be added per organization and rule, and indexes are shown
                // one-based, so rule j = 0 with a mismatch at index 1 reads as rule 1, row 2.
                if (mainFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的基本条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "RPASettleSchemeExecuteValidator_0", "fi-arapcommon");
                    addFatalErrorMessage(data, String.format(format, schemeName, j + 1, mainFilterSeq + 1, orgName));
                }
                if (asstFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的基本条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "RPASettleSchemeExecuteValidator_1", "fi-arapcommon");
                    addFatalErrorMessage(data, String.format(format, schemeName, j + 1, asstFilterSeq + 1, orgName));
                }
                if (mainMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "RPASettleSchemeExecuteValidator_2", "fi-arapcommon");
                    addFatalErrorMessage(data, String.format(format, schemeName, j + 1, mainMatchFieldSeq + 1, orgName));
                }
                if (asstMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。",
                            "RPASettleSchemeExecuteValidator_3", "fi-arapcommon");
                    addFatalErrorMessage(data, String.format(format, schemeName, j + 1, asstMatchFieldSeq + 1, orgName));
                }
            }
        }

    }

    /**
     * Self-settlement relations of either ledger skip every check for the rule.
     */
    private boolean isNoValidate(String settleRelation) {
        return SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation);
    }

    /**
     * 校验结算模型,返回第一个不一致属性的序号
     */
    private int validateSettleModel(QFilter filterGridValue, Object settlemodel) {
        List<String> propertyList = new ArrayList<>(4);
        // The top-level property comes first, followed by each distinct nested property, so the
        // returned index counts distinct fields in that order.
        List<QFilter.QFilterNest> recursiveNests = filterGridValue.getNests(true);
        propertyList.add(filterGridValue.getProperty());
        // 使用递归方式处理多条件
        for (QFilter.QFilterNest nest : recursiveNests) {
            QFilter filter = nest.getFilter();
            String propertyName = filter.getProperty();
            if (!propertyList.contains(propertyName)) {
                propertyList.add(propertyName);
            }
        }
        // 判断字段所在分录是否与结算模型一致
        if ("1".equals(settlemodel)) {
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
     * 校验结算模型,返回第一个不一致属性的序号
     */
    private int validateSettleModel(String matchFieldInfo, Object settlemodel, boolean isMain) {
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            String key = isMain ? "mainfield" : "asstfield";
            // The match info is a JSON list of maps: the main side reads each map's mainfield key
            // and the auxiliary side reads its asstfield key, and both apply the same prefix rule
            // as the filter overload.
            List<Map<String, Object>> fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            for (int i = 0; i < fieldEntrys.size(); i++) {
                String field = (String) fieldEntrys.get(i).get(key);
                // 判断字段所在分录是否与结算模型一致
                if ("1".equals(settlemodel)) {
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
        // An empty match info string reports no mismatch.
        return -1;
    }


    /**
     * 构造过滤条件
     */
    public static QFilter getFilterGridValue(String entityName, String exprission) {
        // 反序列化，得到过滤条件JSON对象
        CRCondition conditionObj = SerializationUtils.fromJsonString(exprission, CRCondition.class);
        // 取出过滤条件
        FilterCondition filterCondition = conditionObj.getFilterCondition();
        // 构造FilterBuilder，需要实体类型以构造其字段类型
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Deserializes the stored condition and builds it against the named entity's metadata; the
        // filter overload of validateSettleModel inspects the properties of the QFilter returned
        // here.
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        // 构造QFilter
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 批量获取适用组织的应收/应付结算模型参数
     */
    private void getOrgParam(ExtendedDataEntity[] datas) {
        // Organization ids from every scheme are gathered into one list so each ledger's parameter
        // is fetched by a single batch call; ar_003 fills the receivable map and ap_003 fills the
        // payable map.
        List<Long> orgIdList = new ArrayList<>(128);
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            // 适用组织
            DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");
            for (DynamicObject orgEntry : orgEntries) {
                DynamicObject org = orgEntry.getDynamicObject("org");
                if (ObjectUtils.isEmpty(org)) {
                    continue;
                }
                orgIdList.add(org.getLong("id"));
            }
        }
        this.arParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, orgIdList, "ar_003");
        this.apParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIdList, "ap_003");
    }

}
