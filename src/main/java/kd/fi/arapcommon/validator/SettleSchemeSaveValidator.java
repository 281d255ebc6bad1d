/*
 * Rejects a settlement scheme on save when its rule rows are empty, when its applicable-org rows
 * have no org or repeat an org, or when a rule's date-source, filter or match fields sit on an
 * entry that conflicts with an org's settlement-model parameter. validate first batch-loads the
 * receivable and payable parameters for the orgs of every scheme into arParamMap and apParamMap.
 * It then runs the rule, org and scheme checks for each scheme in that order; the later checks
 * read those maps, so getOrgParam must run first. Self-registered relations are skipped
 * throughout. Field checks compare path prefixes such as planentity., entry. or detailentry.
 * against model value 1 or any other value.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 方案新增校验
 *
 */
public class SettleSchemeSaveValidator extends AbstractValidator {

    /**
     * Selects the receivable (true) or payable (false) parameter for the main side of each rule
     * and for getSettleEntry.
     */
    private final boolean isAr;
    /**
     * Maps org id to the raw receivable parameter value, which is parsed with Integer.parseInt
     * when read; getOrgParam replaces the whole map, so this empty initial map is discarded once
     * validate runs.
     */
    private Map<Long, Object> arParamMap = new HashMap<>(128);
    /**
     * Same as arParamMap, holding the payable parameter value.
     */
    private Map<Long, Object> apParamMap = new HashMap<>(128);

    public SettleSchemeSaveValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // 获取组织配置信息
        getOrgParam(datas);
        // Each check adds its own messages; a failure in one check does not stop the later checks
        // for the same scheme.
        for (ExtendedDataEntity data : datas) {
            validateRuleEntry(data);
            validateOrgEntry(data);
            validateScheme(data);
        } 
    }

    private void validateRuleEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        // Null and empty collections both count as having no rule rows.
        if (ruleEntry == null || ruleEntry.size() == 0) {
            this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录无有效数据。", "SettleSchemeSaveValidator_0", "fi-arapcommon",
                new Object[0]));
        }
    }

    private void validateOrgEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");

        // Stays true unless at least one row has a non-empty org, so blank rows are allowed as
        // long as one row is filled.
        boolean isOrgAllEmpty = true;
        if (orgEntry != null && orgEntry.size() > 0) {
            for (DynamicObject entry : orgEntry) {
                DynamicObject org = entry.getDynamicObject("org");
                if (!ObjectUtils.isEmpty(org)) {
                    // 只要有一条有值，就不报错
                    isOrgAllEmpty = false;
                }
            }
        }

        if (isOrgAllEmpty) {
            this.addErrorMessage(data, ResManager.loadKDString("适用组织分录无有效数据。", "SettleSchemeSaveValidator_1", "fi-arapcommon",
                new Object[0]));
            // Returning here also skips the duplicate scan below, which iterates orgEntry
            // directly.
            return;
        }

        // 校验组织是否有重复
        List<Object> orgPkList = new ArrayList<>(orgEntry.size());
        for (DynamicObject entry : orgEntry) {
            DynamicObject org = entry.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }

            // Orgs are compared by primary key with List.contains, so orgs [A, B, A] fail on the
            // third row; the break means only one message is added however many duplicates exist.
            if (orgPkList.contains(org.getPkValue())) {
                this.addErrorMessage(data,
                    ResManager.loadKDString("适用组织分录有重复的组织，请检查。", "SettleSchemeSaveValidator_2", "fi-arapcommon",
                        new Object[0]));
                break;
            }
            orgPkList.add(org.getPkValue());
        }

    }

    /**
     * 方案校验
     */
    private void validateScheme(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
        // Without org rows there is no settlement model to compare against, so date sources and
        // field entries are not checked.
        if (orgEntry == null || orgEntry.size() == 0) {
            return;
        }

        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        for (DynamicObject rule : ruleEntry) {
            String settleRelation = rule.getString("settlerelation");
            // 自注册结算关系不校验
            if (!isValidateScheme(settleRelation)) {
                continue;
            }

            // The relation maps to an entity list whose first element is the main bill and whose
            // second is the default assistant bill.
            List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
            String mainName = entities.get(0);

            // 若是单据方案中，以单据配置的信息为准
            String asstName =
                StringUtils.isNotEmpty(rule.getString("asstbill")) ?
                    rule.getString("asstbill") : entities.get(1);

            // A date source may be written as entry.field; validateSettleEntry keeps only the part
            // after the dot.
            String mainDateSrc = rule.getString("maindatesrc");
            String asstDateSrc = rule.getString("asstdatesrc");

            // 校验主方单据日期来源
            validateSettleEntry(mainName, mainDateSrc, data);
            // 校验辅方单据日期来源
            validateSettleEntry(asstName, asstDateSrc, data);

        }

        // 校验匹配字段是否在分录上
        validateFilterAndMatchField(data);
    }

    /**
     * Adds one fatal message per mismatch for each pair of non-blank org and checked rule, so two
     * orgs with the same conflicting rule produce two messages, each naming its org.
     */
    private void validateFilterAndMatchField(ExtendedDataEntity data) {

        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntryColl = info.getDynamicObjectCollection("orgentry");
        if (orgEntryColl == null || orgEntryColl.size() == 0) {
            return;
        }

        ILocaleString schemeName = info.getLocaleString("name");
        DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
        for (DynamicObject orgEntry : orgEntryColl) {

            DynamicObject org = orgEntry.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            // The org name is read once per org and reused in all four messages below.
            ILocaleString orgName = org.getLocaleString("name");

            // An index loop keeps i so that messages can name the rule by its one-based position.
            for (int i = 0; i < ruleEntry.size(); i++) {
                DynamicObject rule = ruleEntry.get(i);
                String settleRelation = rule.getString("settlerelation");
                if (!isValidateScheme(settleRelation)) {
                    continue;
                }

                // 结算模型，取组织的应收/应付结算模型参数
                int settlemodel = 1;
                // Both branches overwrite the initial 1 with the org's parameter from the
                // preloaded map; this value is the model for the main side.
                if (isAr) { // 应收取应收参数
                    settlemodel = Integer.parseInt((String) arParamMap.get((Long) org.getLong("id")));
                } else {
                    settlemodel = Integer.parseInt((String) apParamMap.get((Long) org.getLong("id")));
                }

                List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
                String mainbill = entities.get(0);
                //若是单据方案具体，应以配置的实体为准
                String asstbill = StringUtils.isNotEmpty(rule.getString("asstbill")) ?
                    rule.getString("asstbill") : entities.get(1);
                // -1 means no conflicting field; any other value is a zero-based position that the
                // messages show one-based.
                int mainFilterSeq = -1, asstFilterSeq = -1, mainMatchFieldSeq = -1, asstMatchFieldSeq = -1;
                String matchFieldInfo = rule.getString("matchfieldinfo");

                // 校验主方过滤条件
                if ("ar_finarbill".equals(mainbill) || "ap_finapbill".equals(mainbill)) {
                    String mainfilter_tag = rule.getString("mainfilter_tag");
                    if (!ObjectUtils.isEmpty(mainfilter_tag)) {
                        QFilter filterGridValue = getFilterGridValue(mainbill, mainfilter_tag);
                        mainFilterSeq = validateSettleModel(filterGridValue, settlemodel);
                    }
                    // The match-field check runs even when no main filter is configured; an empty
                    // match string returns -1.
                    mainMatchFieldSeq = validateSettleModel(matchFieldInfo, settlemodel, true);
                }
                // 校验辅方过滤条件
                if ("ar_finarbill".equals(asstbill) || "ap_finapbill".equals(asstbill)) {

                    String asstfilter_tag = rule.getString("asstfilter_tag");
                    int asstSettleModel = settlemodel;
                    // For cross relations the assistant bill belongs to the other ledger, so its
                    // model is read from the other map; e.g. an ARAPSETTLE rule with an
                    // ap_finapbill assistant reads apParamMap even when isAr is true.
                    if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)
                        && "ap_finapbill".equals(asstbill)) {  // 辅方是应付单，取应付结算模型参数判断
                        asstSettleModel = Integer.parseInt((String) apParamMap.get((Long) org.getLong("id")));
                    } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)
                        && "ar_finarbill".equals(asstbill)) {
                        asstSettleModel = Integer.parseInt((String) arParamMap.get((Long) org.getLong("id")));
                    }

                    if (!ObjectUtils.isEmpty(asstfilter_tag)) {
                        QFilter filterGridValue = getFilterGridValue(asstbill, asstfilter_tag);
                        asstFilterSeq = validateSettleModel(filterGridValue, asstSettleModel);
                    }
                    // 若主方有错，则辅方不校验
                    if (mainMatchFieldSeq == -1) {
                        asstMatchFieldSeq = validateSettleModel(matchFieldInfo, asstSettleModel, false);
                    }
                }

                // Each of the four sequences raises its own fatal message; %2$s is the rule
                // position i + 1 and %3$s is the offending position plus one.
                if (mainFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的适用条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。", "SettleSchemeExecuteValidator_0", "fi-arapcommon", new Object[0]);
                    addFatalErrorMessage(data, String.format(format, schemeName,  i + 1, mainFilterSeq + 1, orgName));
                }
                if (asstFilterSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的适用条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。", "SettleSchemeExecuteValidator_1", "fi-arapcommon", new Object[0]);
                    addFatalErrorMessage(data, String.format(format, schemeName,  i + 1, asstFilterSeq + 1, orgName));
                }
                if (mainMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则主方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。", "SettleSchemeExecuteValidator_2", "fi-arapcommon", new Object[0]);
                    addFatalErrorMessage(data, String.format(format, schemeName,  i + 1,  mainMatchFieldSeq + 1, orgName));
                }
                if (asstMatchFieldSeq != -1) {
                    String format = ResManager.loadKDString("结算方案%1$s第%2$s个结算执行规则辅方单据配置的匹配条件第%3$s行字段所在分录与适用组织：%4$s结算模型不一致，请修改。", "SettleSchemeExecuteValidator_3", "fi-arapcommon", new Object[0]);
                    addFatalErrorMessage(data, String.format(format, schemeName,  i + 1, asstMatchFieldSeq + 1, orgName));
                }
            }
        }
    }

    /**
     * A property found directly on the bill's main type passes at once; only a field not found
     * there is checked against the entry that the orgs' settlement model rules out.
     */
    private void validateSettleEntry(String number, String dateSrc, ExtendedDataEntity data) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);

        // For example, entryname.fieldname is reduced to fieldname before the property lookup.
        if (dateSrc.contains(".")) {
            dateSrc = dateSrc.split("\\.")[1];
        }

        DynamicProperty property = mainType.getProperty(dateSrc);
        if (property == null) {
            // 若方案中所有组织结算模型都相同，按该结算模型校验字段所在分录；否则直接报错
            // A payable bill is checked against the payable parameter and a receivable bill against the receivable one.
            boolean entryIsAr = "ar_finarbill".equals(number) || !"ap_finapbill".equals(number) && isAr;
            if (isSettleEntrySame(data, entryIsAr)) {
                // When the bill's ledger matches isAr, the value comes from ArApHelper for the
                // first non-blank org; otherwise it comes from the other ledger's preloaded map.
                int settleEntry = entryIsAr == isAr ? getSettleEntry(data) : getAsstSettleEntry(data, entryIsAr);

                boolean isError = false;
                // Under model 1, a field found on planentity of either finance bill is rejected.
                if (settleEntry == 1
                    && ("ar_finarbill".equals(number)
                    && mainType.getAllEntities().get("planentity").getProperty(dateSrc) != null ||
                    ("ap_finapbill".equals(number))
                        && mainType.getAllEntities().get("planentity").getProperty(dateSrc) != null)) {
                    isError = true;
                }

                // Under model 2, a field on entry for ar_finarbill or on detailentry for
                // ap_finapbill is rejected; other model values and other bill types never set
                // isError.
                if (settleEntry == 2 && (("ar_finarbill".equals(number)
                    && mainType.getAllEntities().get("entry").getProperty(dateSrc) != null ||
                    "ap_finapbill".equals(number)
                        && mainType.getAllEntities().get("detailentry").getProperty(dateSrc) != null))) {
                    isError = true;

                }

                if (isError) {
                    this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录存在与适用组织.结算模型不符的字段，请检查。", "SettleSchemeSaveValidator_3",
                        "fi-arapcommon", new Object[0]));
                }

            } else {
                this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录存在分录字段，但适用组织.结算模型不同，请检查。", "SettleSchemeSaveValidator_4",
                    "fi-arapcommon", new Object[0]));
            }

        }
    }

    /**
     * Reads the parameter of the first non-blank org row only. Callers rely on isSettleEntrySame
     * having shown all rows agree.
     */
    private int getSettleEntry(ExtendedDataEntity data) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");

        if (isAr) {
            return ArApHelper.getArSettleParam(getFirstOrg(orgEntry).getPkValue());
        } else {
            return ArApHelper.getApSettleParam(getFirstOrg(orgEntry).getPkValue());
        }
    }

    /**
     * The isAr parameter shadows the field and chooses which preloaded map is read for the first
     * non-blank org.
     */
    private int getAsstSettleEntry(ExtendedDataEntity data, boolean isAr) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");

        if (isAr) {
            return Integer.parseInt((String) arParamMap.get(getFirstOrg(orgEntry).getLong("id")));
        } else {
            return Integer.parseInt((String) apParamMap.get(getFirstOrg(orgEntry).getLong("id")));
        }
    }

    /**
     * Reads the parameter for every non-blank org row. No values or a set size of exactly 2
     * counts as differing, so 1 or 3+ distinct values pass.
     */
    private boolean isSettleEntrySame(ExtendedDataEntity data, boolean isAr) {
        DynamicObject info = data.getDataEntity();
        DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");

        Set<Integer> settleEntrySet = new HashSet<>(1);
        orgEntry.forEach(orgE -> {
            if (ObjectUtils.isEmpty(orgE.getDynamicObject("org"))) {
                return;
            }
            if (isAr) {
                settleEntrySet.add(ArApHelper.getArSettleParam((orgE).getDynamicObject("org").getPkValue()));
            } else {
                settleEntrySet.add(ArApHelper.getApSettleParam((orgE).getDynamicObject("org").getPkValue()));
            }
        });

        return !settleEntrySet.isEmpty() && settleEntrySet.size() != 2;

    }

    /**
     * Returns null when every row's org is blank.
     */
    private DynamicObject getFirstOrg(DynamicObjectCollection orgEntry) {
        for (DynamicObject orgE : orgEntry) {
            DynamicObject org = orgE.getDynamicObject("org");
            if (!ObjectUtils.isEmpty(org)) {
                return org;
            }
        }
        return null;
    }

    /**
     * 自注册的结算关系需要跳过校验
     */
    private boolean isValidateScheme(String settleRelation) {
        // Any other relation value, including null, is validated.
        return !SettleRelationEnum.RECSELF.getValue().equals(settleRelation) && !SettleRelationEnum.PAYSELF.getValue().equals(settleRelation);
    }

    private QFilter getFilterGridValue(String entityName, String exprission) {

        // The expression is the JSON of a CRCondition; its filter condition is built into a
        // QFilter against the named entity's metadata.
        CRCondition conditionObj = SerializationUtils.fromJsonString(exprission, CRCondition.class);
        FilterCondition filterCondition = conditionObj.getFilterCondition();

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * 校验结算模型与所配置的过滤条件字段所在分录是否一致
     *
     * @param filterGridValue 过滤条件配置信息
     * @param settlemodel     结算模型
     * @return 校验失败的序号，无则返回-1
     */
    private int validateSettleModel(QFilter filterGridValue, int settlemodel) {
        // Collects distinct property paths: the root filter's path first, then the first filter of
        // each nest in order. The returned index points into this de-duplicated list.
        List<String> propertyList = new ArrayList<>(4);
        List<QFilter.QFilterNest> recursiveNests = filterGridValue.getNests(true);
        // 第一个字段
        propertyList.add(filterGridValue.getProperty());

        // flatmap 复杂的过滤条件，以集合的形式存放，这里只取每个nest的第一个过滤条件
        for (QFilter.QFilterNest nest : recursiveNests) {
            QFilter filter = nest.getFilter();
            String propertyName = filter.getProperty();
            if (!propertyList.contains(propertyName)) {
                propertyList.add(propertyName);
            }
        }

        // For example, under model 1 the paths [x, planentity.y] return 1; under any other model,
        // [entry.z] returns 0.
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
     * 校验结算模型与所配置的匹配条件字段所在分录是否一致
     *
     * @param matchFieldInfo 匹配条件信息
     * @param settlemodel    结算模型
     * @param isMain         是否主方字段
     * @return 校验失败的序号，无则返回-1
     */
    private int validateSettleModel(String matchFieldInfo, int settlemodel, boolean isMain) {
        // A null or empty match string returns -1 without being parsed.
        if (StringUtils.isNotEmpty(matchFieldInfo)) {
            String key = isMain?"mainfield":"asstfield";
            // Match info is a JSON array of maps; the mainfield or asstfield value of each row is
            // tested with the same prefix rules, and the first offending row index is returned.
            List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
            for (int i = 0; i < fieldEntrys.size(); i++) {
                String field = (String)(fieldEntrys.get(i).get(key));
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

    private void getOrgParam(ExtendedDataEntity[] datas){

        // Ids are gathered across every scheme in the batch, duplicates included, so each ledger's
        // parameter is fetched with a single batch call.
        List<Long> orgIdList = new ArrayList<>(128);
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection orgEntries = info.getDynamicObjectCollection("orgentry");
            for(DynamicObject orgEntry : orgEntries){
                DynamicObject org = orgEntry.getDynamicObject("org");
                if (!ObjectUtils.isEmpty(org)) {
                    orgIdList.add(org.getLong("id"));
                }
            }
        }

        // Both maps are filled whatever isAr is, because cross relations and getAsstSettleEntry
        // read the other ledger's value.
        arParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, orgIdList, "ar_003");
        apParamMap = SystemParameterHelper.batchGetAppParameter(Boolean.FALSE, orgIdList, "ap_003");
    }
}
