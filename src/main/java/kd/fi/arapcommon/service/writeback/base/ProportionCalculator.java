/*
 * Computes, without changing any entry, how much of a write-back amount each entry should receive,
 * returned as a map from entry id to amount. Rows whose price-tax total is zero are dropped first
 * and never appear as keys. An amount equal to the summed totals maps each row to its own total.
 * Otherwise every row but the last gets a share proportional to its total, truncated to the
 * currency precision; the last row takes the remainder, and any excess is moved upward by
 * writeBackBottomToTop. init must be called first to set the keys.
 */
package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 比例计算器
 *
 */
public class ProportionCalculator implements IProportionCalculator {

    /** 回写单据分录 价税总额key */
    private String entryPriceTaxTotalKey;
    /** 回写主单 币别 */
    private String currencyKey;

    @Override
    public void init(EntryCalculateParam param) {
        this.entryPriceTaxTotalKey = param.getEntryPriceTaxTotalKey();
        this.currencyKey = param.getCurrencyKey();
    }

    @Override
    public Map<Long, BigDecimal> loadEntryWriteBackAmtMap(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt) {

        // 去除价税合计为零的行
        List<DynamicObject> noZeroEntries = new ArrayList<>(entries.size());

        // Dropping zero rows keeps them out of the map and out of the total used as the divisor.
        for (DynamicObject entry : entries) {
            if (entry.getBigDecimal(entryPriceTaxTotalKey).compareTo(BigDecimal.ZERO) != 0) {
                noZeroEntries.add(entry);
            }
        }

        Map<Long, BigDecimal> result = new HashMap<>(noZeroEntries.size());

        BigDecimal entryPriceTaxTotalAmt = sumEntryPriceTaxTotalAmt(noZeroEntries);
        // 回写金额等于价税合计总额，全额回写
        if (writeBackAmt.compareTo(entryPriceTaxTotalAmt) == 0) {
            for (DynamicObject noZeroEntry : noZeroEntries) {
                BigDecimal entryPriceTaxAmt = noZeroEntry.getBigDecimal(entryPriceTaxTotalKey);
                result.put(noZeroEntry.getLong("id"), entryPriceTaxAmt);
            }
        } else{
            int scale = this.getPrecision(finBill);
            //写到尾部前的剩余金额
            BigDecimal remainWriteBackAmt = writeBackAmt;
            int size = noZeroEntries.size();
            //最后一行单独处理，防止精度溢出
            for (int i = 0; i < size; i++) {
                DynamicObject writeBackEntry = noZeroEntries.get(i);
                // The last row gets no proportional share; it takes what the truncated earlier
                // shares left. Example: three rows of 1, amount 1, scale 2: the first two get 0.33
                // each and the last gets 0.34.
                if (i == size - 1) {
                    BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
                    BigDecimal endWriteBackedNoWriteBackAmt = BigDecimal.ZERO;
                    //符号相同
                    if (remainWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                        //超出本行价税合计，剩余金额从下往上回写
                        if (remainWriteBackAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                            result.put(writeBackEntry.getLong("id"), entryPriceTaxAmt);
                            endWriteBackedNoWriteBackAmt = remainWriteBackAmt.subtract(entryPriceTaxAmt);
                        } else {
                            result.put(writeBackEntry.getLong("id"), remainWriteBackAmt);
                        }
                    } else {
                        //不同符号，需要反写回去
                        endWriteBackedNoWriteBackAmt = remainWriteBackAmt;
                    }

                    // Reached with a nonzero amount either from the cap above, or when the
                    // remainder's sign differs from the last row's total; in that second case the
                    // last row gets no map entry at all.
                    if (endWriteBackedNoWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        writeBackBottomToTop(noZeroEntries, endWriteBackedNoWriteBackAmt, result);
                    }

                } else {
                    BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
                    // The ratio is cut to 10 decimals and the amount to the currency scale, both
                    // rounding toward zero, so no early share exceeds its exact value in absolute
                    // terms.
                    BigDecimal proportion = entryPriceTaxAmt.divide(entryPriceTaxTotalAmt, 10, RoundingMode.DOWN);
                    BigDecimal curWriteBackAmt = writeBackAmt.multiply(proportion).setScale(scale, RoundingMode.DOWN);
                    result.put(writeBackEntry.getLong("id"), curWriteBackAmt);
                    // Shares come from writeBackAmt, not from the shrinking remainder, so rounding
                    // loss collects in remainWriteBackAmt for the last row.
                    remainWriteBackAmt = remainWriteBackAmt.subtract(curWriteBackAmt);
                }

            }
        }

        return result;
    }

    /**
     * Walks the rows above the last from bottom to top, adding to rows whose total has the same
     * sign as the remainder and passing over the others; the loop ends when it runs out of rows.
     */
    private void writeBackBottomToTop(List<DynamicObject> writeBackEntries, BigDecimal remainNoWriteBackAmt, Map<Long, BigDecimal> result) {
        //从倒数第二行开始往上回写剩余金额
        for (int index = writeBackEntries.size() - 2; index >= 0; index--) {

            DynamicObject writeBackEntry = writeBackEntries.get(index);
            long entryId = writeBackEntry.getLong("id");
            BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);

            //符号相同
            if (remainNoWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                BigDecimal beforeWriteBackAmt = result.get(entryId);

                if (beforeWriteBackAmt == null) {
                    //如果未设置，则使用未回写的价税总额
                    if (remainNoWriteBackAmt.abs().compareTo(entryPriceTaxAmt.abs()) > 0) {
                        result.put(entryId, entryPriceTaxAmt);
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(entryPriceTaxAmt);
                    } else {
                        result.put(entryId, remainNoWriteBackAmt);
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                } else {
                    //计算可写回金额（价税合计额-已写回金额）
                    BigDecimal allowWriteBackAmt = entryPriceTaxAmt.subtract(beforeWriteBackAmt);
                    // allowWriteBackAmt is the room left below the row's total; a larger remainder
                    // sets the row to its full total and deducts only that room, otherwise the
                    // remainder is added to the row's current share.
                    if (remainNoWriteBackAmt.abs().compareTo(allowWriteBackAmt.abs()) > 0) {
                        result.put(entryId, entryPriceTaxAmt);
                        remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(allowWriteBackAmt);
                    } else {
                        result.put(entryId, beforeWriteBackAmt.add(remainNoWriteBackAmt));
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                    }
                }

                //回写完了，跳出循环
                if (remainNoWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }

        }
    }

    private BigDecimal sumEntryPriceTaxTotalAmt(List<DynamicObject> writeBackEntries) {

        BigDecimal entryPriceTaxTotalAmt = BigDecimal.ZERO;

        for (DynamicObject writeBackEntry : writeBackEntries) {
            BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
            entryPriceTaxTotalAmt = entryPriceTaxTotalAmt.add(entryPriceTaxAmt);
        }

        return entryPriceTaxTotalAmt;
    }

    /**
     * Same rule as AbstractEntryWriteBacker.getPrecision: 2 decimals when the bill has no
     * currency.
     */
    private int getPrecision(DynamicObject finBill) {
        DynamicObject currency = finBill.getDynamicObject(currencyKey);
        return (currency == null ) ? 2 : currency.getInt("amtprecision");
    }
}
