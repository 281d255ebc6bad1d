package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 应收应付单元测试通用辅助类：执行操作、按条件加载单据
 */
public class ArApCommonTestHelper {

    /**
     * 对单据执行操作，操作失败时测试终止
     *
     * @param operation 操作编码
     * @param entityName 实体标识
     * @param bills 单据
     */
    public static void executeOperate(String operation, String entityName, DynamicObject[] bills) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, entityName, bills, OperateOption.create());
        OperationHelper.assertResult(result);
    }

    /**
     * 按id对单据执行操作，操作失败时测试终止
     *
     * @param operation 操作编码
     * @param entityName 实体标识
     * @param ids 单据id
     */
    public static void executeOperate(String operation, String entityName, Object[] ids) {
        // Same as the bill overload, but the bills are addressed by id, so they must already be
        // saved.
        OperationResult result = OperationServiceHelper.executeOperate(operation, entityName, ids, OperateOption.create());
        OperationHelper.assertResult(result);
    }

    /**
     * 按条件加载第一张符合的完整单据（含所有字段与分录）；没有符合的单据时返回 null。
     * Null filters match every object of the entity.
     *
     * @param entityName 实体标识
     * @param filters 过滤条件
     * @return 完整单据，或 null
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Only the id is queried, because this flat row carries no entries; the full bill is then
        // loaded by that id. When several bills match, nothing here fixes which one comes first.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", filters);
        if (row == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entityName);
    }
}
