/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

/**
 * A function of the platform that formulas may call; registered in {@link FunctionTypes}.
 */
public abstract class BOSUDFunction implements UDFunction {

    private final String name;

    protected BOSUDFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
