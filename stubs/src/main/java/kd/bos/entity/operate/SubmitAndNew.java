/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/**
 * The submit operation that then starts a new bill on the form.
 */
public class SubmitAndNew extends DefaultEntityOperate {

    public SubmitAndNew(String operateKey, String type, String entityId, OperateOption option) {
        super(operateKey, type, entityId, option);
    }
}
