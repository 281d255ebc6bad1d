/*
 * Batch write-off for business bills. Before the transaction, it pushes the selected bills through
 * a BOTP conversion whose source and target are the same entity. Every generated bill is marked as
 * a self write-off and saved through a separate "save" operation. The conversion rule depends on
 * whether the entity name starts with "ar". Two validators run first, and onPreparePropertys adds
 * the fields that the validators and the conversion read.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * <h1>业务单据批量冲回操作插件</h1>
 *
 */
public class BusBillBatchWoffOp extends ArapBaseOp {

    /**
     * This is set in beginOperationTransaction from the first entity's type, so the whole batch is
     * handled as that one entity type.
     */
    private String busEntityKey;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BusBillBatchWoffValidator());
        e.addValidator(new BusBillWoffRevaluaTionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(v -> v.getLong("id")).collect(Collectors.toList());
        // Reading index 0 requires at least one data entity in the batch.
        busEntityKey = dataEntities[0].getDataEntityType().getName();
        boolean isAr = false;
        if(busEntityKey.startsWith("ar")){
            isAr = true;
        }
        // These variables come from this operation's option; when there are none, a fresh map is
        // used instead.
        Map<String, String> paramMap = this.getOption().getVariables();
        if (paramMap == null){
            paramMap = new HashMap<>(2);
        }
        // If the caller passed "entity", batch mode is flagged and that entity is saved; otherwise
        // the bills are saved under their own entity key.
        String entityName = paramMap.get("entity");
        if(entityName != null){
            paramMap.put("woffmode", "batch");
        }else{
            entityName = busEntityKey;
        }
        paramMap.put("isselfwoff", "true");
        // Source and target are both busEntityKey, and the conversion rule id is picked by isAr.
        Map<String, Object> resultMap = BOTPHelper.push4Result(busEntityKey,
                busEntityKey, isAr ? "697561685841434624" : "712748085842822144", ids, paramMap);
        Object convertResult = resultMap.get("convertResult");
        // Whenever the helper returns a convertResult, its message becomes a KDBizException, which
        // aborts the operation before anything is saved.
        if (convertResult != null){
            ConvertOperationResult result = (ConvertOperationResult) convertResult;
            ErrorCode ec = new ErrorCode("botp", result.getMessage());
            throw new KDBizException(ec);
        }
        List<DynamicObject> woffBills = (List<DynamicObject>) resultMap.get("trgBills");
        // No target bills means there is nothing to save.
        if(woffBills.isEmpty()){
            return;
        }
        for (DynamicObject trgBusBill : woffBills) {
            // The "isselfwoff" flag is set on each generated bill before it is handed to the save.
            trgBusBill.set("isselfwoff", Boolean.TRUE);
        }
        // 保存冲回单据
        doOperation(entityName, woffBills);
    }

    private void doOperation(String entityName, List<DynamicObject> woffBills) {
        // The save runs with ishasright and iswoff set to "true" and WF and mutex_writeback set to
        // "false". Its result is then passed to OperationHelper.assertResult.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright","true");
        option.setVariableValue("iswoff","true");
        option.setVariableValue("WF","false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult result =
                OperationServiceHelper.executeOperate("save",entityName, woffBills.toArray(new DynamicObject[]{}), option);
        OperationHelper.assertResult(result);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // e_iswriteoff and the entry rows are read by BusBillBatchWoffValidator; the other fields
        // are loaded for this operation as well.
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("e_uninvoicedamt");
        lst.add("e_uninvoicedqty");
        lst.add("e_taxrate");
        lst.add("e_iswriteoff");
        lst.add("isrevaluation");
        lst.add("sourcebillid");
        lst.add("hadrevaluation");
    }
}
