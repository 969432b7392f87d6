/*
 * Edit-page plugin for a certificate material record held as versioned data. On binding, it sets
 * the page status through CaqmFormService. It then decides which of the save, change and
 * confirm-change buttons show, and whether the attachment field is editable, from datastatus,
 * sourcevid and the form status. Changing the file type clears the submit type and rebuilds its
 * choices. After a successful save, close, change or confirm-change, the first attachment's file
 * mapping is copied to each of five business forms. A change also switches the page into edit
 * mode, and a confirm-change closes it.
 */
package kd.tdc.caqm.formplugin.web.database;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.enums.baseconfig.SubmitTypeEnum;

/**
 * 证书材料编辑插件.
 *
 */
public final class CertificateMaterialEditPlugin extends HRDataBaseEdit {

    /** Log. */
    private static final Log logger = LogFactory.getLog(CertificateMaterialEditPlugin.class);

    /** bizObjStrArr. */
    private static final String[] bizObjStrArr =
        new String[] {"caqm_cerapplybill", "caqm_empapplybill", "caqm_qualexamine", "caqm_cerexamine", "caqm_cerresolution"};

    @Override
    public void beforeBindData(final EventObject e) {
        // 初始化页面
        final CaqmFormService FORM_SERVICE = new CaqmFormService();
        String formId = this.getView().getFormShowParameter().getFormId();
        FORM_SERVICE.setPageStatus(formId, this.getModel());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 是否需要制单人保存按钮显示
        DynamicObject dataEntity = this.getModel().getDataEntity();
        final String status = dataEntity.getString("status");
        final String dataStatus = dataEntity.getString("datastatus");
        final Long sourcevid = dataEntity.getLong("sourcevid");
        // A nonzero sourcevid marks the record as having a history version; both null and 0 count
        // as none.
        final Boolean isExistsHisData = !(sourcevid == null || sourcevid.longValue() == 0L);
        // Empty datastatus with history: confirm-change is offered and attachments are editable,
        // while save and change are hidden.
        if (HRStringUtils.isEmpty(dataStatus) && isExistsHisData) {
            // 从未执行启用生效

            this.getView().setVisible(Boolean.TRUE, "btnconfirechange");
            this.getView().setEnable(Boolean.TRUE, "materialattach");
            this.getView().setVisible(Boolean.FALSE, "btnsave", "btnchange");
        } else if (HisModelDataStatusEnum.EFFECTING.getStatus().equals(dataStatus) && isExistsHisData) {
            // 数据已生效,并从未发起变更
            // 设置表单为查看状态
            formShowParameter.setStatus(OperationStatus.VIEW);
            // Only change is offered, and attachments stay locked until a change is started.
            this.getView().setVisible(Boolean.TRUE, "btnchange");
            this.getView().setEnable(Boolean.FALSE, "materialattach");
            this.getView().setVisible(Boolean.FALSE, "btnsave", "btnconfirechange");
        } else if (HisModelDataStatusEnum.TEMP.getStatus().equals(dataStatus)) {
            // 变更中
            boolean isShowSaveBtn = "A".equals(status);
            // Save and attachment editing follow status. Status "A" shows save and unlocks
            // attachments; any other status hides save and locks them.
            this.getView().setVisible(isShowSaveBtn, "btnsave");
            this.getView().setEnable(isShowSaveBtn, "materialattach");
            this.getView().setVisible(Boolean.FALSE, "btnchange", "btnconfirechange");
        } else if (!OperationStatus.ADDNEW.equals(formShowParameter.getStatus())
                && !OperationStatus.EDIT.equals(formShowParameter.getStatus())) {
            // The form status is neither add-new nor edit, and no version case matched: all three
            // buttons are hidden, and the attachment field keeps its current state.
            this.getView().setVisible(Boolean.FALSE, "btnsave", "btnchange", "btnconfirechange");
        } else {
            // Add-new or edit status with no version case: plain save is shown and attachments are
            // editable.
            this.getView().setVisible(Boolean.TRUE, "btnsave");
            this.getView().setEnable(Boolean.TRUE, "materialattach");
            this.getView().setVisible(Boolean.FALSE, "btnchange", "btnconfirechange");
        }

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("filetype".equals(name)) {
            // 提交方式置空
            this.getModel().setValue("submittype", null);
            // The choices are rebuilt only after the old submit type is cleared, so a value the
            // new list no longer offers cannot stay selected.
            String fileTypeValue = (String)this.getModel().getValue("filetype");
            setSubmitTypeByFileType(fileTypeValue);
        }
    }

    /**
     * 根据证书材料类型动态过滤证书提交方式.
     *
     * @param fileTypeValue
     */
    private void setSubmitTypeByFileType(final String fileTypeValue) {
        // Index 0 is online submission and index 1 is offline; the switch below removes items by
        // these positions.
        List<ComboItem> comboItems = new ArrayList<>();
        comboItems
            .add(new ComboItem(new LocaleString(ResManager.loadKDString("线上提交", "CertificateMaterialEditPlugin_5",
                "tdc-caqm-formplugin", new Object[0])), SubmitTypeEnum.ONLINE_SUBMISSION.getNumber()));
        comboItems
            .add(new ComboItem(new LocaleString(ResManager.loadKDString("线下提交", "CertificateMaterialEditPlugin_6",
                "tdc-caqm-formplugin", new Object[0])), SubmitTypeEnum.OFFLINE_SUBMISSION.getNumber()));
        // Types "2" and "3" leave only offline, "4" leaves only online, and "1" or any other value
        // keeps both. For example, "4" removes index 1, so the combo lists online only.
        switch (fileTypeValue == null ? "" : fileTypeValue) {
            case "2":
                comboItems.remove(0);
                break;
            case "3":
                comboItems.remove(0);
                break;
            case "4":
                comboItems.remove(1);
                break;
            case "1":
                break;
            default:
                break;
        }
        ComboEdit comboEdit = this.getControl("submittype");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // A missing operation result counts as failure, so no mapping is copied.
        boolean opResult = false;
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            opResult = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        boolean isThisKey = opKey.equals("save") || opKey.equals("close") || opKey.equals("confirmchange")
            || opKey.equals("confirmchangenoaudit") || opKey.equals("change");
        // 判断操作成功且需要传输附件的操作
        if (opResult && isThisKey) {
            // 为相关业务对象备份附件映射
            bakUploadMapingData(bizObjStrArr);
        }
        // After change, the page is put into edit status with the same buttons as the
        // unconfirmed-history case in beforeBindData.
        if (opResult && opKey.equals("change")) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, "btnconfirechange");
            this.getView().setEnable(Boolean.TRUE, "materialattach");
            this.getView().setVisible(Boolean.FALSE, "btnsave", "btnchange");
        }
        // Both confirm variants close the page; by then the mapping copy above has already run.
        if (opKey.equals("confirmchange") || opKey.equals("confirmchangenoaudit")) {
            this.getView().close();
        }
    }

    /**
     * 将第一个材料附件的文件映射复制到各业务对象.
     *
     * @param bizObjArr 业务对象编码
     */
    private void bakUploadMapingData(final String[] bizObjArr) {
        final DynamicObjectCollection materialattach =
            this.getModel().getDataEntity().getDynamicObjectCollection("materialattach");
        // With no attachments there is nothing to map.
        if (materialattach.size() == 0) {
            return;
        }
        // 取材料附件第一个
        final DynamicObject attachDy = materialattach.get(0).getDynamicObject("fbasedataid");
        // 附件已上传成功，查文件映射
        final HRBaseServiceHelper billFileMapHelper = new HRBaseServiceHelper("bos_bill_file_mapping");
        final HRBaseServiceHelper entityobjectHelper = new HRBaseServiceHelper("bos_entityobject");
        // Loads the single mapping row whose attpkid is the first attachment's primary key; this
        // row is the template for every copy.
        final DynamicObject dynamicObject = billFileMapHelper
            .loadDynamicObject(new QFilter[] {new QFilter("attpkid", "=", attachDy.getPkValue())});
        final DynamicObject[] entityObj = entityobjectHelper.query("id,number",
            new QFilter[] {new QFilter("number", "in", bizObjArr)});

        // If none of the forms is found, nothing is saved.
        if (ArrayUtils.isEmpty(entityObj)) {
            return;
        }
        final DynamicObject[] bakDyArr = new DynamicObject[entityObj.length];
        // One copy is made per found form: a new empty mapping is filled from the template, then
        // pointed at that form through bizobj.
        for (int index = 0; index < entityObj.length; index++) {
            DynamicObject newDy = billFileMapHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamicObject, newDy);
            // 复制过来的bizobj为失效对象的单据对象
            newDy.set("bizobj", entityObj[index]);
            bakDyArr[index] = newDy;
        }
        // All copies are saved in a single call.
        billFileMapHelper.save(bakDyArr);
    }
}
