/*
 * Unverifies write-off records and, for records with no write-off type, also runs the unverify
 * operation on the matching records of the older verify record entity. Field keys come from
 * preparePropertys, and VerifyRecordUnVerifyValidator checks the records before execution. At
 * transaction end, records whose writeofftypeid is null or has id 0 are reloaded by the same
 * primary keys from ap_verifyrecord when the operating entity is cal_purwfrecord, or from
 * ar_verifyrecord otherwise; a failed unverify there throws, failing the whole operation.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.validator.VerifyRecordUnVerifyValidator;

public class VerifyRecordBaseUnVerifyNewOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.preparePropertys());
    }

    /**
     * Protected so subclasses can change the field list; the header fields and their e_-prefixed
     * entry counterparts are loaded so the validator and endOperationTransaction can read them,
     * and cal_purwfrecord also loads wfscheme.
     */
    protected List<String> preparePropertys() {
        List<String> selector = new ArrayList<>(64);
        selector.add("writeofftypeid");
        selector.add("org");
        selector.add("verifyseq");
        selector.add("billid");
        selector.add("billno");
        selector.add("billtype");
        selector.add("billentryid");
        selector.add("qty");
        selector.add("measureunit");
        selector.add("verifyqty");
        selector.add("verifybaseqty");
        selector.add("payableamount");
        selector.add("verifyamount");
        selector.add("verifytaxamount");
        selector.add("verifytype");

        selector.add("verifyrelation");
        selector.add("e_billtype");

        selector.add("e_qty");
        selector.add("e_measureunit");
        selector.add("e_verifyqty");
        selector.add("e_verifybaseqty");
        selector.add("e_payableamount");
        selector.add("e_verifyamount");
        selector.add("e_verifytaxamount");
        selector.add("e_billid");
        selector.add("e_billno");
        selector.add("e_billentryid");
        selector.add("e_iswrittenoff");
        selector.add("e_hadwrittenoff");

        selector.add("isvoucher");

        selector.add("currency");
        selector.add("e_currency");

        selector.add("asstact");
        selector.add("asstacttype");

        if("cal_purwfrecord".equals(this.billEntityType.getName())){
            selector.add("wfscheme");
            selector.add("writeofftypeid");
        }

        return selector;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VerifyRecordUnVerifyValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String wfRecordEntityNum = this.billEntityType.getName();
        String oldRecordEntityNUm = getRecordEntityNum(wfRecordEntityNum);

        Set<Object> oldWfRecordIdSet = new HashSet<>(16);
        // A record counts as old-style when it has no write-off type or one whose id is 0; its
        // primary key is collected, and the set drops repeated keys.
        for (DynamicObject data : dataEntities) {
            DynamicObject wfType = data.getDynamicObject("writeofftypeid");
            if(null == wfType){
                oldWfRecordIdSet.add(data.getPkValue());
            }else {
                if (Long.compare(wfType.getLong("id"), 0L) == 0){
                    oldWfRecordIdSet.add(data.getPkValue());
                }
            }
        }
        // Nothing is loaded or run when every record has a write-off type.
        if (!oldWfRecordIdSet.isEmpty()) {
            MainEntityType oldRecordEntity = MetadataServiceHelper.getDataEntityType(oldRecordEntityNUm);
            DynamicObject[] oldRecords = BusinessDataServiceHelper.load(oldWfRecordIdSet.toArray(), oldRecordEntity);
            OperateOption option = OperateOption.create();
            // A fresh OperateOption is created, so the current operation's variables are not
            // passed to this call.
            OperationResult result = OperationServiceHelper.executeOperate("unverify", oldRecordEntityNUm, oldRecords, option);
            // The result message and every error or validation message are joined without
            // separators into one KDBizException.
            if(!result.isSuccess()){
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(result.getMessage());
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    errorInfo.append(info.getMessage());
                }
                throw new KDBizException(errorInfo.toString());
            }
        }
    }

    /**
     * Any entity other than cal_purwfrecord maps to ar_verifyrecord.
     */
    private String getRecordEntityNum(String wfRecordEntityNum) {
        if ("cal_purwfrecord".equals(wfRecordEntityNum)) {
            return "ap_verifyrecord";
        } else {
            return "ar_verifyrecord";
        }
    }
}
