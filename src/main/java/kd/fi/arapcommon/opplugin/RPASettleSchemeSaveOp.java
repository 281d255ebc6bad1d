/*
 * Handles saving of automatic write-off schemes. Validation is delegated to
 * RPASettleSchemeSaveValidator. When the save transaction begins, organization rows with no org
 * are dropped and enable is set to "1".
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.validator.RPASettleSchemeSaveValidator;

/**
 * 自动冲销方案维护界面，保存操作校验插件
 */
public class RPASettleSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RPASettleSchemeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Only the save operation key triggers this; other keys leave the bills untouched.
        if ("save".equals(key)) {
            // 清空组织分录空白行
            removeEmptyEntry(bills);
            // 保存后默认启用
            for (DynamicObject bill : bills) {
                bill.set("enable", "1");
            }
        }
    }

    /**
     * 移除组织为空的组织分录行
     */
    private void removeEmptyEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection orgEntry = bill.getDynamicObjectCollection("orgentry");
            if (orgEntry != null && orgEntry.size() > 0) {
                // Walks from the end so that removing a row does not shift the rows not yet
                // visited. For rows [A, empty, B] it keeps index 2, removes index 1, then keeps
                // index 0.
                for (int i = orgEntry.size() - 1; i >= 0; i--) {
                    DynamicObject entry = orgEntry.get(i);
                    if (entry.getDynamicObject("org") == null) {
                        orgEntry.remove(i);
                    }
                }
            }
        }
    }

}
