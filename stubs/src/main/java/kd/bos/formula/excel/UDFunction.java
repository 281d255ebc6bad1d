/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.formula.excel;

/**
 * A function that formulas may call by name (case-insensitive).
 */
public interface UDFunction {

    String getName();

    Object call(Object... params);
}
