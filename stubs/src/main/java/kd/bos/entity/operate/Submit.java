/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/**
 * The submit operation.
 */
public class Submit extends DefaultEntityOperate {

    public Submit(String operateKey, String type, String entityId, OperateOption option) {
        super(operateKey, type, entityId, option);
    }
}
