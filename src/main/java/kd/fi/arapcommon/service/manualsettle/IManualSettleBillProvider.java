package kd.fi.arapcommon.service.manualsettle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;

/**
 * 手工结算单据数据提供接口
 */
public interface IManualSettleBillProvider {

    /**
     * 单据标识
     */
    String getEntityNumber();

    /**
     * 过滤面板的默认过滤条件
     */
    FilterCondition getDefaultFilter();

    /**
     * 联查（从单据打开手工结算）时辅方列表的过滤条件
     *
     * @param bill 主方单据
     * @return 过滤条件，不需要时为 null
     */
    FilterCondition getServletFilter(DynamicObject bill);

    /**
     * 扩展过滤字段
     */
    List<String> getFilterFieldKeys();

    /**
     * 查询字段
     *
     * @param totalDisplay 是否合计显示
     */
    List<String> getSelector(boolean totalDisplay);

    /**
     * 查询条件
     *
     * @param gridFilter 过滤面板条件，可以为 null
     */
    QFilter getQueryFilter(QFilter gridFilter);

    /**
     * 加载列表数据
     *
     * @param totalDisplay 是否合计显示
     * @param gridFilter 过滤面板条件
     * @return 列表行
     */
    List<Object[]> getBillDataRows(boolean totalDisplay, QFilter gridFilter);

    /**
     * 金额列标题
     */
    LocaleString getAmtColumnName();

    /**
     * 扩展字段列：key 为列标识（ext_field0、asst_ext_field0 ...）
     *
     * @param totalDisplay 是否合计显示
     * @param isMain 是否主方列表
     */
    Map<String, SettleExtDataListKeyVO> getExtListInfo(boolean totalDisplay, boolean isMain);

    /**
     * 数据提供参数
     */
    ManualProviderParam getManualParam();
}
