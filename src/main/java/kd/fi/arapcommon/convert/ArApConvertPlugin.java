/*
 * Finishes each bill built by a conversion that generates initial receivable or payable data.
 * Bills without an organisation are skipped. Each other bill gets an exchange-rate check against
 * the rule and a pass of the init helper against ap_init or ar_init. An ar_baddebtlossbill can
 * also take its business date from a conversion variable. The target entity number is captured in
 * initVariable, which must run before afterConvert and isAp use it.
 */
package kd.fi.arapcommon.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * 生成初始化应收应付
 */
public class ArApConvertPlugin extends AbstractConvertPlugIn {

    protected DynamicObject init = null;

    /**
     * Set in initVariable; afterConvert finds target entities by it and isAp tests it.
     */
    private String targetEntityNumber;

    @Override
    public void initVariable(InitVariableEventArgs e) {
        targetEntityNumber = this.getTgtMainType().getName();
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        BillEntityType srcMainType = this.getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        BillEntityType tgtMainType = this.getTgtMainType();
        String tgtMainTypeName = tgtMainType.getName();

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(targetEntityNumber);


        for (ExtendedDataEntity entity : entities) {
            DynamicObject bills = entity.getDataEntity();


            DynamicObject org = bills.getDynamicObject("org");
            //组织为空不执行
            if (ObjectUtils.isEmpty(org)) {
                // This continues, so only the entity without an org is left unprocessed.
                continue;
            }
            // ap or ar
            String initEntityNumber = this.isAp() ? "ap_init" : "ar_init";

            // The exchange-rate check runs per bill against the current conversion rule, before
            // the init helper is built for that bill.
            InitConvertHelper.checkExRate(this.getRule(), bills);

            // The instance is not kept, so any effect on the bill comes from the constructor. It
            // gets the ap_init or ar_init number chosen through isAp.
            new InitConvertHelper(org, initEntityNumber, bills, srcMainTypeName);

            // 坏账损失单未映射业务日期时，取转换参数中的坏账日期（仅针对应收）
            if ("ar_baddebtlossbill".equals(tgtMainTypeName) && this.getOption().containsVariable("baddebtbizdate") &&
                    this.judgeAssginField("bizdate")) {
                // Set only when the rule maps bizdate with no source field or formula, so an
                // explicit mapping is not overwritten.
                bills.set("bizdate", this.getOption().getVariableValue("baddebtbizdate"));
            }

        }


    }

    /**
     * 是否是应付
     */
    public boolean isAp() {
        // Matches anywhere in the name, so ap_finapbill counts as payable and ar_baddebtlossbill
        // does not.
        if (this.targetEntityNumber.contains("ap_")) {
            return true;
        }
        return false;
    }

    /**
     * True when some field map targets targetField but supplies nothing: a SourceField map with an
     * empty source key, or another convert type with an empty formula. A field with no map at all
     * gives false.
     */
    private boolean judgeAssginField(String targetField) {
        boolean flag = false;
        List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
        for (FieldMapItem field : fieldMaps) {
            String targetFieldKey = field.getTargetFieldKey();
            if (targetField.equals(targetFieldKey) && (("SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getSourceFieldKey()))
                    || (!"SourceField".equals(field.getConvertType()) && ObjectUtils.isEmpty(field.getFormula())))) {
                flag = true;
            }
        }
        return flag;
    }
}
