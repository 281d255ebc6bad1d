/*
 * Runs an exchange-rate adjustment for each selected record inside the operation transaction and
 * saves the records whose adjustment succeeded. The properties listed in onPreparePropertys cover
 * what beginOperationTransaction reads and writes, and AdjExchOpValidator is registered before the
 * transaction runs. The final save goes to the AR or AP adjustment entity, chosen from the
 * operation key.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.service.adjustexch.AdjustExchangeService;
import kd.fi.arapcommon.validator.AdjExchOpValidator;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeResult;

/**
 * 汇兑损益（汇率调整）单据通用操作插件
 *
 */
public class AdjExchBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Covers the inputs read in the transaction (bizsystem, org, isperiod, period) and the
        // results written back (adjexchdate, isadjexch, gainloss, adjexchmode).
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizsystem");
        fieldKeys.add("org");
        fieldKeys.add("isperiod");
        fieldKeys.add("period");
        fieldKeys.add("isadjexch");
        fieldKeys.add("gainloss");
        fieldKeys.add("basecurrency");
        fieldKeys.add("adjexchmode");
        fieldKeys.add("adjexchdate");
        fieldKeys.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AdjExchOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AdjustExchangeService service = new AdjustExchangeService();
        String opKey = e.getOperationKey();
        // Only the key "aradjexchop", in any letter case, selects AR; every other key saves to
        // ap_adjustexch.
        boolean isAr = "aradjexchop".equalsIgnoreCase(opKey);
        List<DynamicObject> records = new ArrayList<>(8);
        for (DynamicObject data : e.getDataEntities()) {
            String bizSystem = data.getString("bizsystem");
            long orgPk = data.getLong("org.id");
            boolean isPeriod = data.getBoolean("isperiod");
            Long adjExchPeriodId = data.getLong("period.id");
            // Each record gets its own adjustment call with two new empty maps, which are not read
            // afterwards.
            AdjustExchangeResult adjustExchangeResult =
                    service.adjustExchange(bizSystem, orgPk, isPeriod, adjExchPeriodId, new HashMap<>(8), new HashMap<>(8));
            // Failed records are neither updated nor saved.
            if (adjustExchangeResult.isSuccess()) {
                data.set("adjexchdate", new Date());
                data.set("isadjexch", Boolean.TRUE);
                data.set("gainloss", adjustExchangeResult.getTotalgainloss());
                data.set("adjexchmode", "realtime");
                records.add(data);
            }
        }
        // Saves only the successful records through a separate save operation; if none succeeded,
        // an empty array is passed.
        OperationServiceHelper.executeOperate("save", isAr ? "ar_adjustexch" : "ap_adjustexch",
                records.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
