/*
 * Shows the requirements of one rank of a qualification standard, in a rank tab of the standard's
 * edit form or in the standard detail. Both open it with the rank's QuaStdRankEntryConfig, Base64
 * in the custom parameter "quaStdRankEntryConfig", and with "rootPageId", the page id of the form
 * that opened it. The config fills this page: validity limit, period and unit, assessment form,
 * description, the rule condition of the filter grid and the extension values. Each capability
 * group of the config then gets a caqm_quastdrankcapitem page in its own panel
 * "levelonegroup-<groupId>", shown while the group is checked; the root form toggles those panels
 * when a group is checked there. Each group page's id goes into the root form's page cache under
 * "quastdrankcapitem-<rankEntryId>-<groupId>", where save, confirm-change and the change checks read
 * the group pages back.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;

/**
 * 任职资格标准等级要求配置页面
 */
public final class QuaStdRankConfigPlugin extends AbstractFormPlugin {

    private static final String CAP_GROUP_FLEX = "capgroupflex";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        QuaStdRankEntryConfig config = getRankEntryConfig();
        if (config == null) {
            return;
        }
        // The given values are the page's starting data, so they are set without change events.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("islimitexdate", config.getIsLimitExDate());
        model.setValue("expirydate", config.getExpiryDate());
        model.setValue("expirydateunit", config.getExpiryDateUnit());
        // An assessment form id of 0 or null leaves the field empty.
        model.setValue("assessform", config.getAssessForm());
        model.setValue("description", config.getDescription());
        if (config.getConfigMap() != null) {
            config.getConfigMap().forEach(model::setValue);
        }
        model.endInit();
        // 规则条件：保存时写入的过滤条件 JSON
        if (HRStringUtils.isNotEmpty(config.getRuleConditionTag())) {
            FilterGrid.FilterCondition condition = SerializationUtils.fromJsonString(config.getRuleConditionTag(),
                FilterGrid.FilterCondition.class);
            FilterGrid filterGrid = this.getControl("filtergridap");
            filterGrid.getFilterGridState().getFilterCondition().getFilterRow().addAll(condition.getFilterRow());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuaStdRankEntryConfig config = getRankEntryConfig();
        if (config == null) {
            return;
        }
        // One panel per capability group, keyed as the root form's changeGroupVisible expects.
        FlexPanelAp groupsPanel = CerStandardInfoService.newFlexPanelAp(CAP_GROUP_FLEX);
        for (CapGroupInfo capGroupInfo : config.getCapGroupInfos()) {
            groupsPanel.getItems().add(CerStandardInfoService.newFlexPanelAp(getGroupPanelKey(capGroupInfo)));
        }
        this.getView().updateControlMetadata(CAP_GROUP_FLEX, groupsPanel.createControl());

        String rootPageId = this.getView().getFormShowParameter().getCustomParam("rootPageId");
        IFormView rootView = this.getView().getView(rootPageId);
        for (CapGroupInfo capGroupInfo : config.getCapGroupInfos()) {
            String panelKey = getGroupPanelKey(capGroupInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("caqm_quastdrankcapitem");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(panelKey);
            // A rank page in view status shows its group pages in view status too.
            parameter.setStatus(this.getView().getFormShowParameter().getStatus());
            parameter.setCustomParam("capGroupInfo", SerializationUtils.serializeToBase64(capGroupInfo));
            if (rootView != null) {
                rootView.getPageCache().put(String.format("quastdrankcapitem-%s-%s", config.getQuaRankEntryId(),
                    capGroupInfo.getCapacityGroupId()), parameter.getPageId());
            }
            this.getView().showForm(parameter);
            this.getView().setVisible(capGroupInfo.isCheck(), panelKey);
        }
    }

    private QuaStdRankEntryConfig getRankEntryConfig() {
        String configStr = this.getView().getFormShowParameter().getCustomParam("quaStdRankEntryConfig");
        return HRStringUtils.isEmpty(configStr) ? null : SerializationUtils.deSerializeFromBase64(configStr);
    }

    private static String getGroupPanelKey(CapGroupInfo capGroupInfo) {
        return "levelonegroup-" + capGroupInfo.getCapacityGroupId();
    }
}
