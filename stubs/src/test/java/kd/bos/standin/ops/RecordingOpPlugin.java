/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin.ops;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Test op plug-in: records the events it hears (in {@link #EVENTS}), adds a validator that rejects
 * bills numbered "BAD-*", cancels the operation when the option says "cancel", and in
 * endOperationTransaction sees the status the standard work set.
 */
public class RecordingOpPlugin extends AbstractOperationServicePlugIn {

    public static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("amount");
        EVENTS.add("onPreparePropertys:" + operateMeta.get("type"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        EVENTS.add("onAddValidators");
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                EVENTS.add("validate:" + getEntityKey() + "." + getOperateKey());
                for (ExtendedDataEntity entity : getDataEntities()) {
                    if (entity.getDataEntity().getString("billno").startsWith("BAD-")) {
                        addErrorMessage(entity, "rejected " + entity.getDataEntity().getString("billno"));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        EVENTS.add("before:" + e.getDataEntities().length);
        if ("true".equals(getOption().getVariableValue("cancel", "false"))) {
            e.setCancelMessage("cancelled by plug-in");
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        EVENTS.add("begin");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            EVENTS.add("end:" + bill.getString("billstatus"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        EVENTS.add("after:" + billEntityType.getName() + ":" + getOperationResult().getSuccessPkIds().size());
    }
}
