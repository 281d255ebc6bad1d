/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/**
 * The save operation.
 */
public class Save extends DefaultEntityOperate {

    public Save(String operateKey, String type, String entityId, OperateOption option) {
        super(operateKey, type, entityId, option);
    }
}
