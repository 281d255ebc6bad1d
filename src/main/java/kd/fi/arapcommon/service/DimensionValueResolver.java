/*
 * Turns one dimension value into the array of strings used as that dimension's key parts. The
 * value is first rendered as text. It is then kept whole when the match relation equals the EQUAL
 * strategy's match mode, or split on the configured sign otherwise; Params carries the relation
 * and the sign.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;

public class DimensionValueResolver {

    private static final DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    public static String[] loadValues(Params params, Object dimensionValue) {
        // Null is rejected with a business exception rather than treated as empty.
        if (dimensionValue == null) {
            throw new KDBizException("dimensionValue can not null");
        }
        String valueString = "";
        if (dimensionValue instanceof BigDecimal) {
            // Trailing zeros are dropped and plain notation is kept, so 12.500 gives 12.5 and 100
            // stays 100 rather than 1E+2.
            valueString = ((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString();
        } else if (dimensionValue instanceof Date) {
            // Dates are rendered in the JVM's default time zone, so the same instant can give
            // different text on servers set to different zones.
            LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
            valueString = localDateTime.format(dateToStringFormatter);
        } else {
            valueString = dimensionValue.toString();
        }

        // Empty text yields an empty array of parts.
        String[] result = new String[0];

        if (!"".equals(valueString)) {
            if (MatchStrategyEnum.EQUAL.getMatchMode().equals(params.getMatchRelation())) {
                result = new String[]{valueString};
            } else {
                String splitSign = params.getSplitSign();
                // 正则特殊字符需转义后再用于分割
                if (".$|()[{^?*+\\".contains(splitSign)) {
                    // Leaves a single backslash before the sign so the regex treats it literally;
                    // e.g. a dot becomes \. and the text is split on literal dots.
                    splitSign = "\\\\".concat(splitSign).replaceAll("\\\\\\\\", "\\\\");
                }
                // String.split drops trailing empty parts, so a,b, gives two parts, while a
                // leading separator yields an empty first part.
                result = valueString.split(splitSign);
            }
        }
        return result;
    }


    public static class Params {
        private String matchRelation;

        private String splitSign;

        public Params(String matchRelation, String splitSign) {
            this.matchRelation = matchRelation;
            this.splitSign = splitSign;
        }

        public String getMatchRelation() {
            return matchRelation;
        }

        public String getSplitSign() {
            return splitSign;
        }

        public void setMatchRelation(String matchRelation) {
            this.matchRelation = matchRelation;
        }

        public void setSplitSign(String splitSign) {
            this.splitSign = splitSign;
        }
    }

}
