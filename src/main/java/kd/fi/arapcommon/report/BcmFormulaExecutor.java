package kd.fi.arapcommon.report;

/**
 * 合并报表取数公式执行器：按公式参数取数，结果放入公式的结果列表
 */
public interface BcmFormulaExecutor {

    /**
     * 执行公式
     *
     * @param formula 公式调用
     */
    void execute(BcmFormula formula);
}
