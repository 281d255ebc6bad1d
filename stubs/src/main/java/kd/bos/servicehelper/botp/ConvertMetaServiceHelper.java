/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.BotpMeta;

/**
 * Conversion metadata: convert rules (from their metadata files) and the table definitions that
 * link records name.
 */
public class ConvertMetaServiceHelper {

    /** The table of an id, or null when no known entity or entry has it. */
    public static TableDefine loadTableDefine(Long tableId) {
        return BotpMeta.tableDefine(tableId);
    }

    /** The table of an entity's bill head (entityKey = the entity number) or of one of its entries. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return BotpMeta.tableDefine(entityNumber, entityKey);
    }

    /** The convert rules from the source to the target entity, enabled or not, in file order. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return new ArrayList<>(BotpMeta.convertRules(sourceEntityNumber, targetEntityNumber));
    }

    /** The link set of a target entity: its tracker table and link tables. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        return EntityMetadataCache.getLinkSet(entityNumber);
    }
}
