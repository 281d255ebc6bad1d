/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of a web API call: success, an error code, a message and the data returned.
 */
public class ApiResult {

    private boolean success;
    private String errorCode = "";
    private String message = "";
    private Object data;

    /** A successful result carrying data. */
    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setData(data);
        return r;
    }

    /** A failed result with a message and error code. */
    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        r.setErrorCode(errorCode);
        return r;
    }

    /** A failed result for an exception: its message, its class as error code, its stack as data. */
    public static ApiResult ex(Exception e) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode(e.getClass().getSimpleName());
        r.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        r.setData(sw.toString());
        return r;
    }

    /** The result as a map with the keys success, errorCode, message and data. */
    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", result.isSuccess());
        map.put("errorCode", result.getErrorCode());
        map.put("message", result.getMessage());
        map.put("data", result.getData());
        return map;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
