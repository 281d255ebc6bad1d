/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.bill.BillDataMapper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The base of import plug-ins: save builds the bills of the rows and runs the entity's save operation on
 * them; rows whose bill failed are logged as failed with their messages. The result's data holds the saved
 * bills' primary keys.
 */
public class BatchImportPlugin {

    private String billFormId;

    /** The import run: which application the import's permission check is made for (the importer sets it). */
    protected ImportContext ctx = new ImportContext();

    /** The metadata of the entity imported into (set with the bill form id). */
    protected MainEntityType mainEntityType;

    public String getBillFormId() {
        return billFormId;
    }

    /** The entity imported into (the importer sets it). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        this.mainEntityType = billFormId == null ? null : EntityMetadataCache.getDataEntityType(billFormId);
    }

    /** The import run (the importer sets it). */
    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** Whether all rows reach save together (else the importer may send them in parts). */
    protected boolean isForceBatch() {
        return false;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            bills.add(BillDataMapper.build(billFormId, row.getData()));
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> saved = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            Object pk = bills.get(i).getPkValue();
            boolean ok = result.getSuccessPkIds().stream().anyMatch(s -> String.valueOf(s).equals(String.valueOf(pk)));
            if (ok) {
                saved.add(pk);
                continue;
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getPkValue() == null || String.valueOf(info.getPkValue()).equals(String.valueOf(pk))) {
                    logger.log(rowdatas.get(i).getStartIndex(), info.getMessage()).fail();
                }
            }
        }
        ApiResult api = ApiResult.success(saved);
        api.setSuccess(result.isSuccess());
        return api;
    }
}
