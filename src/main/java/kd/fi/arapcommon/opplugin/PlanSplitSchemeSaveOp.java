/*
 * Checks split schemes on save, using one validator over every scheme in the operation. For each
 * scheme it first reports a number already used by another scheme of the same side. It then
 * rejects an empty mapping entry. Otherwise it compares each mapping row's plan-row and
 * material-row fields against the metadata of the source financial bill. isAr chooses both the
 * scheme list and the bill entity from the operated entity's name.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 保存时对数据进行检查
 */
public class PlanSplitSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Loads all schemes of the same side, enabled or not, once and compares them
                // against each scheme being saved; the scheme's own stored record is skipped by
                // id.
                DynamicObject[] allSchemes = PlanSplitSchemeServiceHelper
                        .getAllSchemes(isAr());
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // 唯一性校验
                    String number = data.getString("number");
                    for (DynamicObject allScheme : allSchemes) {
                        if (data.getLong("id") == allScheme.getLong("id"))
                            continue;
                        String existBillNum = allScheme.getString("number");
                        // A message is added for each other scheme with the same number, so the
                        // loop does not stop at the first hit.
                        if (number.equals(existBillNum)) {
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("编码已经存在，请修改后再保存。",
                                            "PlanSplitSchemeSaveOp_1", "fi-arapcommon", existBillNum));
                        }
                    }
                    DynamicObjectCollection dEntries = data.getDynamicObjectCollection("d_entry");
                    if (dEntries.size() == 0) {
                        // 没有数据
                        this.addMessage(dataEntity,
                                ResManager.loadKDString("拆分映射维度分录无有效数据，无法保存。", "PlanSplitSchemeSaveOp_2", "fi-arapcommon"));
                    } else {
                        // 源头财务单据类型
                        String billEntity = isAr() ? "ar_finarbill" : "ap_finapbill";
                        // Row keys are looked up as property names on this bill's metadata, so
                        // each detailkey and plankey has to name a property of the bill.
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                        for (int i = 0; i < dEntries.size(); i++) {
                            DynamicObject dEntry = dEntries.get(i);
                            String detailKey = dEntry.getString("detailkey");
                            String planKey = dEntry.getString("plankey");
                            IDataEntityProperty planKeyType = dataEntityType.findProperty(planKey);
                            IDataEntityProperty detailKeyType = dataEntityType.findProperty(detailKey);

                            // For source id and source entry id rows, the plan field only needs to
                            // be a Long property. Any other row needs both properties to be of the
                            // same property class.
                            if ("e_sourcebillentryid".equals(detailKey)
                                    || "e_sourcebillid".equals(detailKey)) {
                                // 源单分录id或者源单id
                                if (!"java.lang.Long".equals(planKeyType.getPropertyType().getName())) {
                                    // Rows are reported 1-based: a mismatch at index 2 gives i + 1
                                    // = 3, so it is shown as row 3.
                                    this.addMessage(dataEntity,
                                            String.format(ResManager.loadKDString("拆分映射维度第%d行，计划行字段类型需要与物料行字段类型不一致，请修改后保存。",
                                                    "PlanSplitSchemeSaveOp_3", "fi-arapcommon"), i + 1));
                                }
                            } else {
                                // Compares the metadata property classes, not the values, so two
                                // fields of the same kind pass regardless of their content.
                                if (!planKeyType.getClass().equals(detailKeyType.getClass())) {
                                    this.addMessage(dataEntity,
                                            String.format(ResManager.loadKDString("拆分映射维度第%d行，计划行字段类型需要与物料行字段类型不一致，请修改后保存。",
                                                    "PlanSplitSchemeSaveOp_3", "fi-arapcommon"), i + 1));
                                }

                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    private boolean isAr() {
        // Decides which scheme list is read and whether ar_finarbill or ap_finapbill supplies the
        // metadata; true only for ar_plansplit_scheme.
        return "ar_plansplit_scheme".equals(this.billEntityType.getName());
    }
}
