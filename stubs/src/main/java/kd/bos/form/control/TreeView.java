/*
 * Stand-in for the host platform's tree control: its nodes, whether the root shows, the checked
 * nodes and the check listeners. Checking a node checks its shown descendants too.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
    private final List<TreeNodeCheckListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible;

    /** The checked nodes of a tree. */
    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.selectedNodeId.clear();
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A user checks nodes: they and their descendants become the checked nodes, then each check is heard. */
    public void check(String... ids) {
        treeState.selectedNodeId.clear();
        for (String id : ids) {
            nodes.forEach(node -> select(node, id, false));
        }
        for (String id : ids) {
            TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, id);
            new ArrayList<>(listeners).forEach(l -> l.treeNodeCheck(event));
        }
    }

    private void select(TreeNode node, String id, boolean under) {
        boolean hit = under || node.getId().equals(id);
        if (hit && !treeState.selectedNodeId.contains(node.getId())) {
            treeState.selectedNodeId.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> select(child, id, hit));
        }
    }

    @Override
    public String describe() {
        return nodes.isEmpty() ? null : nodes.toString();
    }
}
