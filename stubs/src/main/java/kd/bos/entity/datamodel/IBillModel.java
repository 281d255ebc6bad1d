/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel;

/**
 * The model of a bill form.
 */
public interface IBillModel extends IDataModel {
}
