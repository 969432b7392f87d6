/*
 * Stand-in for the host platform's tree node: an id, its parent's id, a text, the children (none
 * for a leaf) and whether it shows opened. Serialized as JSON by its fields.
 */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** Removes the first descendant with that id, with its subtree. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            if (child.id.equals(nodeId)) {
                children.remove(child);
                return;
            }
        }
        children.forEach(child -> child.deleteChildNode(nodeId));
    }

    @Override
    public String toString() {
        return text + (children == null ? "" : children.toString().replace('[', '{').replace(']', '}'));
    }
}
