/*
 * Serializable response envelope with a string code, error text and an optional payload; static
 * factories build a success, a failure with a caller's code, or a result from a Throwable.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public class Result implements Serializable {
    private static final String SUCCESS_CODE = "0";
    private static final String FAIL_CODE = "999";
    private String code;
    private String errorInfo;
    private Object data;

    /**
     * Code "0" with errorInfo and data left null.
     */
    public static Result success(){
        return new Result(SUCCESS_CODE);
    }

    public static Result success(Object data){
        Result result = new Result(SUCCESS_CODE);
        result.setData(data);
        return result;
    }

    /**
     * Stores the caller's code as given; nothing here stops it from being "0".
     */
    public static Result fail(String code, String errorInfo){
        return new Result(code,errorInfo);
    }

    /**
     * Example: an IllegalStateException with message x yields errorInfo "the system is error : x"
     * and code "999"; a KDBizException keeps its message without the prefix.
     */
    public static Result ex(Throwable ex){
        Result result = new Result();
        if(ex instanceof KDBizException){
            result.setErrorInfo(ex.getMessage());
        }else{
            result.setErrorInfo("the system is error : "+ex.getMessage());
        }
        // The code is taken from the exception only when its error code's getCode() is non-empty,
        // and then the error code's toString() is stored rather than getCode(); otherwise it is
        // "999".
        if(ex instanceof KDException && !StringUtils.isEmpty(((KDException)ex).getErrorCode().getCode())){
            result.setCode(((KDException)ex).getErrorCode().toString());
        }else{
            result.setCode(FAIL_CODE);
        }
        return result;
    }

    public Result() {
    }

    public Result(String code) {
        this.code = code;
    }

    public Result(String code,String errorInfo) {
        this.code = code;
        this.errorInfo = errorInfo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Result{" +
                "code='" + code + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", data=" + data +
                '}';
    }
}
