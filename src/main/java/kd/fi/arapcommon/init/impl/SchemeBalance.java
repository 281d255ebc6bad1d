/*
 * Static helpers the opening-bill importers use to read a balance row: a signed amount, the
 * exchange rate derived from the two amounts, and the counterparty id taken from the dimension
 * column the scheme entry names.
 */
package kd.fi.arapcommon.init.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 总账余额行的取值：期初余额按单据方向取数（借方余额为正；应付、暂估应付、预收取贷方余额，取反），
 * 往来户取方案分录核算维度对应的余额维度值
 */
final class SchemeBalance {

    private SchemeBalance() {
    }

    /**
     * 单据金额
     *
     * @param balance 余额行
     * @param key beginfor（原币）或 beginlocal（本位币）
     * @param credit 贷方余额类单据（应付、预收）
     */
    static BigDecimal amount(Map<String, Object> balance, String key, boolean credit) {
        Object value = balance.get(key);
        // A missing value counts as zero. Anything else is parsed from its text, so a Number or a
        // numeric String works, and other text throws NumberFormatException.
        BigDecimal amount = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        return credit ? amount.negate() : amount;
    }

    /**
     * 汇率：本位币余额 / 原币余额
     */
    static BigDecimal exchangeRate(Map<String, Object> balance) {
        BigDecimal amount = amount(balance, "beginfor", false);
        // A zero original balance would divide by zero, so the rate falls back to 1.
        if (amount.signum() == 0) {
            return BigDecimal.ONE;
        }
        // Both sides are read unsigned, and the signs cancel: beginlocal 710 and beginfor 100 give
        // 7.1000000000, stripped to 7.1, and -710 over -100 gives the same.
        return amount(balance, "beginlocal", false).divide(amount, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * 余额行上方案分录核算维度（e_asstactitem）的取值
     */
    static long asstactitem(Map<String, Object> balance, DynamicObject entry) {
        Object value = balance.get(entry.getString("e_asstactitem.flexfield"));
        // An absent dimension value gives 0; a value that is not integer text throws
        // NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
