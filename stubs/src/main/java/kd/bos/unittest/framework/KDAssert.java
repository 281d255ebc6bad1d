/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.unittest.framework;

import org.junit.Assert;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The asserts of test plug-ins: JUnit's, plus one for operation results.
 */
public class KDAssert extends Assert {

    protected KDAssert() {
    }

    /** Fails, with the result's message and every error message, unless the operation succeeded. */
    public static void assertInvokeOperation(OperationResult result) {
        if (result == null) {
            fail("The operation returned no result");
        }
        if (!result.isSuccess()) {
            StringBuilder sb = new StringBuilder("Operation failed: ").append(result.getMessage());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                sb.append('\n').append(info.getMessage());
            }
            fail(sb.toString());
        }
    }
}
