/*
 * Adds a toolbar handler to the appeal bill forms that opens the linked certification application
 * in read-only view. registerListener subscribes to the advcontoolbarap1 toolbar. itemClick reacts
 * only to the viewapplybill item: it checks the cerapply field, picks the target form from the
 * current entity name, and opens the record named by cerapply.id in a new main tab.
 */
package kd.tdc.caqm.formplugin.web.appeal.common;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class AppealCommonPlugin extends HRDataBaseEdit {
    /**
     * Item key of the toolbar button that triggers the view; itemClick compares it with
     * ItemClickEvent.getItemKey.
     */
    private static final String VIEWAPPLY_BILL ="viewapplybill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (VIEWAPPLY_BILL.equals(evt.getItemKey())) {
            // 查看[认证申请单]
            if (StringUtils.isEmpty( getModel().getDataEntity().getString("cerapply") )){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证申请单。", "AppealCommonPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                // Returning here means no form is opened without a linked application.
                return;
            }
            // Stays empty when the entity name matches none of the cases below, and that empty id
            // is passed to setFormId unchanged.
            String formId = "";

            String key = this.getModel().getDataEntityType().getName();
            // caqm_cerappealbill links to caqm_empapplybill, while the five other appeal forms all
            // open caqm_cerapplybill.
            switch (key) {
                // 员工申诉单表单
                case ("caqm_cerappealbill"):
                    formId = "caqm_empapplybill";
                    break;
                // 其他申诉相关单据表单
                case ("caqm_appealdeal"):
                case ("caqm_appealreso"):
                case ("caqm_appealcommbill"):
                case ("caqm_appealarrange"):
                case ("caqm_appealexambill"):
                    formId = "caqm_cerapplybill";
                    break;
            }
            // The same cerapply.id goes into both pkId and the formPkId custom parameter;
            // EmpAppealResultPlugin.loadCustomControlMetas copies formPkId back into the pkId of
            // the opened bill.
            BillShowParameter showParameter = new BillShowParameter();
            //设置单据id
            showParameter.setPkId( this.getModel().getDataEntity().getString("cerapply.id") );
            //设置单据id
            showParameter.setCustomParam("formPkId", this.getModel().getDataEntity().getString("cerapply.id") );
            //单据类型
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 单据状态
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

}
