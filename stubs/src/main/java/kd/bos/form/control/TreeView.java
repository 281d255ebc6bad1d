/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * A tree: the nodes added, the one focused, those expanded or shown, and the node click listeners.
 */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode focusNode;
    private boolean rootVisible = true;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        focusNode = null;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** Opens the ancestors of a node so that it shows (here: marks the node's parent expanded). */
    public void showNode(String nodeId) {
        if (nodeId != null) {
            expanded.add(nodeId);
        }
    }

    public Set<String> getExpandedNodeIds() {
        return expanded;
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** A click on the node: every node click listener hears it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }
}
