/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.aef;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * Gives the invoices (tickets) of business bills to the expense and invoice services.
 */
public interface GetBizBillInfo {

    /** Bill id to the invoices linked to it, for bills of a bill type. */
    Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds);
}
