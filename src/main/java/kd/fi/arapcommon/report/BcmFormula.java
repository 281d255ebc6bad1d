/*
 * Carries one call to a consolidation report formula. The three inputs are fixed at construction.
 * The results list starts empty, and an executor fills it in place.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 合并报表取数公式的一次调用：公式名、参数 JSON、公式定义文件，以及执行器放入的取数结果
 */
public class BcmFormula {

    private final String formulaName;

    private final String paramJson;

    private final String formulaJsonFileName;

    /**
     * 取数结果，由公式执行器填入
     */
    private final List<Object> results = new ArrayList<>(8);

    public BcmFormula(String formulaName, String paramJson, String formulaJsonFileName) {
        this.formulaName = formulaName;
        this.paramJson = paramJson;
        this.formulaJsonFileName = formulaJsonFileName;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public String getParamJson() {
        return paramJson;
    }

    public String getFormulaJsonFileName() {
        return formulaJsonFileName;
    }

    /**
     * Returns the live list, not a copy, so an executor adds its results straight into this call.
     */
    public List<Object> getResults() {
        return results;
    }
}
