/*
 * Stand-in for the host platform's listener of node checks in a tree.
 */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
