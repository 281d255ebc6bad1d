/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.operate;

/**
 * An operation of a form (bound or not to an operation of its entity).
 */
public class FormOperate extends AbstractOperate {
}
