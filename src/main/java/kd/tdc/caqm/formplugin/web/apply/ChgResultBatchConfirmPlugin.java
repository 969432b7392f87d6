/*
 * Backs the result adjustment confirm page. Before binding, it rewrites the count labels from
 * custom parameters passed by the opener. Exporting to Excel needs the result adjustment
 * permission on the application bill. A successful donothing operation returns the chosen result
 * and reason to the opener and closes the page.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.BatchConfirmPlugin;

/**
 * 结果调整-批量调整结果单界面插件
 * <pre>
 *     适用于 结果调整的相关操作
 * </pre>
 */
public final class ChgResultBatchConfirmPlugin extends BatchConfirmPlugin {

    /**
     * Maps a page form ID to the label keys whose text is replaced from custom parameters of the
     * same name. Only caqm_chgcerresult is listed, and the map cannot change after the static
     * block.
     */
    private static final Map<String, String[]> PAGE_LBL_MAP;

    static {
        Map<String, String[]> temp = new HashMap<>();
        // 结果调整单录入页面，标签列表
        temp.put("caqm_chgcerresult",
            new String[]{"lbl_allnum", "lbl_fitnum",
                "lbl_nofitnum"});
        PAGE_LBL_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * 认证申请单“结果调整”权限项ID
     */
    private static final String chgResultPermItemId = "4AM+JUSMH7CS";

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 更新页面信息
        updatePage();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 获取当前执行的Key
        String opKey = afterDoOperationEventArgs.getOperateKey();

        // Only a successful donothing operation returns data. The map carries iscofirm true plus
        // the model's result and reason values, which the opener's closed callback reads.
        if (HRStringUtils.equals(opKey, "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Map<String, Object> result = new HashMap<>(3);
            result.put("iscofirm", true);
            result.put("result", this.getModel().getValue("result"));
            result.put("reason", this.getModel().getValue("reason"));
            this.getView().returnDataToParent(result);
            getView().close();
        }
    }

    /**
     * 更新页面
     */
    private void updatePage() {
        // 获取当前页面表单ID
        String formId = getView().getFormShowParameter().getFormId();

        // 获取当前页面需要更新的标签列表
        String[] lblList = PAGE_LBL_MAP.get(formId);

        // 更新所有标签
        for (String lbl : lblList) {
            // 根据标签名称，分别从传入的参数中获取标签值
            String param = (String)getView().getFormShowParameter().getCustomParam(lbl);

            // 根据标签名称和标签值，创建新的标签，然后更新页面元数据
            LabelAp labelAp = createLabel(lbl, param);
            // Each label is rebuilt with the parameter text as its name and pushed to the client;
            // a lbl_allnum parameter of 12 makes that label read 12. The parameter must be a
            // String for the cast above to succeed.
            getView().updateControlMetadata(lbl, labelAp.createControl());
        }
    }

    /**
     * 创建标签
     *
     * @param key 标签key
     * @param name 标签名称
     * @return 标签
     */
    private LabelAp createLabel(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("exportexcel".equals(key)) {
            boolean hasPermission =
                PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    "caqm", "caqm_cerapplybill",
                    chgResultPermItemId);
            // Without the permission, the click is cancelled before the export starts and an error
            // names the missing right.
            if (!hasPermission) {
                evt.setCancel(true);
                String errorMsg =
                    ResManager.loadKDString("无“认证申请单”的“结果调整”权限，请联系管理员。", "ChgResultBatchConfirmPlugin_0",
                        "tdc-caqm-formplugin", new Object[]{});
                getView().showErrorNotification(errorMsg);
            }
        }
    }
}
