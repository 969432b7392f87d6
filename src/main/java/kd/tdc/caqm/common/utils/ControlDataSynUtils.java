/*
 * Keeps a multi-select base-data field and an entry of the same form in step. mulBaseEditToEntry
 * builds entry rows from the selected records, and entryToMulBaseEdit sets the field from the
 * references in the entry. getCallBackSelectIds pulls primary keys from the data a list picker
 * returns.
 */
package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

/**
 * 多选基础资料与分录的数据同步
 */
public class ControlDataSynUtils {

    /**
     * 按多选基础资料重建分录：每个选中的资料一行，分录字段取资料的对应属性
     *
     * @param plugin 插件
     * @param mulField 多选基础资料字段
     * @param baseFields 资料属性
     * @param entryKey 分录标识
     * @param entryFields 分录字段，与资料属性一一对应
     */
    public void mulBaseEditToEntry(AbstractFormPlugin plugin, String mulField, String[] baseFields, String entryKey,
        String[] entryFields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject selected : plugin.getView().getModel().getDataEntity().getDynamicObjectCollection(mulField)) {
            DynamicObject base = selected.getDynamicObject("fbasedataid");
            // baseFields and entryFields are paired by index, so baseFields must be at least as
            // long as entryFields. For example, {"name"} with {"entryname"} copies each record's
            // name into its row's entryname.
            Map<String, Object> row = new HashMap<>(entryFields.length);
            for (int i = 0; i < entryFields.length; i++) {
                row.put(entryFields[i], base.get(baseFields[i]));
            }
            rows.add(row);
        }
        // One row per selected record, in selection order, goes to CommonUtils.setDataForEntry
        // together with the entry field list.
        CommonUtils.setDataForEntry(plugin.getView(), entryKey, entryFields, rows);
    }

    /**
     * 按分录设置多选基础资料：分录字段有值的行
     *
     * @param plugin 插件
     * @param mulField 多选基础资料字段
     * @param entryKey 分录标识
     * @param entryField 分录中的基础资料字段
     */
    public void entryToMulBaseEdit(AbstractFormPlugin plugin, String mulField, String entryKey, String entryField) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : plugin.getView().getModel().getDataEntity().getDynamicObjectCollection(entryKey)) {
            DynamicObject base = row.getDynamicObject(entryField);
            // Rows with an empty reference are left out, so the field receives only filled values.
            if (base != null) {
                ids.add(base.getPkValue());
            }
        }
        // Unlike CommUtils.setValueNoChangedEvent, this calls setValue without beginInit.
        plugin.getView().getModel().setValue(mulField, ids.toArray());
    }

    /**
     * 列表选择界面关闭时选中数据的 id，没有时为空列表
     */
    public List<Object> getCallBackSelectIds(ClosedCallBackEvent event) {
        List<Object> ids = new ArrayList<>();
        // Return data of any other type, including null, leaves the list empty.
        if (event.getReturnData() instanceof ListSelectedRowCollection) {
            ((ListSelectedRowCollection) event.getReturnData()).forEach(row -> ids.add(row.getPrimaryKeyValue()));
        }
        return ids;
    }
}
