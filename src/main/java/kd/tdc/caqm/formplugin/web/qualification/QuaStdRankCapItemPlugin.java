/*
 * Shows one capability group of one rank of a qualification standard inside the rank's
 * caqm_quastdrankconfig page, which opens it with the group's CapGroupInfo, Base64 in the custom
 * parameter "capGroupInfo". The page holds the group, its self and examiner assessment flags, its
 * extension values and one entry row per capability item with its grade and extension values; the
 * standard's edit form reads them back from this page on save and on confirm-change. A group
 * without items shows the empty tip instead of the entry. Rows are added and deleted by the entry
 * operations; the item lookup offers the items of the standard's capability storages in this
 * group, from the root form's page cache (capItemsInCapStorage, itemGroupInheritPathInfo), and the
 * grade lookup the grades of the row's item.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

/**
 * 任职资格标准等级下一级评估维度的能力素质项页面
 */
public final class QuaStdRankCapItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit itemEdit = this.getControl("capacityitem");
        itemEdit.addBeforeF7SelectListener(this);
        BasedataEdit gradeEdit = this.getControl("capaitementry");
        gradeEdit.addBeforeF7SelectListener(this);
    }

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

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("capacityitem".equals(event.getProperty().getName())) {
            event.addCustomQFilter(new QFilter("id", "in", getStorageItemIdsInGroup()));
        } else if ("capaitementry".equals(event.getProperty().getName())) {
            // 当前行能力素质项的等级
            long itemId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("capacityitem"));
            event.addCustomQFilter(new QFilter("capacityitem.id", "=", itemId));
        }
    }

    /**
     * 标准能力素质库中属于本一级维度的能力素质项：根页面缓存的库内能力项中，维度继承路径以本维度开头的
     */
    private Set<Long> getStorageItemIdsInGroup() {
        IFormView rankView = this.getView().getParentView();
        IFormView rootView = rankView == null ? null
            : this.getView().getView(rankView.getFormShowParameter().getCustomParam("rootPageId"));
        String itemsStr = rootView == null ? null : rootView.getPageCache().get("capItemsInCapStorage");
        String pathStr = rootView == null ? null : rootView.getPageCache().get("itemGroupInheritPathInfo");
        if (HRStringUtils.isEmpty(itemsStr) || HRStringUtils.isEmpty(pathStr)) {
            return Collections.emptySet();
        }
        Set<Long> itemIds = SerializationUtils.deSerializeFromBase64(itemsStr);
        Map<Long, CapItemInfo> pathMap = SerializationUtils.deSerializeFromBase64(pathStr);
        String groupId =
            String.valueOf(HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("capacitygroup")));
        return itemIds.stream().filter(itemId -> pathMap.get(itemId) != null
            && groupId.equals(pathMap.get(itemId).getGroupInheritPathId().split("-")[0])).collect(Collectors.toSet());
    }
}
