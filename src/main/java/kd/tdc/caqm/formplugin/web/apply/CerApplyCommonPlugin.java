/*
 * Drives a certification application form shared by several entry points: it sets which fields are
 * visible, editable and required as apply type, plan, standard and level are chosen, and it
 * narrows the F7 lookup lists for those fields. Field changes arrive in propertyChanged, which
 * either applies them at once or raises a confirm dialog, and confirmCallBack then commits or
 * rolls back the change. The page cache carries the pending and last-confirmed apply type and plan
 * id between those two calls. Choosing a different plan or apply type wipes uploaded attachments
 * and the material rows and reloads the materials defined by the chosen plan. Save and submit are
 * blocked while the selected standard is not its latest version.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.AdminOrgService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ApplyTypeEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 多入口共用业务类
 */
public final class CerApplyCommonPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Page-cache keys: CHANGE_PLAN holds the plan id seen so far, empty meaning no plan has been
     * accepted yet; CHANGE_PLAN_OLD holds the last confirmed plan id, restored when the user
     * cancels a plan change.
     */
    private static final String CHANGE_PLAN = "changePlan", CHANGE_PLAN_OLD = "changePlanOld";
    /**
     * Page-cache keys for the apply type: APPLY_TYPE_OLD keeps the value before a change so a
     * cancelled confirm can put it back, and APPLY_TYPE keeps the new value.
     */
    private static final String APPLY_TYPE = "applyType", APPLY_TYPE_OLD = "applyTypeOld";
    /**
     * Field keys, in order, that showMaterialPanel hands to setDataForEntry when filling the
     * material rows from the plan's material data.
     */
    private static final String[] CERSCHEME_FIELD = {"cermaterial", "materialid",
            "templatename", "templateurl", "ismustupload","materialdesc"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // When the form is opened from the workflow task app, the SOURCE=WF custom parameter and
        // the hasRight flag are set before the form loads, so the task view does not depend on the
        // user's own form rights.
        super.preOpenForm(args);
        // 页面打开前，如果是我的待办，同时传入WF参数
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        if ("wftask".equals(formShowParameter.getAppId())) {
            formShowParameter.setCustomParam("SOURCE", "WF");
            formShowParameter.setHasRight(Boolean.TRUE);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plan control is checked for absence before use, while the standard and level
        // controls are used directly and must exist on every form that uses this plugin.
        BasedataEdit plan = this.getView().getControl("cerplan");
        if (!HRObjectUtils.isEmpty(plan)) {
            plan.addBeforeF7SelectListener(this);
        }
        BasedataEdit cerMaterial = this.getView().getControl("cerlevel");
        cerMaterial.addBeforeF7SelectListener(this);
        BasedataEdit cerStand = this.getView().getControl("cerstand");
        cerStand.addBeforeF7SelectListener(this);
        BasedataEdit cerLevel = this.getView().getControl("cerlevel");
        cerLevel.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The standard-version check runs before any binding. In this method its result is
        // ignored; it can only raise the dialog whose callback clears standard and level.
        CaqmFormService formService = new CaqmFormService();
        // 校验任职资格标准版本是否发生变更
        validateStandChange();
        // Only new bills get the apply-info enablement and the entry-point-dependent visibility
        // set up here.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            setEnableApplyInfo();
            IFormView parentView = this.getView().getParentView();
            // Opened from the task app, the material table and the apply options are shown; from
            // any other entry the action bar, plan and limit fields are hidden as well.
            if (!Objects.isNull(parentView) && "wftask".equals(parentView.getFormShowParameter().getAppId())) {
                // 从待办打开的页面
                this.getView().setVisible(Boolean.TRUE, "entryentity", "directapply", "limitlowtenure");
            } else {
                this.getView().setVisible(Boolean.FALSE, "entryentity", "terminate", "baritemap",
                        "cerplan", "limitexdate", "directapply", "limitlowtenure");
            }
            // 默认隐藏申请资料附件,如果是员工自助申请的才显示
            String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
            // For isempcer values "2" and "3" the material panel replaces the material table.
            if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                this.getView().setVisible(Boolean.TRUE, "cermaterialpanel");
                this.getView().setVisible(Boolean.FALSE, "entryentity");
            }
        }
        // A non-empty cerstatus marks a saved bill, so its current state has to be restored.
        if (!HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus"))) {
            String cerplanId = this.getModel().getDataEntity().getString("cerplan.id");
            // Both plan keys get the saved plan id, so a later plan change is treated as a change
            // to confirm rather than a first selection.
            this.getView().getPageCache().put(CHANGE_PLAN, cerplanId);
            this.getView().getPageCache().put(CHANGE_PLAN_OLD, cerplanId);
            // Standard and level stay editable only while the bill's status is SUBMIT_NO.
            if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus"))) {
                this.getView().setEnable(Boolean.FALSE, "cerstand", "cerlevel");
            }
            // initControlEnable may re-enable cerstand, so it runs after the status rule above.
            // That means it can override the lock for a plan-apply bill that has a plan.
            initControlEnable();
            // Without both a standard and a level, the material table and the standard-info
            // options are hidden.
            if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstand")) ||
                    HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerlevel"))) {
                this.getView().setVisible(Boolean.FALSE, "entryentity", "limitexdate", "directapply", "limitlowtenure");
            }
            // 触发显示材料
            initMaterialPanel();
            // 初始化标准信息
            try {
                // A KDException from building standard info carries the standard name as its
                // message, and that name is shown in the error. The rest of the bind continues.
                formService.buildStandInfo(this.getModel());
            } catch (KDException exception) {
                String standName = exception.getMessage();
                this.getView().showErrorNotification(ResManager.loadKDString("任职资格标准“{0}”数据异常，请重新选择。",
                        "CerApplyPlugin_12",
                        "tdc-caqm-formplugin",
                        new Object[]{standName}));
            }
            // Reset last so that the values and cache entries written while restoring the form do
            // not mark the bill as modified.
            this.getModel().setDataChanged(false);
        }

        // Any status other than empty or SUBMIT_NO shows the action bar and locks attachments,
        // material rows and the field set. An empty status is treated like SUBMIT_NO.
        if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus")) &&
                !HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus"))) {
            this.getView().setVisible(Boolean.TRUE, "baritemap");
            this.getView().setEnable(Boolean.FALSE, "attachmentpanel", "entryentity");
            this.getView().setEnable(Boolean.FALSE, "fieldsetpanelap1");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baritemap");
        }

        //任职资格方案必录：默认方案申请时为必录，不在默认方案时为非必录
        String applyType = this.getModel().getDataEntity().getString("applytype");
        // The plan field is mandatory only for plan applications. propertyChanged keeps this in
        // sync when applytype changes.
        boolean isPlanApply = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
        basedataEdit.setMustInput(isPlanApply);
    }

    /**
     * Restores enablement for a saved bill from its stored values. Example: a plan application
     * with no plan keeps cerstand disabled. A standard that is still empty always disables
     * cerlevel.
     */
    private void initControlEnable() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //如果申报类型为空的话
        if (HRStringUtils.isEmpty(dataEntity.getString("applytype"))) {
            this.getView().setVisible(Boolean.FALSE, "cerplan");
            this.getView().setEnable(Boolean.FALSE, "cerstand", "cerplan");
            //申报类型是默认方案申请
        } else if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(dataEntity.getString("applytype"))) {
            this.getView().setVisible(Boolean.TRUE, "cerplan");
            // For plan applications the standard can be picked only after a plan is chosen,
            // because its F7 list is filtered by the plan.
            Boolean cerstandEnable = dataEntity.get("cerplan") == null ? Boolean.FALSE : Boolean.TRUE;
            this.getView().setEnable(cerstandEnable, "cerstand");
            //申报类型是非默认方案申请
        } else if (ApplyTypeEnum.NOT_PLAN_APPLY.getNumber().equals(dataEntity.getString("applytype"))) {
            this.getView().setEnable(Boolean.TRUE, "cerstand");
        }
        if (dataEntity.get("cerstand") == null) {
            this.getView().setEnable(Boolean.FALSE, "cerlevel");
        }
    }

    /**
     * @Description 设置申请信息区域控件的是否可录入
     */
    private void setEnableApplyInfo() {
        // Reads the apply type straight from the model, so it can run both during binding and
        // after any change to type or plan.
        String applyType = (String) this.getModel().getValue("applytype");
        //申报类型为空，标准 层级不可录入
        if (HRStringUtils.isEmpty(applyType)) {
            Map<String, Boolean> map = new HashMap<>(2);
            map.put("cerstand", Boolean.FALSE);
            map.put("cerlevel", Boolean.FALSE);
            setStandAndLevelEnableVisible(map, Boolean.FALSE);
        } else {
            this.getView().setEnable(Boolean.TRUE, "cerstand");
            if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType)) {
                //默认方案申请标准可录入，层级根据标准判断
                this.getView().setVisible(Boolean.TRUE, "cerplan");
                this.getView().setEnable(Boolean.TRUE, "cerplan");
                DynamicObject cerPlan = (DynamicObject) this.getModel().getValue("cerplan");
                // A plan object whose id is 0 counts the same as no plan.
                if (Objects.isNull(cerPlan) || cerPlan.getLong("id") == 0L) {
                    // 如果是空的就不能点到层级
                    Map<String, Boolean> map = new HashMap<>(2);
                    map.put("cerstand", Boolean.FALSE);
                    map.put("cerlevel", Boolean.FALSE);
                    setStandAndLevelEnableVisible(map, Boolean.FALSE);
                } else {
                    enableCerLevel();
                }
            } else {
                //非默认方案申请标准层级均可录入
                enableCerLevel();
            }
        }
    }

    /**
     * Shared by setEnableApplyInfo, propertyChanged and the standard-change callback to bring
     * level enablement and the option fields in line with the model.
     */
    private void enableCerLevel() {
        //标准和层级都选中后才显示标准信息字段
        boolean isShowStandInfo = false;
        DynamicObject cerStand = (DynamicObject) this.getModel().getValue("cerstand");
        // Example: standard set and level empty gives an enabled level field with limitexdate,
        // directapply and limitlowtenure hidden. Once a level is chosen, those three are shown.
        boolean cerStandIsNull = Objects.isNull(cerStand) || cerStand.getLong("id") == 0L;
        if (!cerStandIsNull) {
            DynamicObject cerLevel = (DynamicObject) this.getModel().getValue("cerlevel");
            isShowStandInfo = !Objects.isNull(cerLevel);
        }
        this.getView().setEnable(!cerStandIsNull, "cerlevel");
        this.getView().setVisible(isShowStandInfo, "limitexdate", "directapply", "limitlowtenure");
    }

    // 根据方案是否配置材料控制材料分录的显示
    private void initMaterialPanel() {
        // The material table is shown only when a plan is chosen and its entryentity has at least
        // one row. With no plan, the flag stays true and the table stays hidden.
        boolean existCerData = true;
        DynamicObject cerPlanDy = this.getModel().getDataEntity(true).getDynamicObject("cerplan");
        if (cerPlanDy != null) {
            DynamicObjectCollection cerstandardColl = cerPlanDy.getDynamicObjectCollection("entryentity");
            existCerData = CollectionUtils.isEmpty(cerstandardColl);
        }
        this.getView().setVisible(!existCerData, "entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CaqmFormService formService = new CaqmFormService();
        // The plan display is left to CaqmFormService after the data is bound, so it sees the
        // final model values.
        formService.showCerPlan(this.getModel(), this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        CaqmFormService formService = new CaqmFormService();
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IPageCache pageCache = this.getView().getPageCache();
        // Each branch reads changeSet[0] only, so one change of the field is expected per event.
        if (HRStringUtils.equals(propertyName, "applytype")) {
            Object value = getModel().getValue("applytype");
            boolean isPlanApply = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(value);
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
            // Mandatory flag follows the new value, for example it is cleared when the type is
            // emptied.
            basedataEdit.setMustInput(isPlanApply);
            // 申报类型变更,申请信息区域动态变更
            if (HRObjectUtils.isEmpty(changeSet[0].getOldValue())) {
                setEnableApplyInfo();
            } else if (HRObjectUtils.isEmpty(changeSet[0].getNewValue())) {
                // Clearing the type drops both cached types and wipes the materials without
                // asking. A first selection (empty old value) only refreshes enablement.
                pageCache.remove(APPLY_TYPE);
                pageCache.remove(APPLY_TYPE_OLD);
                showMaterialPanel();
                setEnableApplyInfo();
            } else {
                // Both types are kept until confirmCallBack so that a Cancel can restore the old
                // one.
                pageCache.put(APPLY_TYPE, changeSet[0].getNewValue().toString());
                pageCache.put(APPLY_TYPE_OLD, changeSet[0].getOldValue().toString());
                showConfirmDialog("applytype");
            }
        }
        // 当任职资格方案发生变更，清除已经录入的内容以及电子文档。
        if (HRStringUtils.equals(propertyName, "cerplan")) {
            // 是否为空
            boolean employeeIsNull = HRObjectUtils.isEmpty(getModel().getDataEntity().get("employee"));
            // Plan changes are handled only once both employee and apply type are filled.
            // Otherwise CHANGE_PLAN is cleared, so the next plan pick counts as a first selection.
            boolean applyTypeIsEmpty = HRObjectUtils.isEmpty(getModel().getDataEntity().get("applytype"));
            if (!employeeIsNull && !applyTypeIsEmpty) {
                // 当方案第一次出现时，不提示。
                if (HRStringUtils.isEmpty(pageCache.get(CHANGE_PLAN))) {
                    // First plan selection: the materials load and both plan keys record its id
                    // with no confirm dialog.
                    showMaterialPanel();
                    pageCache.put(CHANGE_PLAN, getModel().getDataEntity().getString("cerplan.id"));
                    pageCache.put(CHANGE_PLAN_OLD, getModel().getDataEntity().getString("cerplan.id"));
                    setEnableApplyInfo();
                } else {
                    showConfirmDialog("cerplan");
                }
            } else {
                // CHANGE_PLAN_OLD is kept, so a later cancelled change can still fall back to it.
                pageCache.remove(CHANGE_PLAN);
                setEnableApplyInfo();
            }
        }
        if (HRStringUtils.equals(propertyName, "cerstand")) {
            // The previous level belongs to the old standard, so it is always cleared when the
            // standard changes.
            getModel().setValue("cerlevel", null);
            // 未选择方案时刷新材料分录的显示
            boolean applyTypeIsEmpty = HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerplan"));
            // With no plan, material visibility is refreshed here, because no plan change will do
            // it.
            if (applyTypeIsEmpty) {
                this.initMaterialPanel();
            }
            enableCerLevel();
        }
        if (HRStringUtils.equals(propertyName, "cerlevel")) {
            // 层级变更后重新构建标准信息
            try {
                // Standard info depends on both standard and level, so it is rebuilt whenever the
                // level changes. A failure only shows a notification.
                formService.buildStandInfo(this.getModel());
            } catch (KDException exception) {
                String standName = exception.getMessage();
                this.getView().showErrorNotification(ResManager.loadKDString("任职资格标准“{0}”数据异常，请重新选择。",
                        "CerApplyPlugin_12",
                        "tdc-caqm-formplugin",
                        new Object[]{standName}));
            }
            enableCerLevel();
        }
    }

    /**
     * The callback id equals the changed field key, and confirmCallBack branches on that id.
     */
    private void showConfirmDialog(String field) {
        this.getView().showConfirm(
                ResManager.loadKDString("变更申请信息将清空已录入的认证材料等内容，确认继续？",
                        "CerApplyCommonPlugin_1",
                        "tdc-caqm-formplugin",
                        new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(field)
        );
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        CaqmFormService formService = new CaqmFormService();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("applytype".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                IPageCache pageCache = this.getView().getPageCache();
                // After Yes, both type keys hold the accepted type, so that value becomes the
                // baseline for the next change.
                pageCache.put(APPLY_TYPE, getModel().getDataEntity().getString("applytype"));
                pageCache.put(APPLY_TYPE_OLD, getModel().getDataEntity().getString("applytype"));
                // 重置方案变化
                pageCache.remove(CHANGE_PLAN);
                // CHANGE_PLAN is removed and CHANGE_PLAN_OLD takes the plan id read before the
                // plan is cleared on the next line.
                pageCache.put(CHANGE_PLAN_OLD, getModel().getDataEntity().getString("cerplan.id"));
                // Written without change events, so clearing these fields does not loop back
                // through propertyChanged.
                setControlValueNoChange(null, "cerplan", "cerstand", "cerlevel", "cerstdsorid");
                showMaterialPanel();
                Map<String, Boolean> map = new HashMap<>(2);
                String nowAppLyType = (String) this.getView().getPageCache().get(APPLY_TYPE);
                // Example: switching to a plan application shows an empty, editable plan field and
                // locks the standard until a plan is chosen. Any other type hides the plan and
                // unlocks the standard. In every case the level is locked and the option fields
                // are hidden.
                if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(nowAppLyType)) {
                    this.getView().setVisible(Boolean.TRUE, "cerplan");
                    this.getView().setEnable(Boolean.TRUE, "cerplan");
                    map.put("cerstand", Boolean.FALSE);
                    CommUtils.setValueNoChangedEvent(this.getView(), "cerplan", null);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "cerplan");
                    map.put("cerstand", Boolean.TRUE);
                }
                map.put("cerlevel", Boolean.FALSE);
                setStandAndLevelEnableVisible(map, Boolean.FALSE);
                // 员工自助申请时显示默认图片，隐藏自评面板
                String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
                if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                    this.getView().setVisible(Boolean.TRUE, "defaultpic");
                    this.getView().setVisible(Boolean.FALSE, "selfassesspanel", "limitexdate");
                }
            } else {
                // The restore also runs without events, so no second confirm appears. An empty old
                // value means the type had no earlier value to return to.
                setControlValueNoChange(this.getView().getPageCache().get(APPLY_TYPE_OLD), "applytype");
                if (HRObjectUtils.isEmpty(getModel().getDataEntity().get("applytype"))) {
                    // 用户取消交互，旧值也为空。
                    this.getView().getPageCache().remove(APPLY_TYPE);
                }
                // Plan visibility and the mandatory flag follow the restored type, not the
                // rejected one.
                boolean oldApplyTypeIsPlan = ApplyTypeEnum.PLAN_APPLY.getNumber().equals(this.getView().getPageCache().get(APPLY_TYPE_OLD));
                this.getView().setVisible(oldApplyTypeIsPlan, "cerplan");
                //任职资格方案必录：默认方案申请时为必录，不在默认方案时为非必录
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl("cerplan");
                basedataEdit.setMustInput(oldApplyTypeIsPlan);
                setEnableApplyInfo();
            }
        }
        if ("cerplan".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String cerplanId = this.getModel().getDataEntity().getString("cerplan.id");
                // Both keys now hold the accepted plan id, which becomes the fallback if a later
                // change is cancelled.
                this.getView().getPageCache().put(CHANGE_PLAN, cerplanId);
                this.getView().getPageCache().put(CHANGE_PLAN_OLD, cerplanId);
                setControlValueNoChange(null, "cerstand", "cerlevel", "cerstdsorid");
                showMaterialPanel();
                Map<String, Boolean> map = new HashMap<>(2);
                // The standard is unlocked only for a real plan. An id of null or "0" keeps it
                // locked.
                if (cerplanId != null && !"0".equals(cerplanId)) {
                    map.put("cerstand", Boolean.TRUE);
                } else {
                    map.put("cerstand", Boolean.FALSE);
                }
                map.put("cerlevel", Boolean.FALSE);
                setStandAndLevelEnableVisible(map, Boolean.FALSE);
                // 员工自助申请时显示默认图片，隐藏自评面板
                String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
                if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                    this.getView().setVisible(Boolean.TRUE, "defaultpic");
                    this.getView().setVisible(Boolean.FALSE, "selfassesspanel", "limitexdate");
                }
            } else {
                // Cancel puts back the last confirmed plan. If that is empty too, CHANGE_PLAN is
                // removed so the next pick is treated as a first selection.
                setControlValueNoChange(this.getView().getPageCache().get(CHANGE_PLAN_OLD), "cerplan");
                if (HRObjectUtils.isEmpty(getModel().getDataEntity().get("cerplan"))) {
                    //用户取消交互，旧值也为空。
                    this.getView().getPageCache().remove(CHANGE_PLAN);
                }
                setEnableApplyInfo();
            }
            // The plan field is always shown after a plan dialog, whether Yes or Cancel.
            this.getView().setVisible(Boolean.TRUE, "cerplan");
        }
        // Reached after validateStandChange finds that the chosen standard has a newer version.
        // The stale standard, level and standard id are cleared without events.
        if ("cerstdchangeback".equals(callBackId)) {
            setControlValueNoChange(null, "cerstand", "cerlevel", "cerstdsorid");
            enableCerLevel();
            // 员工自助申请时显示默认图片，隐藏自评面板
            String isEmpcer = this.getModel().getDataEntity().getString("isempcer");
            if ("2".equals(isEmpcer) || "3".equals(isEmpcer)) {
                this.getView().setVisible(Boolean.TRUE, "defaultpic");
                this.getView().setVisible(Boolean.FALSE, "selfassessflex", "selfassesspanel", "limitexdate");
            }
        }
        // 标准ID的变化不计入数据变更
        formService.setPropertyNotDataChanged(getModel(), "cerstdsorid");
        // Runs after any confirm callback: cerstdsorid is kept out of the changed-data state and
        // the material panel is shown.
        this.getView().setVisible(Boolean.TRUE, "cermaterialpanel");
    }

    /**
     * 给标准和层级需要加载的多个控件设置状态和可见性
     *
     * @param map     状态
     * @param visible 可见
     */
    private void setStandAndLevelEnableVisible(Map<String, Boolean> map, Boolean visible) {
        // Each map key is a control key and its value is that control's enabled state. The option
        // fields all get the same visibility.
        for (Map.Entry<String, Boolean> entry : map.entrySet()) {
            this.getView().setEnable(entry.getValue(), entry.getKey());
        }
        this.getView().setVisible(visible, "limitexdate", "directapply", "limitlowtenure");
    }

    /**
     * 以不触发值变更事件的方式给多个控件设置同一个值，并刷新视图与缓存
     *
     * @param value      数据
     * @param controlKey 控件key
     */
    private void setControlValueNoChange(Object value, String... controlKey) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Values set between beginInit and endInit raise no property-change events. updateView and
        // updateCache then push the new values to the page and its cache.
        model.beginInit();
        for (String key : controlKey) {
            getModel().setValue(key, value);
        }
        model.endInit();
        this.getView().updateView();
        this.getModel().updateCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        CaqmFormService formService = new CaqmFormService();
        Object source = args.getSource();
        // Only form operations are checked, and only save and submit.
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            if (HRStringUtils.equals(operateKey, "save")
                    || HRStringUtils.equals(operateKey, "submit")) {
                // When the standard is stale, the operation is cancelled and the clearing dialog
                // is already shown. The user has to pick a current standard and run the operation
                // again.
                if (validateStandChange()) {
                    // 已经弹出提示，选择回退。
                    args.setCancel(true);
                    return;
                }
                // 未选择标准时清空标准ID
                if (this.getModel().getDataEntity().getDynamicObject("cerstand") == null) {
                    // With no standard chosen, the standard id is reset to 0 and kept out of the
                    // changed-data state, so it does not count as a user edit.
                    this.getModel().getDataEntity().set("cerstdsorid", 0L);
                    formService.setPropertyNotDataChanged(this.getModel(), "cerstdsorid");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ScheduleApplicationService planService = new ScheduleApplicationService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The plan id is read with getLong, which yields 0 when no plan is set.
        Object cerPlanId = getModel().getDataEntity().getLong("cerplan.id");
        // The plan's apply count is updated only after a successful operation whose key is in
        // updateApplyNumOpKeySet. The amount comes from defaultApplyNum for that operation key.
        if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey)
                && afterDoOperationEventArgs.getOperationResult() != null
                && cerPlanId != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            planService.updatePlanApplyNum(Lists.newArrayList(cerPlanId), planService.defaultApplyNum(operateKey));
        }
    }


    /**
     * 在任职资格表单中，校验标准的版本，是否发生变更。如果发生的变更，那么将弹出提示框
     *
     * @return true：发现变更；false：无变更
     */
    private boolean validateStandChange() {
        // 该表单不校验标准版本
        String formId = this.getView().getFormShowParameter().getFormId();
        // Returning true means a stale standard was found and the dialog has been raised.
        // Returning false covers this form id, plan applications, statuses other than SUBMIT_NO,
        // an empty standard and a boid with no match.
        if ("caqm_cerapplybill_mat_ly".equals(formId)) {
            return false;
        }
        QualificationApplicationService qualService = new QualificationApplicationService();
        String applyType = this.getModel().getDataEntity().getString("applytype");
        if (ApplyTypeEnum.PLAN_APPLY.getNumber().equals(applyType)) {
            return false;
        }
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        // 只有当用户未申请任职资格时。需要校验
        if (CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            // Only SUBMIT_NO bills are checked, because other statuses lock standard and level
            // during binding.
            DynamicObject standObj = this.getModel().getDataEntity().getDynamicObject("cerstand");
            if (standObj == null) {
                return false;
            }
            Long standId = standObj.getLong("id");
            Long boid = standObj.getLong("boid");
            // The record found by boid holds in sourcevid the id of the version to use. Example:
            // the bill holds id 101 while sourcevid is 205, so the ids differ and the dialog is
            // raised.
            DynamicObject lastStandObj = qualService.queryById("sourcevid", boid);
            if (lastStandObj == null) {
                return false;
            }
            Long lastSourcevid = lastStandObj.getLong("sourcevid");
            if (!standId.equals(lastSourcevid)) {
                String content = ResManager.loadKDString("检测到“任职资格（认证）标准”版本发生变更，变更内容将被清除，请在内容清除后重新选择。",
                        "CerApplyCommonPlugin_2",
                        "tdc-caqm-formplugin",
                        new Object[0]);
                // OK-only dialog: whatever the user does, the "cerstdchangeback" callback clears
                // the standard.
                this.getView().showConfirm(content,MessageBoxOptions.OK,new ConfirmCallBackListener("cerstdchangeback"));
                return true;
            }
        }
        return false;
    }


    /**
     * 如果申请单是从待办或者有权限的入口跳转而来，则给附件面板加载文件
     */
    private void skipPermissionIfFromMessageOrTodo() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Attachments are bound here only for task-app entry or when hasRight is set, and only for
        // a bill that has a primary key and stored attachments.
        if ("wftask".equals(appId) || this.getView().getFormShowParameter().isHasRight()) {
            Object pkId = this.getModel().getDataEntity().getPkValue();

            if (pkId != null) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill", pkId, "attachmentpanel");

                if (!CollectionUtils.isEmpty(attachments)) {
                    AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanel");

                    if (attachmentPanel != null) {
                        attachmentPanel.bindData(attachments);
                    }
                }
            }
        }
    }

    /**
     * Wipes every attachment and material row for the bill, then reloads the material rows from
     * the current plan. It runs on every committed plan or apply-type change.
     */
    private void showMaterialPanel() {
        ApplyApplicationService applyService = new ApplyApplicationService();

        // 清空已上传的附件与材料分录
        this.getView().setVisible(Boolean.FALSE, "entryentity");
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanel");
        // The panel is emptied, the stored attachments for the bill's primary key are removed, and
        // any entries the panel still reports are removed one by one.
        attachmentPanel.bindData(new ArrayList());
        AttachmentServiceHelper.remove("caqm_cerapplybill", this.getModel().getDataEntity().getPkValue());
        List<Map<String, Object>> attachList = attachmentPanel.getAttachmentData();
        if (!CollectionUtils.isEmpty(attachList)) {
            attachList.forEach(em -> {
                attachmentPanel.remove(em);
            });
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // The material rows are deleted and the cache refreshed before reloading, so no rows from
        // the old plan remain.
        model.deleteEntryData("entryentity");
        this.getModel().updateCache();

        //设置显示【材料信息】的判断：如果默认方案不为空，且默认方案的材料存在，则显示，不存在不显示
        DynamicObject cerPlanDy = this.getModel().getDataEntity(true).getDynamicObject("cerplan");
        // The table is shown and refilled only when the plan has material rows. For example, a
        // plan with an empty entryentity leaves the table hidden and empty.
        if (cerPlanDy != null && HRCollUtil.isNotEmpty(cerPlanDy.getDynamicObjectCollection("entryentity"))) {
            // 标准方案不为空，则显示标准方案材料
            this.getView().setVisible(Boolean.TRUE, "entryentity");
            List<Map<String, Object>> mapList = applyService.selectMaterialsData(cerPlanDy);
            applyService.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, mapList);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds lookup filters per field: plans by status and admin-org scope, standards by the
        // plan's standard rows, and levels by rank range, allowed ranks and rank scheme.
        if (beforeF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            if (HRStringUtils.equals(source.getKey(), "cerplan")) {
                // Plans must have status HAS_START and match one of three scopes. The scope is the
                // record's affiliate admin org itself, an org from getOrgParentOrgNumbers whose
                // row includes sub-orgs, or a row with no org set.
                QFilter statusQFilter = new QFilter("scdustatus",
                        "=",
                        ScheduleStatusEnum.HAS_START.getCode());
                // The org id is read from the employee record on the bill. The ancestor list is
                // looked up from that same id.
                long affOrgId = getModel().getDataEntity().getLong("record.affiliateadminorg.id");
                QFilter rangeQFilter = new QFilter("adminorgentry.adminorgvid.id", "=", affOrgId);
                List<Long> orgParentIds = getOrgParentOrgNumbers(affOrgId);
                QFilter parentQFilter = new QFilter("adminorgentry.adminorgvid.id", "in", orgParentIds)
                        .and(new QFilter("adminorgentry.adminorgisincludesub", "=", "1"));
                QFilter oldQFilter = new QFilter("adminorgentry.adminorgvid.id", "is null", null);
                beforeF7SelectEvent.addCustomQFilter(
                        statusQFilter.and(
                                rangeQFilter.or(
                                        parentQFilter
                                ).or(
                                        oldQFilter
                                )
                        )
                );
            }
            if (HRStringUtils.equals(source.getKey(), "cerstand")) {
                // Company isolation is ignored and the hasRight flag is set on the standard list
                // for every lookup, with or without a plan.
                ListShowParameter f7ShowParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                f7ShowParam.setCustomParam("isIgnoreIsolate", "true");
                f7ShowParam.setHasRight(true);
                DynamicObject planObj = this.getModel().getDataEntity(true).getDynamicObject("cerplan");
                if (planObj != null) {
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.setCustomParam("source", "CerApplyCommonPlugin#beforeF7Select");
                    DynamicObjectCollection standCollObj = planObj.getDynamicObjectCollection("standentryentity");
                    // A plan with no standard rows leaves the standard list unfiltered.
                    if (HRCollUtil.isEmpty(standCollObj)) {
                        // 方案中没有标准时不加过滤
                        return;
                    }
                    // Maps each standard id to its level names, appending a comma after every name
                    // but the last. When a standard id is repeated, the first row wins. The map is
                    // serialized to Base64 and passed to the list as planRankRange.
                    Map<Long, String> planRankRangeMap = standCollObj.stream().collect(Collectors.toMap(k -> k.getLong("stand.id"),
                            v -> {
                                DynamicObjectCollection rankBaseDataCollection = v.getDynamicObjectCollection("standlevel");
                                String rankStr = "";
                                if (HRCollUtil.isNotEmpty(rankBaseDataCollection)) {
                                    for (int i = 0; i < rankBaseDataCollection.size(); i++) {
                                        String name = rankBaseDataCollection.get(i).getDynamicObject("fbasedataid").getString("name");
                                        rankStr = CommUtils.appendStr(rankStr, name);
                                        if (i < rankBaseDataCollection.size() - 1) {
                                            rankStr = CommUtils.appendStr(rankStr, ",");
                                        }
                                    }
                                }
                                return rankStr;
                            }, (k1, k2) -> k1));
                    // 将方案中各标准的可选层级名称传给F7列表
                    formShowParameter.setCustomParam("planRankRange", SerializationUtils.serializeToBase64(planRankRangeMap));
                    // 只能选择方案中的标准
                    List<Long> standIds = standCollObj.stream().map(v -> v.getDynamicObject("stand").getLong("id")).collect(Collectors.toList());
                    // With a plan, only standard ids listed in the plan's standard rows can be
                    // chosen.
                    QFilter standIdsQFilter = new QFilter("id", "in", standIds);
                    beforeF7SelectEvent.addCustomQFilter(standIdsQFilter);
                    beforeF7SelectEvent.setFormShowParameter(formShowParameter);
                }
            }
            // The level lookup is cancelled outright while no standard is chosen.
            if (HRStringUtils.equals(source.getKey(), "cerlevel")) {
                DynamicObject standObj = this.getModel().getDataEntity().getDynamicObject("cerstand");
                if (standObj == null) {
                    // 没有标准就不允许点击
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // With a plan, the level rules come from the plan row for the chosen standard. If
                // that standard has no row in the plan, only the rank-scheme filter below applies.
                DynamicObject planObj = this.getModel().getDataEntity(true).getDynamicObject("cerplan");
                if (planObj != null) {
                    DynamicObjectCollection standCollObj = planObj.getDynamicObjectCollection("standentryentity");
                    // Rows are keyed by standard id, and the first row wins for duplicates.
                    Map<Long, DynamicObject> rowEntryMap = standCollObj.stream()
                            .collect(Collectors.toMap(k -> k.getDynamicObject("stand").getLong("id"), v -> v, (v1, v2) -> v1));
                    Long standId = standObj.getLong("id");
                    DynamicObject oneEntryObj = rowEntryMap.get(standId);
                    if (oneEntryObj != null) {
                        // The plan row's lowest and highest levels bound the rank range. A
                        // non-empty standlevel list also restricts the choice to those entry ids.
                        Long lowLevelId = oneEntryObj.getDynamicObject("loweststandlevel").getLong("id");
                        Long highLevelId = oneEntryObj.getDynamicObject("higheststandlevel").getLong("id");
                        addRankQFilter(beforeF7SelectEvent, lowLevelId, highLevelId);
                        DynamicObjectCollection standlevel = oneEntryObj.getDynamicObjectCollection("standlevel");
                        if (HRCollUtil.isNotEmpty(standlevel)) {
                            List<Long> rankIds = standlevel.stream()
                                    .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                            beforeF7SelectEvent.addCustomQFilter(
                                    new QFilter("entryid", "in", rankIds)
                            );
                        }
                    }
                } else {
                    // Without a plan, the bounds come from the standard itself, with 0 passed for
                    // a missing bound.
                    Long lowLevelId = 0L;
                    if (standObj.getDynamicObject("lowestrankcombo") != null) {
                        lowLevelId = standObj.getDynamicObject("lowestrankcombo").getLong("id");
                    }
                    Long highLevelId = 0L;
                    if (standObj.getDynamicObject("highstrankcombo") != null) {
                        highLevelId = standObj.getDynamicObject("highstrankcombo").getLong("id");
                    }
                    addRankQFilter(beforeF7SelectEvent, lowLevelId, highLevelId);
                    // The standard's rankmulbasedata ids, when present, restrict the choice to
                    // those entry ids.
                    DynamicObjectCollection rankmulbasedata = standObj.getDynamicObjectCollection("rankmulbasedata");
                    if (HRCollUtil.isNotEmpty(rankmulbasedata)) {
                        List<Long> rankIds = rankmulbasedata.stream()
                                .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                        beforeF7SelectEvent.addCustomQFilter(
                                new QFilter("entryid", "in", rankIds)
                        );
                    }
                }
                // Levels must always belong to the standard's rank scheme. A standard with no
                // scheme filters on baseid 0.
                DynamicObject rankObj = standObj.getDynamicObject("rankscheme");
                Long randkId = 0L;
                if (rankObj != null) {
                    randkId = rankObj.getLong("id");
                }
                QFilter standIdsQFilter = new QFilter("baseid", "=", randkId);
                beforeF7SelectEvent.addCustomQFilter(standIdsQFilter);
            }
        }
    }

    /**
     * Returns the ids of the orgs whose numbers make up the given org's longnumber. An empty
     * structure result or an org without info gives an empty list.
     */
    private List<Long> getOrgParentOrgNumbers(long orgId) {
        Map<String, Map<String, Object>> res = AdminOrgService.getInstance().getAdminOrgStructInfoByIds(Collections.singletonList(orgId));
        if (CollectionUtils.isEmpty(res)) {
            return Collections.emptyList();
        } else {
            Map<String, Object> orgInfoMap = res.get(String.valueOf(orgId));
            if (CollectionUtils.isEmpty(orgInfoMap)) {
                return Collections.emptyList();
            } else {
                String longNumber = (String) orgInfoMap.get("longnumber");
                // longnumber is split on "!" into separate org numbers. Example: "A!B!C" gives the
                // numbers A, B and C, which are then looked up as orgs.
                String[] orgStructNumbers = longNumber.split("!");
                DynamicObject[] orgs = AdminOrgService.getInstance().getAdminOrgInfos(Arrays.asList(orgStructNumbers));
                return Arrays.stream(orgs).map(row -> Long.parseLong(String.valueOf(row.getLong("id")))).collect(Collectors.toList());
            }
        }

    }

    /**
     * 添加最高和最低层级 for 任职资格申请表单
     */
    private void addRankQFilter(BeforeF7SelectEvent f7ShowParam, Long lowLevelId, Long highLevelId) {
        // Turns the two level entry ids into rankindex values and allows only ranks between them,
        // inclusive, listed in ascending rankindex order.
        RankSchemeApplicationService rankService = new RankSchemeApplicationService();
        // If either entry is not found, the method returns before adding anything, so neither
        // bound and no sort order is applied.
        DynamicObject lowObj = rankService.queryEntryByEntryId("rankindex", lowLevelId);
        if (lowObj == null) {
            return;
        }
        Integer lowRankIndex = lowObj.getInt("rankindex");
        // Example: rankindex 3 for the lowest level and 7 for the highest gives the filter 3 <=
        // rankindex <= 7.
        QFilter lowQFilter = new QFilter("rankindex", ">=", lowRankIndex);

        DynamicObject highObj = rankService.queryEntryByEntryId("rankindex", highLevelId);
        if (highObj == null) {
            return;
        }
        Integer highRankIndex = highObj.getInt("rankindex");
        QFilter highQFilter = new QFilter("rankindex", "<=", highRankIndex);
        f7ShowParam.addCustomQFilter(lowQFilter);
        f7ShowParam.addCustomQFilter(highQFilter);
        ListShowParameter formShowParameter = (ListShowParameter) f7ShowParam.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // The sort order is set on the same list parameter that receives the filters.
        listFilterParameter.setOrderBy("rankindex asc");
    }


}
