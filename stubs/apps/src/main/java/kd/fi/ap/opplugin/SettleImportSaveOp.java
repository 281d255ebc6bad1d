/*
 * Stand-in for the AP application (see README.md): the save operation plug-in of AP settle imports
 * (ap_settleimport). It loads the bills the records name, by entity and number, as the import plug-in does,
 * and adds the project's ImportSettleSaveValidator over them.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.ap.impt.ApSettleImportPlugin;
import kd.fi.arapcommon.impt.BaseSettleImportPlugin;
import kd.fi.arapcommon.validator.ImportSettleSaveValidator;
import kd.fi.arapcommon.vo.ImportSettleVo;

public class SettleImportSaveOp extends AbstractOperationServicePlugIn {

    private static final Map<String, String> SELECTORS = Map.of("ap_finapbill", BaseSettleImportPlugin.FINAPBILL,
        "ar_finarbill", BaseSettleImportPlugin.FINARBILL, "cas_paybill", BaseSettleImportPlugin.PAYBILL,
        "cas_recbill", BaseSettleImportPlugin.RECBILL);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        Map<String, Set<String>> billNos = new HashMap<>();
        for (ExtendedDataEntity data : e.getDataEntities()) {
            DynamicObject record = data.getDataEntity();
            billNos.computeIfAbsent(record.getString("billentity"), k -> new HashSet<>()).add(record.getString("mainbillnum"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                billNos.computeIfAbsent(row.getString("e_billentity"), k -> new HashSet<>()).add(row.getString("billnum"));
            }
        }
        ApSettleImportPlugin loader = new ApSettleImportPlugin();
        Map<String, Map<String, ImportSettleVo>> bills = new HashMap<>();
        billNos.forEach((entity, nos) -> bills.put(entity, loader.getBatchBillMap(nos, entity, SELECTORS.get(entity))));
        e.addValidator(new ImportSettleSaveValidator(bills));
    }
}
