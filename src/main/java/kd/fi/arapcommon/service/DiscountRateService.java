/*
 * Spreads a whole-bill discount over entry rows in proportion to each row's amount and returns
 * each share keyed by the entry's seq. Shares are truncated to the amount scale. The truncation
 * remainder is then pushed onto rows from the last allocated row upwards, capping a row at its own
 * amount and carrying any excess to the row above.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.vo.ProRateDisPram;

/**
 * @description： 折扣服务
 */
public class DiscountRateService {


    /**
     *
     * @param proRateDisPram 参数对象
     * @return 按分录行号分摊的折扣金额
     */
    public Map<Integer,BigDecimal> apportAmtByRatio(ProRateDisPram proRateDisPram) {
        BigDecimal discountAmt = proRateDisPram.getDiscountTotalAmt();
        BigDecimal totalAmt = proRateDisPram.getBillTotalAmt();
        String moleAmtFiled = proRateDisPram.getEntryTotalAmtFiled();
        DynamicObjectCollection entrys = proRateDisPram.getEntrys();
        int scale = proRateDisPram.getAmtScale();
        //实际折扣分摊到各行的折扣合计
        BigDecimal discountTotalAmt = BigDecimal.ZERO;
        // 折扣分摊map
        Map<Integer,BigDecimal> discountMapBySeq = new HashMap<>(16);
        // 最后一个按比例分摊金额的行
        int presentLastRow = 0;
        //1、按照比例分摊整单折扣
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // A row with a zero amount gets no share and no map entry; with a zero bill total no
            // row gets one, and the map comes back empty.
            BigDecimal e_pricetaxtotal = entry.getBigDecimal(moleAmtFiled);
            if (e_pricetaxtotal.compareTo(BigDecimal.ZERO) == 0 || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            presentLastRow = i;
            // Both the ratio, at 10 places, and the share, at the amount scale, are truncated
            // toward zero, so shares fall short in magnitude; e.g. a discount of 100 over three
            // rows of 100 at scale 2 gives 33.33 each and a remainder of 0.01.
            BigDecimal proportion = e_pricetaxtotal.divide(totalAmt, 10, RoundingMode.DOWN);
            //分摊后按精度截位
            BigDecimal entryDiscountAmt = discountAmt.multiply(proportion).setScale(scale, RoundingMode.DOWN);
            discountMapBySeq.put(entry.getInt("seq"), entryDiscountAmt);
            discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
        }
        // 计算分摊后的尾差
        BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
        // 从最后一行开始算起，如果折扣大于价税合计金额，则余额累加至上一行
        for (int i = presentLastRow; i >=0 ; i--) {
            DynamicObject entry = entrys.get(i);
            BigDecimal entryPricetaxTotal = entry.getBigDecimal(moleAmtFiled);
            BigDecimal entryDisAmt = discountMapBySeq.get(entry.getInt("seq"));
            if(entryDisAmt==null) {
                continue;
            }
            BigDecimal balaceRowAmt = entryDisAmt.add(balanceAmt);
            if (entryPricetaxTotal.compareTo(BigDecimal.ZERO) == 0 || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            //尾差为0，直接返回之前的计算结果
            if (balanceAmt.compareTo(BigDecimal.ZERO) == 0) {
                return discountMapBySeq;
            }
            // 当前行加上余额后的值小于价税合计,将余额加到当前行，跳过后续流程
            if (balaceRowAmt.abs().compareTo(entryPricetaxTotal.abs()) < 0) {
                BigDecimal lastRowCountAmt = entryDisAmt.add(balanceAmt);
                discountMapBySeq.put(entry.getInt("seq"), lastRowCountAmt);
                return discountMapBySeq;
            }
            // The row is raised to its full amount and only the room it had left is taken from the
            // remainder; e.g. amount 50, share 45 and remainder 8 set the row to 50 and carry 3 to
            // the row above.
            balanceAmt = balanceAmt.subtract(entryPricetaxTotal.subtract(entryDisAmt));
            discountMapBySeq.put(entry.getInt("seq"), entryPricetaxTotal);
        }
        // Reached when every row above was capped or no row took a share; the map is returned as
        // it stands.
        return discountMapBySeq;
    }



}
