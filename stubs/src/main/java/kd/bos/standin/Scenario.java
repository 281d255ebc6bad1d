/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A scenario file of the runner: the data to put in the store, the user and org to work as, and the steps.
 * This class reads the file, stores the data and sets the request context; it also turns JSON values into
 * the values a field holds (numbers of decimal fields as BigDecimal, dates, references as ids or objects,
 * entries as rows), for the data and for the values a form step sets.
 */
public final class Scenario {

    private final JSONObject json;

    private Scenario(JSONObject json) {
        this.json = json;
    }

    /** Reads a scenario from JSON text (keys keep their order). */
    public static Scenario parse(String text) {
        return new Scenario(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Reads a scenario file (UTF-8). */
    public static Scenario read(Path file) throws IOException {
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    public JSONObject getJson() {
        return json;
    }

    /** The scenario's name, or "" when it has none. */
    public String getName() {
        String name = json.getString("name");
        return name == null ? "" : name;
    }

    /** The steps, in order (empty when there are none). */
    public List<JSONObject> getSteps() {
        List<JSONObject> steps = new ArrayList<>();
        JSONArray array = json.getJSONArray("steps");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                steps.add(array.getJSONObject(i));
            }
        }
        return steps;
    }

    /**
     * Makes the scenario's user and org the default request context: {@code "user": id} or
     * {@code {"id": .., "name": ..}}, {@code "org": id}. The user's name defaults to the stored bos_user's name.
     */
    public void applyContext() {
        RequestContext ctx = new RequestContext();
        Object user = json.get("user");
        long userId = 0L;
        String userName = null;
        if (user instanceof Map) {
            JSONObject u = json.getJSONObject("user");
            userId = u.getLongValue("id");
            userName = u.getString("name");
        } else if (user != null) {
            userId = Long.parseLong(user.toString());
        }
        if (userName == null && userId != 0L) {
            DynamicObject stored = Store.load("bos_user", userId);
            userName = stored == null ? null : stored.getString("name");
        }
        ctx.setCurrUserId(userId);
        ctx.setUserName(userName == null ? "" : userName);
        Object org = json.get("org");
        ctx.setOrgId(org == null ? 0L : Long.parseLong(org instanceof Map ? json.getJSONObject("org").getString("id")
                : org.toString()));
        RequestContext.setDefault(ctx);
    }

    /**
     * Puts the scenario's {@code "data"} into the store: {@code {entity: [object, ...]}}, each object with its
     * fields by name, ids as given, entries as arrays of rows.
     *
     * @return the number of objects stored
     */
    /**
     * Stores the base data that the host ships in every environment (class path resource
     * {@code standin-basedata.json}, shaped as a scenario's "data"), before the scenario's own data.
     */
    public static void storeShipped() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (java.io.InputStream in = (cl != null ? cl : Scenario.class.getClassLoader())
                .getResourceAsStream("standin-basedata.json")) {
            if (in != null) {
                parse("{\"data\": " + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "}").storeData();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read standin-basedata.json: " + e.getMessage(), e);
        }
    }

    public int storeData() {
        JSONObject data = json.getJSONObject("data");
        if (data == null) {
            return 0;
        }
        int count = 0;
        for (String entity : data.keySet()) {
            JSONArray objects = data.getJSONArray(entity);
            List<DynamicObject> built = new ArrayList<>();
            for (int i = 0; i < objects.size(); i++) {
                built.add(build(entity, objects.getJSONObject(i)));
            }
            Store.save(built.toArray(new DynamicObject[0]));
            if (built.stream().anyMatch(o -> o.getPkValue() instanceof Long && !BotpLinks.linksIn(entity, o).isEmpty())) {
                BotpLinks.noteTarget(entity);
            }
            count += built.size();
        }
        return count;
    }

    // ----------------------------------------------------------------------------------- values

    /** A new object of the entity (typed by its metadata where there is some) with the given fields. */
    public static DynamicObject build(String entity, JSONObject fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, fields);
        return obj;
    }

    /** Sets the JSON fields on the object, each converted to the value its property holds. */
    public static void fill(DynamicObject obj, JSONObject fields) {
        // an entity without a metadata file takes its fields as given: a field grown from one object types no other
        boolean schemaless = obj.getDataEntityType() instanceof MainEntityType
                && !MetadataFiles.exists(obj.getDataEntityType().getName());
        for (String name : fields.keySet()) {
            if (name.startsWith("$")) {
                continue;
            }
            Object raw = fields.get(name);
            IDataEntityProperty p = schemaless ? null : obj.getDataEntityType().getProperty(name);
            if (p instanceof DynamicCollectionProperty || p == null && raw instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.clear();
                addRows(rows, p, raw);
            } else if (name.endsWith("_stableid") && raw instanceof String && !((String) raw).matches("\\d*")) {
                // a link row's source table named as "entity" or "entity.entry"
                String[] named = ((String) raw).split("\\.");
                obj.set(name, BotpMeta.tableId(named[0], named.length > 1 ? named[1] : null));
            } else {
                obj.set(name, value(p, raw));
            }
        }
    }

    private static void addRows(DynamicObjectCollection rows, IDataEntityProperty p, Object raw) {
        if (!(raw instanceof Collection)) {
            throw new IllegalArgumentException("The entry " + p.getName() + " takes an array of rows, not " + raw);
        }
        for (Object item : (Collection<?>) raw) {
            DynamicObject row = rows.addNew();
            if (p instanceof MulBasedataProp) {
                row.set("fbasedataid", reference(((MulBasedataProp) p).getBaseEntityId(), item));
            } else if (item instanceof JSONObject) {
                fill(row, (JSONObject) item);
            } else {
                throw new IllegalArgumentException("A row of " + p.getName() + " must be an object: " + item);
            }
        }
    }

    /**
     * The value a property holds for a JSON value: by the property's type (BigDecimal, Long, Integer, Boolean,
     * Date, String, multi-language text); a reference holds the id, or an object built from a JSON object with
     * more than an id; a field the type lacks keeps the JSON value (whole numbers as Long).
     */
    public static Object value(IDataEntityProperty p, Object raw) {
        if (raw == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            String entity = p instanceof ItemClassProp ? null : ((BasedataProp) p).getBaseEntityId();
            return reference(entity, raw);
        }
        Class<?> type = p == null ? Object.class : p.getPropertyType();
        if (type == null || type == Object.class) {
            if (raw instanceof Integer || raw instanceof Short || raw instanceof Byte) {
                return ((Number) raw).longValue();
            }
            if (raw instanceof JSONObject) {
                JSONObject o = (JSONObject) raw;
                return o.containsKey("$entity") ? reference(o.getString("$entity"), o) : o.get("id");
            }
            return raw;
        }
        if (type == BigDecimal.class) {
            return raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString().trim());
        }
        if (type == Long.class) {
            if ("id".equals(p.getName()) && !(raw instanceof Number) && !(id(raw) instanceof Long)) {
                return raw.toString(); // a text primary key, such as an entity object's number
            }
            return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString().trim());
        }
        if (type == Integer.class) {
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString().trim());
        }
        if (type == Boolean.class) {
            return raw instanceof Boolean ? raw
                    : "1".equals(raw.toString().trim()) || "true".equalsIgnoreCase(raw.toString().trim());
        }
        if (Date.class.isAssignableFrom(type)) {
            return date(raw);
        }
        if (ILocaleString.class.isAssignableFrom(type) || LocaleString.class.isAssignableFrom(type)) {
            return raw instanceof ILocaleString ? raw : new LocaleString(raw.toString());
        }
        if (type == String.class) {
            return raw.toString();
        }
        return raw;
    }

    /**
     * A reference value: a number or text is the referenced id; an object with only an id is that id; an
     * object with more fields becomes an object of the entity (its {@code "$entity"}, else the field's).
     */
    static Object reference(String entity, Object raw) {
        if (raw instanceof JSONObject) {
            JSONObject o = (JSONObject) raw;
            String target = o.containsKey("$entity") ? o.getString("$entity") : entity;
            long named = o.keySet().stream().filter(k -> !k.startsWith("$")).count();
            if (target == null || named <= 1 && o.containsKey("id")) {
                return id(o.get("id"));
            }
            return build(target, o);
        }
        return id(raw);
    }

    private static Object id(Object raw) {
        if (raw instanceof Number) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof String && ((String) raw).trim().matches("-?\\d{1,18}")) {
            return Long.valueOf(((String) raw).trim());
        }
        return raw;
    }

    /** A date from a number (milliseconds) or a text {@code yyyy-MM-dd[ HH:mm[:ss]]}. */
    public static Date date(Object raw) {
        if (raw instanceof Date) {
            return (Date) raw;
        }
        if (raw instanceof Number) {
            return new Date(((Number) raw).longValue());
        }
        String text = raw.toString().trim().replace('T', ' ');
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("Not a date (yyyy-MM-dd[ HH:mm:ss]): " + raw);
    }
}
