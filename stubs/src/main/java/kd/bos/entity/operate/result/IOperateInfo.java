/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * One message of an operation: its text, level and the bill it is about.
 */
public interface IOperateInfo {

    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();

    String getTitle();
}
