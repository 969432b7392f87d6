/*
 * Shows one capability group of one rank of a qualification standard inside the rank's
 * caqm_quastdrankconfig page, which opens it with the group's CapGroupInfo, Base64 in the custom
 * parameter "capGroupInfo". The page holds the group, its self and examiner assessment flags, its
 * extension values and one entry row per capability item with its grade and extension values; the
 * standard's edit form reads them back from this page on save and on confirm-change. A group
 * without items shows the empty tip instead of the entry.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

/**
 * 任职资格标准等级下一级评估维度的能力素质项页面
 */
public final class QuaStdRankCapItemPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String groupStr = this.getView().getFormShowParameter().getCustomParam("capGroupInfo");
        if (HRStringUtils.isEmpty(groupStr)) {
            return;
        }
        CapGroupInfo capGroupInfo = SerializationUtils.deSerializeFromBase64(groupStr);
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("capacitygroup", capGroupInfo.getCapacityGroupId());
        model.setValue("isselfassess", capGroupInfo.isSelfAssess());
        model.setValue("isexaminerassess", capGroupInfo.isExaminerAssess());
        if (capGroupInfo.getGroupMap() != null) {
            capGroupInfo.getGroupMap().forEach(model::setValue);
        }
        for (CapItemInfo capItemInfo : capGroupInfo.getCapItemInfos()) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("capacityitem", capItemInfo.getCapItemId(), row);
            // A grade id of 0 leaves the grade empty.
            model.setValue("capaitementry", capItemInfo.getCapItemEntryId(), row);
            if (capItemInfo.getItemMap() != null) {
                capItemInfo.getItemMap().forEach((key, value) -> model.setValue(key, value, row));
            }
        }
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        new QuaStandardFormService().setEmptyTipsFlexVisible(this.getView());
    }
}
