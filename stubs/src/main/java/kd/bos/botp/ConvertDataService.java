/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.BotpMeta;

/**
 * Reads conversion data: the table definitions that link records refer to.
 */
public class ConvertDataService {

    /** The table of an id, or null when no known entity or entry has it. */
    public TableDefine loadTableDefine(Long tableId) {
        return BotpMeta.tableDefine(tableId);
    }

    /** The table of an entity's bill head (entityKey = the entity number) or of one of its entries. */
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return BotpMeta.tableDefine(entityNumber, entityKey);
    }
}
