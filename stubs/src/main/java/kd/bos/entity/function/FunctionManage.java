/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.function;

import java.util.Map;

/**
 * The functions of a {@link FunctionTypes}, ready for a formula run.
 */
public final class FunctionManage {

    private final Map<String, BOSUDFunction> funcMap;

    private FunctionManage(Map<String, BOSUDFunction> funcMap) {
        this.funcMap = funcMap;
    }

    public static FunctionManage get(FunctionTypes types) {
        return new FunctionManage(types.getFunctions());
    }

    /** Name to function. */
    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
