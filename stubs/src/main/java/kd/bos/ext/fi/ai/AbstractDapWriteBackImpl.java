/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.BotpMeta;

/**
 * What the accounting platform calls after vouchers of bills were made or deleted: writes the
 * voucher status back to the bills and may veto a voucher deletion (validate).
 */
public abstract class AbstractDapWriteBackImpl {

    /**
     * Records the bills' vouchers and sets their voucher status field (getVchStatusField, the
     * column name; the bill field is the name without its leading "f" when the bill has no field of
     * the column name) to the enable status, or to the disable status for Delete.
     */
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        if (billToVch == null || billToVch.isEmpty()) {
            return;
        }
        DapBuildVoucherCommonUtil.record(operation, billEntityNumber, billToVch);
        String field = statusField(billEntityNumber);
        if (field == null) {
            return;
        }
        Object status = operation == VoucherOperation.Delete ? getVchDisableStatus() : getVchEnableStatus();
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityNumber, "id," + field,
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(billToVch.keySet()))});
        for (DynamicObject bill : bills) {
            bill.set(field, status);
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }

    /** Bill id to the reason a voucher operation may not go on; none by default. */
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        return new HashMap<>();
    }

    /** The column of the voucher status. */
    protected String getVchStatusField() {
        return "fisvoucher";
    }

    protected Object getVchEnableStatus() {
        return Boolean.TRUE;
    }

    protected Object getVchDisableStatus() {
        return Boolean.FALSE;
    }

    /**
     * The bill field of the status column: the column name when the bill has such a field, else the
     * name without its leading "f" (columns are named "f" + field); null when the bill has neither.
     */
    private String statusField(String entity) {
        String column = getVchStatusField();
        if (column == null || column.isEmpty()) {
            return null;
        }
        String field = column.toLowerCase().startsWith("f") ? column.substring(1) : column;
        if (BotpMeta.get(entity) == null) {
            return field;
        }
        if (BotpMeta.hasField(entity, column)) {
            return column;
        }
        return BotpMeta.hasField(entity, field) ? field : null;
    }
}
