/*
 * Carries one bill's index in an OpenApi request and its validation message. toMap turns it into
 * the same map shape the save interface uses for a bill result.
 */
package kd.fi.arapcommon.openapi.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenApi 单张单据的处理结果：单据在请求中的索引及校验信息（null 表示校验通过）
 */
public class SingleBillResult {

    /** 单据在请求中的索引 */
    private int dIndex;

    /** 校验信息，校验通过时为 null */
    private String message;

    public int getDIndex() {
        return dIndex;
    }

    public void setDIndex(int dIndex) {
        this.dIndex = dIndex;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 转换为与保存接口单据结果相同结构的 Map：dindex、billStatus、id、number、errors
     *
     * @param result 单据结果
     * @return 单据结果 Map
     */
    public static Map<String, Object> toMap(SingleBillResult result) {
        Map<String, Object> map = new HashMap<>(8);
        // The list holds at most the one message, so it stays empty when validation passed.
        List<String> errors = new ArrayList<>(1);
        if (result.getMessage() != null) {
            errors.add(result.getMessage());
        }
        map.put("dindex", result.getDIndex());
        // billStatus is true exactly when there is no message; id and number are always null in
        // this map.
        map.put("billStatus", errors.isEmpty());
        map.put("id", null);
        map.put("number", null);
        map.put("errors", errors);
        return map;
    }
}
