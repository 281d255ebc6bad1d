/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its id, its parent's id, its text, its children and whether it is opened. A plain bean,
 * so that it travels through JSON.
 */
public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The children, or null for a leaf that never had any. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** Removes the direct child of the id. */
    public void deleteChildNode(String childId) {
        if (children != null) {
            children.removeIf(c -> childId == null ? c.getId() == null : childId.equals(c.getId()));
        }
    }

    /** This node or the first node below it of the id (depth first), or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds to the list the nodes, this one and those below it down to maxLevel levels, whose text contains
     * the given text (depth first), and returns the list.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String searchText, int maxLevel) {
        collect(list, searchText, maxLevel, 0);
        return list;
    }

    private void collect(List<TreeNode> list, String searchText, int maxLevel, int level) {
        if (level > maxLevel) {
            return;
        }
        if (text != null && searchText != null && text.contains(searchText)) {
            list.add(this);
        }
        if (children != null) {
            for (TreeNode c : children) {
                c.collect(list, searchText, maxLevel, level + 1);
            }
        }
    }

    @Override
    public String toString() {
        return "TreeNode[" + id + ", " + text + "]";
    }
}
