/*
 * Stand-in for the general ledger application (see README.md): its balance service (fi.gl.BalanceService), which
 * answers from the stored GL balances.
 */
package kd.fi.gl.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Account balances: {@code getBalance(param)} reads the rows of {@code gl_balance} (org, booktype, period,
 * account, currency, the assistant dimensions by their flex field, and the amounts beginfor, beginlocal, endfor,
 * ...) of the param's org, book type and period whose account the param names (with its dimension values, where
 * it gives any), groups them by the param's group-by fields and sums its selectors. Param and answer are JSON:
 * {"orgId", "bookTypeId", "periodId", "selectors": [..], "groupBys": [..], "accountAssgrp": {account: [{flex:
 * value}]}} and a list of rows.
 */
public class BalanceServiceImpl {

    public String getBalance(String param) {
        JSONObject p = JSON.parseObject(param);
        JSONObject assgrp = p.getJSONObject("accountAssgrp") == null ? new JSONObject() : p.getJSONObject("accountAssgrp");
        JSONArray selectors = p.getJSONArray("selectors") == null ? new JSONArray() : p.getJSONArray("selectors");
        JSONArray groupBys = p.getJSONArray("groupBys") == null ? new JSONArray() : p.getJSONArray("groupBys");
        QFilter[] filters = {new QFilter("org", "=", p.getLong("orgId")),
                new QFilter("booktype", "=", p.getLong("bookTypeId")), new QFilter("period", "=", p.getLong("periodId"))};
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : Store.load("gl_balance", filters, "id", -1)) {
            JSONArray dims = assgrp.getJSONArray(String.valueOf(row.getLong("account")));
            if (dims == null || !matches(row, dims)) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (Object g : groupBys) {
                key.add(value(row, String.valueOf(g)));
            }
            Map<String, Object> sum = groups.computeIfAbsent(key, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < groupBys.size(); i++) {
                    m.put(groupBys.getString(i), k.get(i));
                }
                return m;
            });
            for (Object s : selectors) {
                BigDecimal v = row.getBigDecimal(String.valueOf(s));
                sum.merge(String.valueOf(s), v == null ? BigDecimal.ZERO : v, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
            }
        }
        return JSON.toJSONString(new ArrayList<>(groups.values()));
    }

    /** Whether the row has one of the dimension value sets (a dimension without a value takes any). */
    private static boolean matches(DynamicObject row, JSONArray dims) {
        if (dims.isEmpty()) {
            return true;
        }
        for (int i = 0; i < dims.size(); i++) {
            boolean all = true;
            for (Map.Entry<String, Object> d : dims.getJSONObject(i).entrySet()) {
                all &= d.getValue() == null || String.valueOf(d.getValue()).equals(String.valueOf(value(row, d.getKey())));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
