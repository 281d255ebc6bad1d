/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.BotpMeta;
import kd.bos.standin.MetadataFiles;

/**
 * The entity types by key, built once from the entity's metadata file (see MetadataFiles and README.md):
 * "fields" and "entries" (with nested entries) give the properties, "kind" bill gives a BillEntityType. A key
 * without a file gives a schemaless bill type of that name that grows as its objects get values.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("An entity key is needed");
        }
        JSONObject meta = MetadataFiles.get(key);
        if (meta != null && meta.containsKey("objectsof")) {
            return getDataEntityType(meta.getString("objectsof"));
        }
        return TYPES.computeIfAbsent(key.toLowerCase(), k -> build(key));
    }

    /** Forgets the schemaless types (keys without a metadata file), so a new run types their fields anew. */
    public static void dropSchemaless() {
        TYPES.keySet().removeIf(k -> MetadataFiles.get(k) == null);
    }

    /** The link tables of the entity (its conversion tracker, write-back snapshot and entry link tables). */
    public static LinkSetElement getLinkSet(String key) {
        MainEntityType type = getDataEntityType(key);
        JSONObject meta = MetadataFiles.get(key);
        JSONObject linkSet = meta == null ? null : meta.getJSONObject("linkset");
        String table = type.getAlias();
        String tracker = linkSet != null && linkSet.containsKey("tracker") ? linkSet.getString("tracker") : table + "_tc";
        String wbSnap = linkSet != null && linkSet.containsKey("wbsnap") ? linkSet.getString("wbsnap") : table + "_wb";
        List<LinkSetItemElement> items = new ArrayList<>();
        if (linkSet != null && linkSet.containsKey("items")) {
            for (Object item : linkSet.getJSONArray("items")) {
                items.add(new LinkSetItemElement(item.toString()));
            }
        } else {
            for (EntityType level : type.getAllEntities().values()) {
                if (level != type) {
                    items.add(new LinkSetItemElement(level.getAlias() + "_lk"));
                }
            }
        }
        return new LinkSetElement(tracker, wbSnap, items);
    }

    /** The table of the entity's head (key = the entity) or of one of its entries. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return BotpMeta.tableDefine(entityNumber, entityKey);
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return BotpMeta.tableDefine(tableId);
    }

    private static MainEntityType build(String key) {
        JSONObject meta = MetadataFiles.get(key);
        if (meta == null) {
            return new BillEntityType(key);
        }
        String kind = meta.getString("kind");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(key) : new MainEntityType(key);
        if (meta.containsKey("name")) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        if (meta.containsKey("alias")) {
            type.setAlias(meta.getString("alias"));
        }
        if (meta.containsKey("app")) {
            type.setAppId(meta.getString("app"));
        }
        if (meta.containsKey("extends")) {
            type.setExtendName(meta.getString("extends"));
        }
        addLevel(type, meta);
        if (type instanceof BillEntityType) {
            BillEntityType bill = (BillEntityType) type;
            bill.setBillNo(meta.getString("billno") == null ? "billno" : meta.getString("billno"));
            bill.setBillStatus(meta.getString("billstatus") == null ? "billstatus" : meta.getString("billstatus"));
            bill.setBillType(meta.getString("billtype") == null ? "billtype" : meta.getString("billtype"));
            if (type.getProperty(bill.getBillNo()) == null) {
                type.addProperty(new TextProp(bill.getBillNo()));
            }
            if (type.getProperty(bill.getBillStatus()) == null) {
                type.addProperty(new BillStatusProp(bill.getBillStatus()));
            }
        }
        return type;
    }

    /** Adds the "fields" and "entries" of a level (the head or an entry) to its type. */
    private static void addLevel(EntityType type, JSONObject level) {
        JSONObject fields = level.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                JSONObject props = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String word = spec instanceof JSONObject ? props.getString("type") : String.valueOf(spec);
                type.addProperty(field(name, word == null ? "text" : word, props));
            }
        }
        JSONObject entries = level.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(name);
                EntryType entryType = new EntryType(name);
                if (entry != null) {
                    if (entry.containsKey("name")) {
                        entryType.setDisplayName(new LocaleString(entry.getString("name")));
                    }
                    entryType.setAlias(entry.containsKey("alias") ? entry.getString("alias") : type.getAlias() + "_" + name);
                    addLevel(entryType, entry);
                }
                EntryProp entryProp = new EntryProp(name, entryType);
                entryProp.setDisplayName(entryType.getDisplayName());
                type.addProperty(entryProp);
            }
        }
    }

    /** The property of a field type word (see README.md), with the spec's settings. */
    static DynamicProperty field(String name, String word, JSONObject spec) {
        String entity = spec.getString("entity");
        DynamicProperty p;
        switch (word.toLowerCase()) {
            case "text":
            case "largetext":
                p = new TextProp(name);
                break;
            case "mulilangtext":
                p = new MuliLangTextProp(name);
                break;
            case "integer":
                p = new FieldProp(name, Integer.class, 0);
                break;
            case "long":
                p = new FieldProp(name, Long.class, 0L);
                break;
            case "decimal":
            case "price":
            case "qty":
                p = new DecimalProp(name);
                break;
            case "amount":
                AmountProp amount = new AmountProp(name);
                if (spec.containsKey("currency")) {
                    amount.setControlPropName(spec.getString("currency"));
                }
                p = amount;
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "date":
                p = new DateProp(name);
                break;
            case "datetime":
                p = new DateTimeProp(name);
                break;
            case "createtime":
                // the host's create-time field: a new object holds the time it was made
                p = new DateTimeProp(name) {
                    @Override
                    public Object getDefaultValue() {
                        return new java.util.Date();
                    }
                };
                break;
            case "combo":
                p = new ComboProp(name);
                break;
            case "billstatus":
                p = new BillStatusProp(name);
                break;
            case "basedata":
                p = new BasedataProp(name, entity);
                break;
            case "mulbasedata":
                p = new MulBasedataProp(name, entity);
                break;
            case "org":
                OrgProp org = new OrgProp(name, entity == null ? "bos_org" : entity);
                org.setOrgFunc(spec.getString("orgfunc"));
                p = org;
                break;
            case "user":
                p = new BasedataProp(name, entity == null ? "bos_user" : entity);
                break;
            case "currency":
                p = new BasedataProp(name, entity == null ? "bd_currency" : entity);
                break;
            case "assistant":
                p = new BasedataProp(name, entity == null ? "bos_assistantdata_detail" : entity);
                break;
            case "itemclass":
                p = new ItemClassProp(name, spec.getString("typefield"));
                break;
            default:
                throw new IllegalArgumentException("Unknown field type '" + word + "' of field " + name);
        }
        if (p instanceof DecimalProp) {
            if (spec.containsKey("scale")) {
                ((DecimalProp) p).setScale(spec.getIntValue("scale"));
            }
            if (spec.containsKey("precision")) {
                ((DecimalProp) p).setPrecision(spec.getIntValue("precision"));
            }
        }
        if (p instanceof ComboProp && spec.get("items") instanceof JSONObject) {
            List<ValueMapItem> items = new ArrayList<>();
            JSONObject map = spec.getJSONObject("items");
            for (String value : map.keySet()) {
                items.add(new ValueMapItem(value, new LocaleString(map.getString(value))));
            }
            ((ComboProp) p).setComboItems(items);
        }
        if (p instanceof FieldProp && spec.containsKey("default")) {
            ((FieldProp) p).setDefaultValue(defaultOf(p, spec.get("default")));
        }
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(spec.getBooleanValue("mustinput"));
        }
        if (spec.containsKey("name")) {
            p.setDisplayName(new LocaleString(spec.getString("name")));
        }
        return p;
    }

    private static Object defaultOf(IDataEntityProperty p, Object value) {
        Class<?> t = p.getPropertyType();
        if (value == null) {
            return null;
        }
        if (t == java.math.BigDecimal.class) {
            return new java.math.BigDecimal(value.toString());
        }
        if (t == Long.class) {
            return Long.valueOf(value.toString());
        }
        if (t == Integer.class) {
            return Integer.valueOf(value.toString());
        }
        if (t == Boolean.class) {
            return Boolean.valueOf(value.toString());
        }
        if (t == LocaleString.class) {
            return new LocaleString(value.toString());
        }
        return p instanceof BasedataProp ? value : value.toString();
    }
}
