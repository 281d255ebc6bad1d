/*
 * Skeleton for amount checks on bills whose status equals BillStatusEnum.SAVE. Subclasses supply
 * the entry collection keys and three parameter sets: per-row comparisons, row-to-header sums and
 * header-only comparisons. Each entry row is checked first, and its first target amount is then
 * added into the sum parameters. After the rows, each sum is compared with a header field, and
 * last the header fields are compared among themselves. A comparison marked for correction
 * overwrites the header field with the computed value, while any other failure records one error
 * and skips the rest of that bill.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;

/**
 * 金额类校验抽象类
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /**
     * Recomputed for the whole batch at the start of every validate() call; only subclasses read
     * it.
     */
    protected boolean isInDataBase = false;

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        DynamicObject[] dataEntities =
            Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        // 判断查处的数据是否已经同步数据库
        isInDataBase = ArApDataRepairHelper.isInBaseData(dataEntities);

        // 任一校验失败时跳过该单据的其余校验
        billLoop:
        for (ExtendedDataEntity data : datas) {

            DynamicObject bill = data.getDataEntity();
            // Bills in any other status are left unchecked.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                continue;
            }
            // The build methods run again for each bill and each key. Their maps must hold a list
            // for every key from entryKeys(), and every sum parameter must start with a non-null,
            // zero entry sum, or totals would carry over from earlier bills.
            for (String entryKey : entryKeys()) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                // 构造单据体循环entries和entrySums对象
                List<ValidateAndCorrectParam> entryParams = buildEntryValidateParam().get(entryKey);
                // 个性化调整entries
                ValidateAndCorrectParamPostProcess(entryParams, data);
                // 获取向上汇总组参数
                List<ValidateAndCorrectParam> entrySumParams = buildEntrySumValidateParam().get(entryKey);
                for (DynamicObject entry : entries) {
                    // 单据体校验
                    boolean isSkip = validateEntry(data, entryParams, bill, entry);
                    // A failed row skips the bill's remaining rows, its other entry collections
                    // and its header checks.
                    if (isSkip) {
                        continue billLoop;
                    }
                    // 汇总单据体
                    sumEntry(entrySumParams, entry);
                }
                // 单据体汇总与单据头校验
                boolean isSkip = validateEntrySumAndTotal(data, bill, entrySumParams);
                if (isSkip) {
                    continue billLoop;
                }

            }
            // 表头校验
            List<ValidateAndCorrectParam> totalValidateParams = buildTotalValidateParam();
            // The post-process hook can change the header parameters for this bill before they are
            // used.
            ValidateAndCorrectParamPostTotalProcess(totalValidateParams, data);
            validateTotal(data, bill, totalValidateParams);
        }
    }

    /**
     * 单据头校验
     * 
     * @param data 数据
     * @param bill 单据
     * @param totalValidateParams 校验参数
     * @return 是否跳过
     */
    private boolean validateTotal(ExtendedDataEntity data, DynamicObject bill,
        List<ValidateAndCorrectParam> totalValidateParams) {
        for (ValidateAndCorrectParam param : totalValidateParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            // The target is the sum of every tarKeys field, or zero when tarKeys is null; for
            // example, targets of 30 and 70 give 100, which is then compared with the source
            // field.
            BigDecimal srcValue = bill.getBigDecimal(param.getSrcKey());
            BigDecimal tarValue = BigDecimal.ZERO;
            if (param.getTarKeys() != null) {
                for (String tarKey : param.getTarKeys()) {
                    tarValue = tarValue.add(bill.getBigDecimal(tarKey));
                }
            }
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                // With the correction flag set, the header source field is overwritten with the
                // target sum and checking moves on to the next parameter instead of failing.
                if (param.isCorrectFlag()) {
                    bill.set(param.getSrcKey(), tarValue);
                } else {
                    super.addErrorMessage(data, param.getValidateInfo());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验单据体汇总金额与表头一致性
     * 
     * @param data 数据
     * @param bill 单据
     * @param entrySumParams 校验参数
     * @return 是否跳过
     */

    private boolean validateEntrySumAndTotal(ExtendedDataEntity data, DynamicObject bill,
        List<ValidateAndCorrectParam> entrySumParams) {
        for (ValidateAndCorrectParam param : entrySumParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            BigDecimal srcValue = bill.getBigDecimal(param.getSrcKey());
            // The target here is the total that sumEntry built up over every row of this entry
            // collection.
            BigDecimal tarValue = param.getEntrySum();
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                if (param.isCorrectFlag()) {
                    bill.set(param.getSrcKey(), tarValue);
                } else {
                    super.addErrorMessage(data, param.getValidateInfo());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 单据体行校验
     * 
     * @param data 数据
     * @param bill 实体
     * @param entry 单据体
     * @param entryParams 校验参数
     * @return 是否跳过
     */
    private boolean validateEntry(ExtendedDataEntity data, List<ValidateAndCorrectParam> entryParams,
        DynamicObject bill, DynamicObject entry) {

        for (ValidateAndCorrectParam param : entryParams) {
            ValidateStrategy validateStrategy = param.getValidateStrategy();
            BigDecimal srcValue = entry.getBigDecimal(param.getSrcKey());
            BigDecimal tarValue = BigDecimal.ZERO;
            if (param.getTarKeys() != null) {
                for (String tarKey : param.getTarKeys()) {
                    tarValue = tarValue.add(entry.getBigDecimal(tarKey));
                }
            }
            // Row checks have no correction path: any failure reports the row and ends the checks
            // for this bill.
            if (!validateStrategy.validate(bill, srcValue, tarValue)) {
                addErrorMessage(data, entry, param.getValidateInfo());
                return true;
            }
        }
        return false;
    }

    /**
     * 单据体取值汇总单据头
     * 
     * @param entrySumParams 汇总参数
     * @param entry 单据体
     */
    private void sumEntry(List<ValidateAndCorrectParam> entrySumParams, DynamicObject entry) {
        for (ValidateAndCorrectParam param : entrySumParams) {
            String[] tarKey = param.getTarKeys();
            // Only the first target key is summed; for example, rows of 40 and 60 leave the entry
            // sum at 100 for the header comparison.
            BigDecimal entryAmount = entry.getBigDecimal(tarKey[0]);
            param.setEntrySum(param.getEntrySum().add(entryAmount));
        }
    }

    private void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject row, String content) {
        // The message is prefixed with the entry's display name and the row's seq value to show
        // which row failed.
        String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
        String message =
            String.format(ResManager.loadKDString("%1$s第%2$s行,%3$s", "FinApBillSubmitAmountValidator_30",
                "fi-ap-opplugin"), displayName, row.get("seq"), content);
        super.addErrorMessage(dataEntity, message);
    }

    /**
     * 单据体entries key列表 执行单据体循环的表名
     *
     * @return entries key 列表
     */
    protected abstract List<String> entryKeys();

    /**
     * 个性化调整entries
     *
     * @param entryParams 个性化调整entries
     */
    protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {}

    /**
     * 个性化调整totalValidateParams
     *
     * @param entryParams 个性化调整entries
     */
    protected void ValidateAndCorrectParamPostTotalProcess(List<ValidateAndCorrectParam> entryParams,
        ExtendedDataEntity data) {}

    /**
     * 单据体校验参数集合
     *
     * @return 单据体校验参数集合
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /**
     * 单据体汇总参数集合
     *
     * @return 单据体汇总参数集合
     */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /**
     * 单据头校验参数集合
     *
     * @return 单据头校验参数集合
     */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();
}
