/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * The model of a plain form (a dialog, a console, a report filter).
 */
public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityId, MainEntityType entityType) {
        super(entityId, entityType);
    }
}
