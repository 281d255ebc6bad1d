/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

/**
 * The model of a bill or base data form.
 */
public class BillModel extends AbstractFormDataModel implements IBillModel {

    public BillModel(String entityId, MainEntityType entityType) {
        super(entityId, entityType);
    }
}
