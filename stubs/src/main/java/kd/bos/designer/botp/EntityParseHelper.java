/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Reads entity metadata for the conversion designer.
 */
public class EntityParseHelper {

    /**
     * The caption of a property path as a user reads it: the display names of its steps joined by
     * "." ("entry.e_amount" gives entry caption + "." + field caption); a step the entity does not
     * know keeps its name.
     */
    public static String buildPropFullCaption(MainEntityType mainType, String propPath) {
        List<String> captions = new ArrayList<>();
        DynamicObjectType level = mainType;
        String[] steps = propPath.split("\\.");
        for (int i = 0; i < steps.length; i++) {
            IDataEntityProperty p = level == null ? null
                    : i == 0 ? mainType.findProperty(steps[i]) : level.getProperty(steps[i]);
            if (p == null) {
                captions.add(steps[i]);
                level = null;
                continue;
            }
            captions.add(p.getDisplayName() == null ? steps[i] : p.getDisplayName().getLocaleValue());
            level = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        }
        return String.join(".", captions);
    }
}
