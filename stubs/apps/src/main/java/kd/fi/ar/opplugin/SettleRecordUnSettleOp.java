/*
 * Stand-in for the AR application (see README.md): the settle records' "unsettle" operation. It hands the
 * records, grouped by settle relation, to that relation's settle service, which writes the amounts back to
 * both sides and deletes the records.
 */
package kd.fi.ar.opplugin;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.factory.SettleServiceFactory;

public class SettleRecordUnSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, java.util.List<DynamicObject>> byRelation = Arrays.stream(e.getDataEntities())
                .collect(Collectors.groupingBy(record -> record.getString("settlerelation")));
        byRelation.forEach((relation, records) ->
                SettleServiceFactory.getService(relation).unSettle(records.toArray(new DynamicObject[0]), false));
    }
}
