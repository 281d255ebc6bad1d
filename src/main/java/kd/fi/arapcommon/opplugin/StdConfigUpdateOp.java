/*
 * Clears cached standard configuration entries for the records an operation touches, and rejects
 * any record whose key is isNewCustomerUseNewSettle. The key field is added to the loaded
 * properties so both the validator and the cache eviction can read it. Eviction in the
 * ap_stdconfig region runs at the end of the transaction and again after it.
 */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class StdConfigUpdateOp extends AbstractOperationServicePlugIn {

    private static final String REGION = "ap_stdconfig";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding key makes sure the field is loaded, since the validator and removeCache both read
        // it.
        e.getFieldKeys().add("key");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String key = dataEntity.getDataEntity().getString("key");
                    // Records with this key get an error before execution; the message text says
                    // the parameter may not be deleted.
                    if ("isNewCustomerUseNewSettle".equals(key)) {
                        this.addErrorMessage(dataEntity, "isNewCustomerUseNewSettle param not allow delete");
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        this.removeCache(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        this.removeCache(dataEntities);
    }

    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // A null or blank key is evicted as the empty string.
            String key = StringUtils.defaultIfBlank(dataEntity.getString("key"), "");
            ConfigCache.remove(REGION, key);
        }
    }
}
