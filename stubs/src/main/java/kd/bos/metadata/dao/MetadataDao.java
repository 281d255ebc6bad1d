/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.standin.MetadataFiles;

/**
 * Reads metadata by id. In the stand-in a metadata file's id is its key.
 */
public class MetadataDao {

    /** The id of the metadata of the number (its key), or null when there is no such file. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataFiles.exists(number) ? number : null;
    }

    /**
     * The metadata of the id: for an entity, its root entity with the operations of the file's
     * "operations" ("type", "name", "permission", "log"); null when there is no such file.
     */
    public static Object readMeta(String id, MetaCategory category) {
        JSONObject meta = MetadataFiles.get(id);
        if (meta == null) {
            return null;
        }
        EntityMetadata entity = new EntityMetadata(id);
        JSONObject ops = meta.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                if (op == null) {
                    op = new JSONObject();
                }
                String type = op.getString("type") == null ? key : op.getString("type");
                String name = op.getString("name") == null ? key : op.getString("name");
                entity.getRootEntity().getOperations().add(new Operation(key, type, new LocaleString(name),
                        op.getString("permission"), op.getBooleanValue("log")));
            }
        }
        return entity;
    }
}
