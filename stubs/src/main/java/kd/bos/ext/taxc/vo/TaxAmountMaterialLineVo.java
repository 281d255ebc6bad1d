/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.taxc.vo;

import java.util.List;

/**
 * The tax amount lines of one material line of a bill.
 */
public class TaxAmountMaterialLineVo {

    private Long materialId;
    private List<TaxAmountLineVo> taxAmountLineVo;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public List<TaxAmountLineVo> getTaxAmountLineVo() {
        return taxAmountLineVo;
    }

    public void setTaxAmountLineVo(List<TaxAmountLineVo> taxAmountLineVo) {
        this.taxAmountLineVo = taxAmountLineVo;
    }
}
