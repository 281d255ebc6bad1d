/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data objects about to be printed; a print plug-in may change them in place.
 */
public class CustomPrintDataEntitiesArgs {

    private final List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities == null ? new ArrayList<>() : dataEntities;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
