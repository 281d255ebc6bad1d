package kd.fi.arapcommon.service.settleconsole;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;

/**
 * 单据数据提供接口
 *
 */
public interface IBillDataProvider {

    /**
     * 单据标识
     *
     * @return
     */
    String getEntityNumber();

    /**
     * 加载字段
     *
     * @return
     */
    List<String> getSelector();

    /**
     * 查询条件
     *
     * @return
     */
    QFilter getQueryFilter();

    /**
     * 加载数据
     *
     * @return
     */
    List<Object[]> getBillDataRows();



    /**
     * 应收金额字段名称 应付金额、应退金额等
     */
    LocaleString getAmtColumnName();

    /**
     * BOS树形结构单据数据，加载字段
     *
     * @return
     */
    List<String> getTreeSelector();

    /**
     * 获取往来户下的单据数据数量
     *
     * @return Map	key - 往来户ID  value - 往来户下的单据数量
     */
    Map<Long, AsstactCount> getAsstactCount();

    /**
     * 往来户+往来对象名称
     *
     * @return 往来户名称合集，用于配置了抬头往来对象的单据做模糊搜索
     */
    Set<String> getAsstactName();

    /**
     * 过滤字段名称 例如供应商：supplier
     * 包含单据、核销单、收付款单，参数 a.supplier，b.supplier
     *
     * @return
     */
    List<String> getFilterFieldKeys();

    /**
     * Default filter the console applies to this provider's bill list.
     */
    FilterCondition getDefaultFilter();
    
    /**
     * 获取ext数据标识 以及单据在list中的key（这2个id较特殊）
     * @return
     */
    Map<String,SettleExtDataListKeyVO> getExtListInfo(boolean isMainDim);
}
