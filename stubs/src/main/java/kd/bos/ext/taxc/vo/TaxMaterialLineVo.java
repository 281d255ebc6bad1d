/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.taxc.vo;

import java.util.List;

/**
 * The tax lines of one material line of a bill.
 */
public class TaxMaterialLineVo {

    private Long materialId;
    private List<TaxLineVo> taxLineVos;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public List<TaxLineVo> getTaxLineVos() {
        return taxLineVos;
    }

    public void setTaxLineVos(List<TaxLineVo> taxLineVos) {
        this.taxLineVos = taxLineVos;
    }
}
