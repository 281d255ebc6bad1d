/*
 * Holds one group of bill detail rows that share the same dimension values, with the group's
 * original-currency and local-currency amounts, the indexes of its detail rows and a split
 * identifier. The list-based setDimensionMap turns key/value pairs into a fresh map. copy yields a
 * new instance that carries the same dimension map object and both amounts but leaves the row
 * indexes null and the split identifier at 0.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailGroupData implements Cloneable {

    /**
     * 维度值
     */
    private Map<String,Object> dimensionMap;

    /**
     * ！！！单据金额（原币）
     */
    private BigDecimal priceTaxTotal;

    /**
     * ！！！单据金额（本位币）
     */
    private BigDecimal priceTaxTotalLocal;

    /**
     * 明细行的行号
     */
    private List<Integer> detailEntryIndexs;

    /**
     * 进行拆分的单据行（全拆，分单是是全部行生成一个单据）
     * 取第一个明细行的下标作为标识
     */
    private int splitDimensionId;

    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public List<Integer> getDetailEntryIndexs() {
        return detailEntryIndexs;
    }

    public void setDetailEntryIndexs(List<Integer> detailEntryIndexs) {
        this.detailEntryIndexs = detailEntryIndexs;
    }

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    public void setSplitDimensionId(int splitDimensionId) {
        this.splitDimensionId = splitDimensionId;
    }

    /**
     * Builds a new HashMap sized to the list, so any map set earlier is replaced rather than
     * merged; if two entries share a dimension key, the later one wins.
     */
    public void setDimensionMap(List<DimensionValue> dimensionList) {
        dimensionMap = new HashMap<>(dimensionList.size());
        for (DimensionValue dimension : dimensionList) {
            dimensionMap.put(dimension.getDimensionKey(), dimension.getDimensionValue());
        }
    }

    /**
     * Only three fields are transferred, and the dimension map is assigned by reference, so
     * changes to the copy's map show in the original.
     */
    public DetailGroupData copy(){
        DetailGroupData data = new DetailGroupData();
        data.setDimensionMap(this.getDimensionMap());
        data.setPriceTaxTotal(this.getPriceTaxTotal());
        data.setPriceTaxTotalLocal(this.getPriceTaxTotalLocal());
        return data;
    }
}
