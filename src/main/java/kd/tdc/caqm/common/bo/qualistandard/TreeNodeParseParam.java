/*
 * Bundles what is needed to turn one job-structure data row into a tree node: the node kind, the
 * data row, an id prefix and the parent id. It also carries two maps shared with the caller, which
 * index nodes by id and child nodes by parent id. Fields are final and set only by the
 * constructor.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * 把一行职位体系数据转为树节点时的参数
 */
public class TreeNodeParseParam {

    /** 节点类别：jobseq、jobfamily、jobclass */
    private final String controlName;
    /** 节点 id 与节点 */
    private final Map<String, TreeNode> treeNodeMap;
    /** 父节点 id 与子节点 */
    private final Map<String, List<TreeNode>> relationNodeListMap;
    /** 数据行 */
    private final DynamicObject dynamicObject;
    /** 节点 id 前缀 */
    private final String prefixId;
    /** 父节点 id */
    private final String uniqueParentId;

    /**
     * Both maps are kept as the caller's references, so nodes added through the getters land in
     * the caller's maps, and params built over the same maps see each other's entries.
     */
    public TreeNodeParseParam(String controlName, Map<String, TreeNode> treeNodeMap,
        Map<String, List<TreeNode>> relationNodeListMap, DynamicObject dynamicObject, String prefixId, String uniqueParentId) {
        this.controlName = controlName;
        this.treeNodeMap = treeNodeMap;
        this.relationNodeListMap = relationNodeListMap;
        this.dynamicObject = dynamicObject;
        this.prefixId = prefixId;
        this.uniqueParentId = uniqueParentId;
    }

    public String getControlName() {
        return controlName;
    }

    public Map<String, TreeNode> getTreeNodeMap() {
        return treeNodeMap;
    }

    public Map<String, List<TreeNode>> getRelationNodeListMap() {
        return relationNodeListMap;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public String getPrefixId() {
        return prefixId;
    }

    public String getUniqueParentId() {
        return uniqueParentId;
    }

}
