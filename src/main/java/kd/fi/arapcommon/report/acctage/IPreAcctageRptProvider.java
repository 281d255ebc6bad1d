package kd.fi.arapcommon.report.acctage;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.SumParam;

/**
 * 预收（预付）账龄报表的单据取数设置：各单据类型给出自己的字段、状态和条件
 */
public interface IPreAcctageRptProvider {

    /**
     * 组织字段
     */
    String getOrgEntity();

    /**
     * 往来类型字段
     */
    String getAsstactTypeEntity();

    /**
     * 往来户字段
     */
    String getAsstactEntity();

    /**
     * 币别字段
     */
    String getCurrencyEntity();

    /**
     * 账龄计算标准对应的日期字段
     *
     * @param standard 账龄计算标准
     */
    String getDateEntity(String standard);

    /**
     * 参与计算的单据状态
     *
     * @param containson 是否包含未生效单据
     */
    String[] getBillStatus(boolean containson);

    /**
     * 收付款类型字段
     */
    String getPaymentBillTypeEntity();

    /**
     * 取数字段（含别名）
     */
    List<String> selectFields(PreAcctageRptParam param);

    /**
     * 报表显示的非金额字段，其余非金额列隐藏
     */
    List<String> getHideFields(ReportQueryParam queryParam);

    /**
     * 单据加载后按分录汇总的参数
     */
    SumParam afterLoadBillSumField(PreAcctageRptParam param);

    /**
     * 单据的固定过滤条件
     */
    List<QFilter> queryBillFilter();
}
