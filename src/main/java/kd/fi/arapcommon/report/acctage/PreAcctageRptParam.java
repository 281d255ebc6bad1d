/*
 * Serializable settings for one pre-aging report run: the counterparty type, the by-bill and
 * local-amount switches, and the statistical-dimension summary pass.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;

import kd.fi.arapcommon.report.SumParam;

/**
 * 预收（预付）账龄报表取数参数
 */
public class PreAcctageRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 往来类型
     */
    private String asstactType;

    /**
     * 是否按单显示
     */
    private boolean showbybill;

    /**
     * 是否显示本位币
     */
    private boolean showlocalamt;

    /**
     * 统计维度汇总参数
     */
    private SumParam statisticalSumParam;

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public boolean isShowbybill() {
        return showbybill;
    }

    public void setShowbybill(boolean showbybill) {
        this.showbybill = showbybill;
    }

    public boolean isShowlocalamt() {
        return showlocalamt;
    }

    public void setShowlocalamt(boolean showlocalamt) {
        this.showlocalamt = showlocalamt;
    }

    public SumParam getStatisticalSumParam() {
        return statisticalSumParam;
    }

    /**
     * Stores the given object itself; the two booleans default to false, and this and asstactType
     * default to null.
     */
    public void setStatisticalSumParam(SumParam statisticalSumParam) {
        this.statisticalSumParam = statisticalSumParam;
    }
}
