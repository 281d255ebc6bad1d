/*
 * Stops a health check from running while a data lock for it already exists. The validator gathers
 * the ids of the records being operated on. It then reads the matching t_mutex_datalock rows for
 * entity ap_healthcheck and operation dataCheck, and adds an error to each record whose id has a
 * row.
 */
package kd.fi.arapcommon.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 健康巡查的操作插件，校验巡查是否正在执行
 */
public class HealthCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                    final ExtendedDataEntity[] datas = this.getDataEntities();
                    // Ids go into the query as strings, and FObjectID is read back as a string, so
                    // the same Long.toString form makes the map lookups below match.
                    final Map<String,Boolean> readDBLockMap = HealthCheckOp.this.readDBLock("ap_healthcheck", "dataCheck", Arrays.stream(datas).map(m -> Long.toString(m.getDataEntity().getLong("id"))).toArray(String[]::new));
                    for (final ExtendedDataEntity data : datas){
                        // A missing key means no lock row, so the record passes. Only ids returned
                        // by the query are rejected.
                        if(EmptyUtils.isNotEmpty(readDBLockMap) && Boolean.TRUE.equals(readDBLockMap.get(Long.toString(data.getDataEntity().getLong("id"))))){
                            this.addErrorMessage(data,ResManager.loadKDString("正在执行，请勿重复执行该“健康巡查”。", "HealthCheckOp_1", "fi-arapcommon"));
                        }
                    }
            }
        });
    }

    private Map<String,Boolean> readDBLock(String entityKey, String operationKey, String[] dataObjIds){
        Map<String,Boolean> lockMap = new HashMap<>();
        // Empty input returns an empty map without querying, which the caller treats as no locks.
        if ( dataObjIds == null || dataObjIds.length == 0 )
        {
            return lockMap;
        }
        List<SqlParameter> paramsBuff = new ArrayList(10);
        // Type 12 is java.sql.Types.VARCHAR.
        paramsBuff.add(new SqlParameter(":FEntityKey", 12, entityKey));
        paramsBuff.add(new SqlParameter(":FOperationKey", 12, operationKey));
        SqlBuilder sbBuilder = new SqlBuilder();
        // The trailing "and" is completed by the IN clause that appendIn adds for the requested
        // ids.
        sbBuilder.append("select FObjectID from t_mutex_datalock where FEntityKey = ? and FOperationKey = ? and ", paramsBuff.toArray(new Object[paramsBuff.size()]));
        sbBuilder.appendIn("FObjectID", dataObjIds);
        lockMap = DB.query(DBRoute.basedata, sbBuilder, new ResultSetHandler<Map<String,Boolean>>() {
            @Override
            public Map<String,Boolean> handle(ResultSet rs) throws Exception {
                Map<String,Boolean> locks = new HashMap<>(8);
                while ( rs.next() )
                {
                    // Each returned FObjectID maps to TRUE, and repeated ids collapse into one
                    // key.
                    locks.put(rs.getString("FObjectID"), Boolean.TRUE);
                }
                return locks;
            }
        });

        return lockMap;
    }

}
