/*
 * On submit, fills an empty business type and empty detail-line types from the line-type entries
 * whose bill type matches the bill. The lineTypeInfos list is passed by reference to
 * BillSubmit4LineTypeValidator during validator setup. beginOperationTransaction then reads
 * whatever the list holds at that point. For ap_finapbill, the fields billtypeid, expenseitem and
 * detailentry replace billtype, e_expenseitem and entry.
 */
package kd.fi.arapcommon.opplugin;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.validator.BillSubmit4LineTypeValidator;
import kd.fi.arapcommon.validator.LineTypeValidator;
import kd.fi.arapcommon.vo.LineTypeInfo;

/**
 * @desc: 提交时按行类型信息补全业务类型和明细行类型的操作插件
 *
 */
public class BillSubmit4LineTypeOp extends AbstractOperationServicePlugIn {

    /**
     * This instance is shared with BillSubmit4LineTypeValidator; this class only reads it.
     */
    private List<LineTypeInfo> lineTypeInfos = new LinkedList<>();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("biztype");
        fieldKeys.add("linetype");
        // ap_finapbill keeps its bill type in billtypeid, and every other entity uses billtype.
        fieldKeys.add("ap_finapbill".equals(this.billEntityType.getName()) ? "billtypeid" : "billtype");
        fieldKeys.add("payproperty");
        fieldKeys.add("ap_finapbill".equals(this.billEntityType.getName()) ? "expenseitem" : "e_expenseitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillSubmit4LineTypeValidator(this.lineTypeInfos));
        e.addValidator(new LineTypeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject bill : e.getDataEntities()) {
            // Every matching entry is applied in list order, but only empty values are filled, so
            // the first match sets biztype and each line type.
            for (LineTypeInfo lineTypeInfo : this.lineTypeInfos) {
                // 主单单据类型
                long billTypeId = bill.getLong("ap_finapbill".equals(this.billEntityType.getName()) ? "billtypeid.id" : "billtype.id");
                // Compared by id; an empty bill type reads as id 0 and matches only an entry whose
                // bill type id is 0.
                if (billTypeId == lineTypeInfo.getBillTypeId()) {
                    // 业务类型为空时赋值
                    if (bill.getDynamicObject("biztype") == null) {
                        bill.set("biztype", LineTypeHelper.getBizTypebyId(lineTypeInfo.getBizTypeId()));
                    }

                    // 明细
                    String billEntityKey = bill.getDataEntityType().getName();
                    // Detail rows come from detailentry for ap_finapbill and from entry otherwise.
                    DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(this.getDetailEntryKey(billEntityKey));

                    for (DynamicObject row : detailEntry) {
                        // 明细行类型为空时赋值
                        if (row.getDynamicObject("linetype") != null) {
                            continue;
                        }
                        row.set("linetype", LineTypeHelper.getLineTypebyId(lineTypeInfo.getLineTypeId()));
                    }

                }
            }
        }
    }


    private String getDetailEntryKey(String billEntityKey) {
        return "ap_finapbill".equals(billEntityKey) ? "detailentry" : "entry";
    }
}
