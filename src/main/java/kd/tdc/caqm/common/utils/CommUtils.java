/*
 * Static helpers for form plugins: matching and joining strings, setting field values silently,
 * extracting reference ids, collecting tree ids and counting calls per page in the page cache. The
 * tree helpers recurse through getChildren, and setTreeNodeListMap groups nodes into a map from
 * parent id to children.
 */
package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * 公共工具
 */
public final class CommUtils {

    private CommUtils() {
    }

    /**
     * 字符串是否等于其中之一
     */
    public static boolean anyMatchStr(String value, String... candidates) {
        // A null value never matches, even when a candidate is null; for example, anyMatchStr("2",
        // "1", "2") is true and anyMatchStr(null, (String) null) is false.
        return value != null && Arrays.asList(candidates).contains(value);
    }

    /**
     * 拼接字符串，空值按空串
     */
    public static String appendStr(String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // Null parts add nothing, so appendStr("a", null, "b") gives "ab".
            result.append(part == null ? "" : part);
        }
        return result.toString();
    }

    /**
     * 设置字段值，不触发值变化事件
     */
    public static void setValueNoChangedEvent(IFormView view, String key, Object value) {
        // beginInit and endInit bracket setValue so the change fires no value-changed event.
        // updateView afterwards refreshes the control so the client shows the new value.
        view.getModel().beginInit();
        view.getModel().setValue(key, value);
        view.getModel().endInit();
        view.updateView(key);
    }

    /**
     * 引用字段的 id 文本，未填时为 "0"
     */
    public static String parseId(DynamicObject dataEntity, String field) {
        Object value = dataEntity.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // A reference with key 1001 gives "1001", and a null or empty value gives "0".
        return value == null || "".equals(value.toString()) ? "0" : value.toString();
    }

    /**
     * 按父节点 id 归集子节点
     */
    public static void setTreeNodeListMap(TreeNode treeNode, Map<String, List<TreeNode>> relationNodeListMap) {
        // Nodes are appended in call order under their parent id, and each parent's list is
        // created on first use.
        relationNodeListMap.computeIfAbsent(treeNode.getParentid(), key -> new ArrayList<>()).add(treeNode);
    }

    /**
     * 节点所有下级节点的 id，先序
     */
    public static List<String> getChildIdFromTreeNode(TreeNode treeNode) {
        List<String> ids = new ArrayList<>();
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                ids.add(child.getId());
                // Each child id precedes its descendants' ids, giving pre-order: a node with
                // children A (holding A1) and B yields A, A1, B.
                ids.addAll(getChildIdFromTreeNode(child));
            }
        }
        return ids;
    }

    /**
     * 各节点及其所有下级节点的 id
     */
    public static List<String> getAllTreeIdFromTreeNode(List<TreeNode> treeNodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode treeNode : treeNodes) {
            // Each root's own id comes first, followed by all of its descendants.
            ids.add(treeNode.getId());
            ids.addAll(getChildIdFromTreeNode(treeNode));
        }
        return ids;
    }

    /**
     * 在页面缓存中记录方法的执行次数
     */
    public static void setMethodExecTimes(IFormView view, String methodName) {
        String times = view.getPageCache().get(methodName);
        // A missing entry counts as zero, so the first call stores "1" and the next stores "2".
        view.getPageCache().put(methodName, String.valueOf(times == null ? 1 : Integer.parseInt(times) + 1));
    }

    /**
     * 字符串是否不等于其中任何一个
     */
    public static boolean noneMatchStr(String value, String... candidates) {
        return !anyMatchStr(value, candidates);
    }

    /**
     * 显示或隐藏分录某行操作列中的操作项
     *
     * @param entryKey 分录标识
     * @param methodName showOperateItems 或 hideOperateItems
     * @param opColumnKey 操作列标识
     * @param itemKeys 操作项标识
     * @param row 行号
     * @param proxy 客户端代理
     */
    public static void setOperateControlVisible(String entryKey, String methodName, String opColumnKey,
        String[] itemKeys, Integer row, IClientViewProxy proxy) {
        // The client receives the operation column, the row and then the item keys as a list, in
        // that order.
        proxy.invokeControlMethod(entryKey, methodName, opColumnKey, row, Arrays.asList(itemKeys));
    }
}
