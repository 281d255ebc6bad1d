/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * What an operation returns: whether it succeeded, the bills it went through for and its messages.
 */
public interface IOperationResult {

    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();

    List<IOperateInfo> getAllErrorOrValidateInfo();
}
