/*
 * Twelve opening-balance bases: payable or receivable, counting financial bills, business bills or
 * both, optionally less prepaid or received amounts. The four flags pick the entities and build a
 * plus/minus field expression for both the balance table and the journal, with "local" prefixed to
 * each field for local currency.
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 期初余额口径：应付/应收，含财务单据、业务单据，是否扣减预付（预收）。
 * 每种口径由余额表的期末字段或流水的金额字段加减得出。
 */
public enum BalanceType {

    /**
     * Arguments are ap, fin, bus and prepaid; e.g. AP_FIN_PREPAID gives the balance expression
     * finbalance-prepaidbalance.
     */
    AP_FIN(true, true, false, false),
    AP_BUS(true, false, true, false),
    AP_FIN_BUS(true, true, true, false),
    AP_FIN_PREPAID(true, true, false, true),
    AP_BUS_PREPAID(true, false, true, true),
    AP_FIN_BUS_PREPAID(true, true, true, true),
    AR_FIN(false, true, false, false),
    AR_BUS(false, false, true, false),
    AR_FIN_BUS(false, true, true, false),
    AR_FIN_RECEIVED(false, true, false, true),
    AR_BUS_RECEIVED(false, false, true, true),
    AR_FIN_BUS_RECEIVED(false, true, true, true);

    private final boolean ap;
    private final boolean fin;
    private final boolean bus;
    private final boolean prepaid;

    BalanceType(boolean ap, boolean fin, boolean bus, boolean prepaid) {
        this.ap = ap;
        this.fin = fin;
        this.bus = bus;
        this.prepaid = prepaid;
    }

    /**
     * 是否应付
     */
    public boolean isAp() {
        return ap;
    }

    /**
     * 余额表实体标识
     */
    public String getBalanceEntity() {
        return ap ? "ap_newbalance" : "ar_balance";
    }

    /**
     * 流水实体标识
     */
    public String getJournalEntity() {
        return ap ? "ap_journal" : "ar_journal";
    }

    /**
     * 原币期初余额的余额表表达式，如 finbalance-prepaidbalance
     */
    public String getBalanceExpr(boolean local) {
        // With the prepaid flag the payable side subtracts prepaidbalance and the receivable side
        // receivedbalance.
        List<String> minus = prepaid ? Collections.singletonList(ap ? "prepaidbalance" : "receivedbalance")
                : Collections.emptyList();
        // Example: AR_FIN_BUS_RECEIVED with local true gives
        // localfinbalance+localbusbalance-localreceivedbalance.
        return expr(local, fieldsOf("finbalance", "busbalance"), minus);
    }

    /**
     * 期初余额的流水表达式，如 payableamt-prepaidamt
     */
    public String getJournalExpr(boolean local) {
        String finField = ap ? "payableamt" : "receivableamt";
        List<String> minus = prepaid ? Collections.singletonList(ap ? "prepaidamt" : "receivedamt")
                : Collections.emptyList();
        // Business amounts come from estimatedamt on both sides; e.g. AP_BUS gives estimatedamt
        // and AR_FIN gives receivableamt.
        return expr(local, fieldsOf(finField, "estimatedamt"), minus);
    }

    /**
     * Financial field first, then business, as the flags allow.
     */
    private List<String> fieldsOf(String finField, String busField) {
        List<String> fields = new ArrayList<>(2);
        if (fin) {
            fields.add(finField);
        }
        if (bus) {
            fields.add(busField);
        }
        return fields;
    }

    private static String expr(boolean local, List<String> plus, List<String> minus) {
        StringBuilder expr = new StringBuilder();
        for (String field : plus) {
            // A '+' goes only between plus fields, never before the first.
            if (expr.length() > 0) {
                expr.append('+');
            }
            expr.append(local ? "local" + field : field);
        }
        for (String field : minus) {
            // Each minus field is preceded by '-', even when no plus field came before.
            expr.append('-').append(local ? "local" + field : field);
        }
        return expr.toString();
    }
}
