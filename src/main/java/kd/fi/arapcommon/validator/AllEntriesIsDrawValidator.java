/*
 * Reports bills whose rows mix rows that carry link records with rows that do not. validate runs
 * three steps in order and logs the time they took. prepareDatas selects which bills to check,
 * using a config switch, the operation and a per-entity setting of exempt source bill types.
 * getProblemDataIds compares link flags row by row inside the entry mapped to the entity key, and
 * for the bad-debt loss bill it also checks the plan entry. buildErrorMessage adds an error to
 * each flagged bill. The settingParameter field is written by prepareDatas and read in the same
 * call.
 */
package kd.fi.arapcommon.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 检查关联生成的单据是否存在非关联生成的分录行
 *
 */
public class AllEntriesIsDrawValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(AllEntriesIsDrawValidator.class);

    /**
     * Holds the source bill types exempt from the check, or "all". prepareDatas fills it on each
     * call from the "associatedLineValidate" setting, and it is an empty set, not null, when no
     * value is configured.
     */
    private Set<String> settingParameter;
    /**
     * Maps an entity key to the entry whose rows are compared; entities not listed here are never
     * flagged. The plan map names a second entry, which is used only for the AR bad-debt loss
     * bill.
     */
    private Map<String, String> entryNameMap = new HashMap<>(8);
    private Map<String, String> planEntryNameMap = new HashMap<>(8);

    public AllEntriesIsDrawValidator() {
        initEntryNameMap();
    }

    @Override
    public void validate() {
				long time = System.currentTimeMillis();
        Set<DynamicObject> needCheckEntrylkDatas = prepareDatas();
        Set<Long> problemDataIds = getProblemDataIds(needCheckEntrylkDatas);
        buildErrorMessage(problemDataIds);
				logger.info("-- 检查分录是否下推耗时 --" + (System.currentTimeMillis() - time) + "ms");
    }

    private void initEntryNameMap() {
        entryNameMap.put("ap_finapbill", "detailentry");
        entryNameMap.put("ar_finarbill", "entry");
        entryNameMap.put("ap_busbill", "entry");
        entryNameMap.put("ar_busbill", "entry");
        entryNameMap.put("ap_invoice", "entry");
        entryNameMap.put("ar_invoice", "entry");
        entryNameMap.put("ap_payapply", "entry");
        entryNameMap.put("ar_revcfmbill", "entry");
        entryNameMap.put("ap_liquidation", "entryentity");
        entryNameMap.put("ar_liquidation", "entryentity");
        entryNameMap.put("ar_baddebtlossbill", "entry");

        planEntryNameMap.put("ap_finapbill", "planentity");
        planEntryNameMap.put("ar_finarbill", "planentity");
        planEntryNameMap.put("ap_busbill", "planentity");
        planEntryNameMap.put("ar_busbill", "planentity");
        planEntryNameMap.put("ar_baddebtlossbill", "planentry");
    }

    protected Set<DynamicObject> prepareDatas() {
        Set<DynamicObject> needCheckEntrylkDatas = new HashSet<>(dataEntities.length);
        // A config value of exactly "false" turns the check off for the whole batch by returning
        // an empty set.
        String validatorKey = StdConfig.get("AllEntriesIsDrawValidator");
        if ("false".equals(validatorKey)) {
            return needCheckEntrylkDatas;
        }

        settingParameter = notParticipateInValidatorParameter();
        boolean isSettingParameterNull = EmptyUtils.isEmpty(settingParameter);
        boolean isLiquidation = "ar_liquidation".equals(entityKey) || "ap_liquidation".equals(entityKey);
        boolean isFin = "ar_finarbill".equals(entityKey) || "ap_finapbill".equals(entityKey);
        boolean isBus = "ar_busbill".equals(entityKey) || "ap_busbill".equals(entityKey);

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // On save, financial bills are checked only when iswrittenoff is set and business
            // bills only when isselfwoff is set. Under other operations all of them are checked.
            if (isFin && "save".equals(getOperateKey())) {
                if (!data.getBoolean("iswrittenoff")) {
                    continue;
                }
            }

            if (isBus && "save".equals(getOperateKey())) {
                if (!data.getBoolean("isselfwoff")) {
                    continue;
                }
            }

            // For bills other than clearing bills, a setting containing "all" skips every entity,
            // and any listed source bill type skips entities of that type. For example, a setting
            // of "X,Y" skips bills whose sourcebilltype is X or Y.
            if (!isLiquidation) {
                String sourcebilltype = data.getString("sourcebilltype");
                if (!isSettingParameterNull && settingParameter.contains("all")) {
                    continue;
                } else if (settingParameter.contains(sourcebilltype)) {
                    continue;
                }
            } else {
                // For clearing bills any configured value turns the check off: the first entity
                // returns the set while it is still empty.
                if (!isSettingParameterNull) {
                    return needCheckEntrylkDatas;
                }
            }
            needCheckEntrylkDatas.add(data);
        }
        return needCheckEntrylkDatas;
    }

    private Set<String> notParticipateInValidatorParameter() {

        Set<String> billType = new HashSet<>(8);
        // The setting is looked up by entity key plus "_Validator" and split on commas without
        // trimming, so spaces around a value stay part of it.
        String settingParameter = SettingMapperHelper.getValueFromCache("associatedLineValidate", entityKey + "_Validator");
        if (EmptyUtils.isEmpty(settingParameter)) {
            return billType;
        }

        String[] params = settingParameter.split(",");
        billType = new HashSet<>(Arrays.asList(params));
        return billType;
    }

    protected Set<Long> getProblemDataIds(Set<DynamicObject> needCheckEntrylkDatas) {
        Set<Long> problemDataIds = new HashSet<>(needCheckEntrylkDatas.size());
        if (EmptyUtils.isNotEmpty(needCheckEntrylkDatas)) {
            String entryName = entryNameMap.get(this.entityKey);
            // An entity without a mapped entry yields no problem ids.
            if (entryName != null) {
                problemDataIds = circleAndJudgeEntry(needCheckEntrylkDatas, entryName);
            }

            // Bad-debt bills also check the plan entry, and its problems are added to those of the main entry.
            if ("ar_baddebtlossbill".equals(this.entityKey)) {
									logger.info("-- 坏账损失单检查计划行分录 --");
                problemDataIds.addAll(circleAndJudgeEntry(needCheckEntrylkDatas, planEntryNameMap.get(this.entityKey)));
            }
        }
        return problemDataIds;
    }

    /**
     * Returns the ids of bills whose rows are not all alike in having records in the entry's "_lk"
     * link collection.
     */
    private Set<Long> circleAndJudgeEntry(Set<DynamicObject> needCheckEntrylkDatas, String entryName) {
        Set<Long> problemDataIds = new HashSet<>(needCheckEntrylkDatas.size());
        boolean isFirstTime = true;
        boolean isEixstProperty = true;
        for (DynamicObject checkData : needCheckEntrylkDatas) {
            DynamicObjectCollection entry = checkData.getDynamicObjectCollection(entryName);
            String entryLkParam = entryName + "_lk";
            Boolean errorKey = null;

            if (!isEixstProperty) {
                break;
            }
            for (DynamicObject row : entry) {
                // The link-property check runs once, on the first row seen across all bills. If
                // the entry type lacks the property, both loops stop and no bill is flagged. Bills
                // with no rows are passed over.
                if (isFirstTime) {
                    isFirstTime = false;
                    isEixstProperty = EntityMetadataUtils.containsProperty(row.getDataEntityType(), entryLkParam);
                    if (!isEixstProperty) {
                        break;
                    }
                }

                DynamicObjectCollection entryLk = row.getDynamicObjectCollection(entryLkParam);
                // errorKey carries the previous row's link flag. guard takes that flag when
                // EmptyUtils counts it as not empty, and otherwise the current row's own flag, so
                // a bill's first row always matches itself. For example, with a linked row
                // followed by an unlinked one, guard holds the earlier true, the second row gives
                // false, and the bill id is recorded.
                Boolean guard = EmptyUtils.isNotEmpty(errorKey) ? errorKey : EmptyUtils.isNotEmpty(entryLk);
                errorKey = EmptyUtils.isNotEmpty(entryLk);

                if (!errorKey.equals(guard)) {
                    problemDataIds.add(checkData.getLong("id"));
                    // One mismatch is enough, so the remaining rows of that bill are not read.
                    break;
                }
            }
        }
        return problemDataIds;
    }

    protected void buildErrorMessage(Set<Long> problemDataIds) {
        if (EmptyUtils.isEmpty(problemDataIds)) {
            return;
        }

        // Every entity whose id was flagged gets the same localized message.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (problemDataIds.contains(data.getLong("id"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("关联生成的单据，不允许存在非关联生成的行，请检查。",
                                "AllEntriesIsDrawValidator_0",
                                "fi-arapcommon",
                                new Object[]{data.getString("billno")}));
            }
        }

    }

    @Override
    public Set<String> preparePropertys() {
        return new HashSet<>(2);
    }
}
