/*
 * Backs the batch-confirm dialog for result notices. Before binding, it rewrites four labels with
 * text passed in by the opener and shows or hides tip panels based on the final count. On a
 * successful "donothing" confirmation it returns the chosen send option to the parent and closes.
 * Export clicks are blocked unless the current user holds a specific permission item on the
 * certification application bill.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.BatchConfirmPlugin;

public final class ResultNoticeBatchConfirmPlugin extends BatchConfirmPlugin {

    /**
     * Maps a form id to the label keys whose text is replaced at bind time; each key also names
     * the custom parameter that supplies that label's text.
     */
    private static final Map<String, String[]> PAGE_LBL_MAP;

    static {
        Map<String, String[]> temp = new HashMap<>();
        temp.put("caqm_cerresultnotice", new String[]{"lbl_allnum", "lbl_fitnum", "lbl_nofitnum", "lbl_final"});
        PAGE_LBL_MAP = Collections.unmodifiableMap(temp);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {

        // 页面标签更新
        this.updatePage();

        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        String finalNum = (String) formShowParameter.getCustomParam("lbl_final");
        // A missing lbl_final parameter yields null, which is not "0", so the tips for existing
        // data are shown; only an explicit "0" shows tip3 instead.
        boolean sentDataExists = !"0".equals(finalNum);
        getView().setVisible(sentDataExists, new String[]{"flexpanelap_tip1", "flexpanelap_tip2"});
        getView().setVisible(!sentDataExists, new String[]{"flexpanelap_tip3"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String opKey = afterDoOperationEventArgs.getOperateKey();

        if (HRStringUtils.equals(opKey, "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // 回传参数
            Map<String, Object> result = new HashMap<>(3);
            // The key is spelled iscofirm, and whatever reads the returned map must use that exact
            // spelling; radiosend carries the user's current choice from this dialog.
            result.put("iscofirm", Boolean.TRUE);
            result.put("radiosend", this.getModel().getValue("radiosend"));

            // 关闭页面
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    private void updatePage() {

        String formId = this.getView().getFormShowParameter().getFormId();
        String[] lblList = PAGE_LBL_MAP.get(formId);

        // For caqm_cerresultnotice four controls are replaced, and each caption is the custom
        // parameter of the same key, so lbl_allnum shows whatever the opener put under lbl_allnum.
        for (String lbl : lblList) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = this.createLabel(lbl, param);
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }
    }

    private LabelAp createLabel(String key, String name) {

        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));

        return labelAp;
    }

    /**
     * 认证申请单【结果通知】无导出权限，不允许导出。
     *
     * @param evt the event object
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("exportexcel".equals(key)) {
            // Only the exportexcel button is checked, and the lookup runs on every click for the
            // current user against app caqm, entity caqm_cerapplybill and the permission item id
            // below.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "caqm", "caqm_cerapplybill", resNoticePermItemId);
            if (!hasPermission) {
                // Cancelling the click stops the export before it starts, and the error names the
                // permission the user lacks.
                evt.setCancel(true);
                final String errorMsg = ResManager.loadKDString("无“认证申请单”的“结果通知”权限，请联系管理员。", "ResultNoticeBatchConfirmPlugin_0", "tdc-caqm-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }

    private static final String resNoticePermItemId = "3A+X8N2+=LUQ";
}
