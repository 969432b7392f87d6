package kd.tdc.caqm.bussiness.application.formservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;

/**
 * 认证资质表单公共服务
 */
public class CaqmFormService {

    /**
     * 列表中指定的列固定显示
     *
     * @param args 列表创建列事件
     * @param fieldKeys 列字段标识
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, List<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            if (fieldKeys.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
        }
    }

    /**
     * 指定的字段不计入数据修改，关闭界面时不提示保存
     *
     * @param model 数据模型
     * @param propertyNames 字段或分录标识
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] propertyNames) {
        for (String propertyName : propertyNames) {
            model.getDataEntity().getDataEntityState().setBizChanged(propertyName, false);
        }
    }

    /**
     * 页面数据已与保存的一致：不再视为修改
     *
     * @param formId 表单标识
     * @param model 数据模型
     */
    public void setPageStatus(String formId, IDataModel model) {
        model.setDataChanged(false);
    }

    /**
     * 打开表单
     *
     * @param formId 表单标识
     * @param customMap 自定义参数，可为空
     * @param plugin 打开表单的插件
     * @param status 表单状态，为空时不设置
     * @param showType 打开方式
     * @param actionId 关闭回调标识，为空时不回调
     * @param targetKey 嵌入的容器标识，为空时不设置
     * @param parameter 表单参数
     */
    public void commShowForm(String formId, Map<String, Object> customMap, AbstractFormPlugin plugin,
        OperationStatus status, ShowType showType, String actionId, String targetKey, FormShowParameter parameter) {
        parameter.setFormId(formId);
        if (customMap != null) {
            parameter.getCustomParams().putAll(customMap);
        }
        if (status != null) {
            parameter.setStatus(status);
        }
        parameter.getOpenStyle().setShowType(showType);
        if (actionId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 弹出数据变更提示
     *
     * @param content 提示内容
     * @param plugin 打开提示的插件
     * @param actionId 关闭回调标识
     */
    public void showDataChangeForm(String content, AbstractFormPlugin plugin, String actionId) {
        Map<String, Object> customMap = new HashMap<>(1);
        customMap.put("textContent", content);
        commShowForm("caqm_datachange", customMap, plugin, null, ShowType.Modal, actionId, null, new FormShowParameter());
    }

    /**
     * 打开单据列表
     *
     * @param billFormId 单据标识
     * @param customMap 自定义参数
     * @param plugin 打开列表的插件
     * @param showType 打开方式
     */
    public void commShowList(String billFormId, Map<String, Object> customMap, AbstractFormPlugin plugin, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(customMap);
        parameter.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(parameter);
    }
}
