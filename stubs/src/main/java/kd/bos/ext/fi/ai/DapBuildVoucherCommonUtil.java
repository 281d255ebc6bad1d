/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.ai;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Voucher helpers of the accounting platform: the relations between bills and their vouchers.
 */
public class DapBuildVoucherCommonUtil {

    /** Bill entity to bill id to its voucher. */
    private static final Map<String, Map<Long, Voucher>> RELATIONS = new ConcurrentHashMap<>();

    /** What executeWriteBillDBOperation does. */
    public enum executeType {
        /** Removes the voucher relations of the bills. */
        DELETEWRITE
    }

    /** Records the vouchers of bills (or forgets them when they were deleted). */
    static void record(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        Map<Long, Voucher> relations = RELATIONS.computeIfAbsent(billEntityNumber, k -> new ConcurrentHashMap<>());
        if (operation == VoucherOperation.Delete) {
            relations.keySet().removeAll(billToVch.keySet());
        } else {
            for (Map.Entry<Long, Voucher> e : billToVch.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    relations.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** The voucher related to a bill, or null. */
    public static Voucher getVoucher(String billEntityNumber, Long billId) {
        return RELATIONS.getOrDefault(billEntityNumber, new ConcurrentHashMap<>()).get(billId);
    }

    /**
     * Works on the voucher relations of bills after an operation on them (opKey, e.g. "delete"):
     * DELETEWRITE removes them. True when the work was done.
     */
    public static Boolean executeWriteBillDBOperation(String billEntityNumber, String opKey, Collection<Long> billIds,
            executeType type) {
        if (type != executeType.DELETEWRITE || billEntityNumber == null || billIds == null) {
            return Boolean.FALSE;
        }
        Map<Long, Voucher> relations = RELATIONS.get(billEntityNumber);
        if (relations != null) {
            relations.keySet().removeAll(billIds);
        }
        return Boolean.TRUE;
    }
}
