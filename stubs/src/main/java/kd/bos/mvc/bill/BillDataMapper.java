/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Makes a new bill of an entity from a map of values (a web API's or an import's data): fields by key,
 * base data as an id or a map with "id" or "number", entries as lists of such maps. Values are converted
 * as the form's model converts them; no plug-in hears it.
 */
public final class BillDataMapper {

    private BillDataMapper() {
    }

    public static DynamicObject build(String entity, Map<String, Object> data) {
        BillModel model = new BillModel(entity, EntityMetadataCache.getDataEntityType(entity));
        model.beginInit();
        fill(model, data, null, -1);
        model.endInit();
        return model.getDataEntity();
    }

    /** Fills a bill form's model (its new bill) from the map, as the host's import of a row does. */
    public static void fill(BillModel model, Map<String, Object> data) {
        model.beginInit();
        fill(model, data, null, -1);
        model.endInit();
    }

    @SuppressWarnings("unchecked")
    private static void fill(BillModel model, Map<String, Object> data, String entry, int row) {
        // an item-class reference after its type field, which names the referenced entity
        List<Map.Entry<String, Object>> fields = new ArrayList<>(data.entrySet());
        fields.sort(Comparator.comparing(e -> model.getProperty(e.getKey()) instanceof ItemClassProp));
        for (Map.Entry<String, Object> e : fields) {
            String key = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty p = model.getProperty(key);
            if (p instanceof EntryProp && value instanceof Collection) {
                if (entry != null) {
                    model.setEntryCurrentRowIndex(entry, row);
                }
                for (Object item : (Collection<Object>) value) {
                    int r = model.createNewEntryRow(key);
                    if (item instanceof Map) {
                        fill(model, (Map<String, Object>) item, key, r);
                    }
                }
            } else if (p instanceof BasedataProp && value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                if (ref.get("id") != null) {
                    set(model, key, ref.get("id"), row);
                } else if (ref.get("number") != null) {
                    if (row < 0) {
                        model.setItemValueByNumber(key, String.valueOf(ref.get("number")));
                    } else {
                        model.setItemValueByNumber(key, String.valueOf(ref.get("number")), row);
                    }
                } else if (ref.get("importprop") != null && ref.get(String.valueOf(ref.get("importprop"))) != null) {
                    // an import's base data named by another property ("importprop": "name")
                    String prop = String.valueOf(ref.get("importprop"));
                    DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(((BasedataProp) p).getBaseEntityId(),
                            "id", new QFilter[] {new QFilter(prop, "=", ref.get(prop))});
                    if (found != null) {
                        set(model, key, found.getPkValue(), row);
                    }
                }
            } else {
                set(model, key, value, row);
            }
        }
    }

    private static void set(BillModel model, String key, Object value, int row) {
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }
}
