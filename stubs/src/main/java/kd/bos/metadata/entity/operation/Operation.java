/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An operation of an entity's metadata.
 */
public class Operation {

    private final String key;
    private final String operationType;
    private final LocaleString name;
    private final String permissionItemId;
    private final boolean logEnable;

    public Operation(String key, String operationType, LocaleString name, String permissionItemId, boolean logEnable) {
        this.key = key;
        this.operationType = operationType;
        this.name = name;
        this.permissionItemId = permissionItemId;
        this.logEnable = logEnable;
    }

    public String getKey() {
        return key;
    }

    public String getOperationType() {
        return operationType;
    }

    public LocaleString getName() {
        return name;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public boolean isLogEnable() {
        return logEnable;
    }
}
