/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds field trees and filter columns from an entity type.
 */
public class FormTreeBuilder {

    /**
     * A tree of the entity's fields: the fields of the option's current level (the head by default) are the
     * root's children; the other levels included (parents, children, as the option says) are child nodes
     * holding their fields. A node's id is the field key, its text the field's caption.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        PropTreeBuildOption opt = option == null ? new PropTreeBuildOption() : option;
        Map<String, EntityType> levels = type.getAllEntities();
        EntityType current = opt.getCurrentEntity() == null ? type : levels.get(opt.getCurrentEntity());
        if (current == null) {
            current = type;
        }
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue(), true);
        root.setChildren(new ArrayList<>());
        addFields(root, current, opt);
        for (EntityType level : levels.values()) {
            if (level == current || !allowed(level, opt)) {
                continue;
            }
            boolean above = isAncestor(level, current);
            boolean below = isAncestor(current, level);
            if (above && opt.isIncludeParentEntity() || below && opt.isIncludeChildEntity()) {
                TreeNode node = new TreeNode(root.getId(), level.getName(), level.getDisplayName().getLocaleValue());
                node.setChildren(new ArrayList<>());
                addFields(node, level, opt);
                root.addChild(node);
            }
        }
        return root;
    }

    private static boolean allowed(EntityType level, PropTreeBuildOption opt) {
        return opt.getSelectedEntities().isEmpty() || opt.getSelectedEntities().contains(level.getName());
    }

    /** Whether a is above b (b is an entry, at any depth, of a). */
    private static boolean isAncestor(EntityType a, EntityType b) {
        IDataEntityType p = b.getParent();
        while (p != null) {
            if (p == a) {
                return true;
            }
            p = p instanceof EntityType ? ((EntityType) p).getParent() : null;
        }
        return false;
    }

    private static void addFields(TreeNode node, EntityType level, PropTreeBuildOption opt) {
        for (IDataEntityProperty p : level.getFields().values()) {
            if ("id".equalsIgnoreCase(p.getName()) || "seq".equalsIgnoreCase(p.getName()) || !matches(p, opt)) {
                continue;
            }
            node.addChild(new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue()));
        }
    }

    private static boolean matches(IDataEntityProperty p, PropTreeBuildOption opt) {
        if (!opt.getMatchedClassTypes().isEmpty()) {
            boolean any = false;
            for (Class<?> c : opt.getMatchedClassTypes()) {
                any |= c.isInstance(p);
            }
            if (!any) {
                return false;
            }
        }
        IDataEntityProperty like = opt.getMatchedProperty();
        if (like != null) {
            if (like.getClass() != p.getClass()) {
                return false;
            }
            if (like instanceof BasedataProp) {
                String a = ((BasedataProp) like).getBaseEntityId();
                return a != null && a.equals(((BasedataProp) p).getBaseEntityId());
            }
        }
        return true;
    }

    /**
     * The filter columns of an entity: one per field of the head and its entries ("fieldName" a path from
     * the entity, entry fields as "entry.field", base data as "field.name"; "caption"; "type" the property's
     * class name; "entity" the referenced entity of base data).
     */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (EntityType level : type.getAllEntities().values()) {
            String prefix = level == type ? "" : level.getName() + ".";
            for (IDataEntityProperty p : level.getFields().values()) {
                if ("id".equalsIgnoreCase(p.getName()) || "seq".equalsIgnoreCase(p.getName())
                        || p instanceof EntryProp) {
                    continue;
                }
                Map<String, Object> col = new LinkedHashMap<>();
                boolean ref = p instanceof BasedataProp || p instanceof MulBasedataProp;
                col.put("fieldName", prefix + p.getName() + (ref ? ".name" : ""));
                col.put("caption", p.getDisplayName().getLocaleValue());
                col.put("type", p.getClass().getSimpleName());
                if (p instanceof BasedataProp) {
                    col.put("entity", ((BasedataProp) p).getBaseEntityId());
                } else if (p instanceof MulBasedataProp) {
                    col.put("entity", ((MulBasedataProp) p).getBaseEntityId());
                }
                cols.add(col);
            }
        }
        return cols;
    }
}
