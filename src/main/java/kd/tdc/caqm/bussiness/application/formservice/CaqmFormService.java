package kd.tdc.caqm.bussiness.application.formservice;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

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
}
