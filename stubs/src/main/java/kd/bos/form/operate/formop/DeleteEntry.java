/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/**
 * The form operation that deletes the selected rows of an entry.
 */
public class DeleteEntry extends FormOperate {
}
