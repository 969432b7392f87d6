/*
 * Runs the quick arrangement page of the batch review arrangement: one review form, start time,
 * duration, place, group, reviewers and resolver that OK hands back to the batch form, which
 * copies them into every row. Reviewers and resolver are picked as the batch rows pick them:
 * members of the chosen group, or users when there is no group; a new group clears them, and each
 * pick writes its readable text "name(number);...".
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 快速安排表单插件
 */
public final class QuickArrangeFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String[] JUDGE_FIELDS = {"examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry"};

    /** The values the batch form's closedCallBack copies into every row. */
    private static final String[] RETURN_FIELDS = {"reviewform_entry", "reviewbegintime_entry", "reviewduration_entry",
            "reviewlocation_entry", "group_entry", "examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry",
            "all_examer_entry", "all_resoer_entry", "judgeseval", "resocontent"};

    private static final int COUNT_LIMIT = 20;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : JUDGE_FIELDS) {
            BasedataEdit edit = this.getControl(key);
            edit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("btnok");
    }

    /**
     * Member lists need a group and show only its members; user lists show enabled users. Every
     * list returns to closedCallBack under its field key.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        if (key.startsWith("bos_")) {
            event.addCustomQFilter(new QFilter("isforbidden", "=", Boolean.FALSE));
        } else {
            DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group_entry");
            if (group == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "CerAppealArrangePlugin_0",
                        "tdc-caqm-formplugin"));
                event.setCancel(true);
                return;
            }
            ArrangeService.filterExamer(group.getLong("id"), parameter);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, key));
    }

    /**
     * A member list returns a map (btn, pkIds), a user list the picked rows. More than 20 reviewers
     * are refused with a tip; a resolver is the first pick.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        List<Object> ids = ArrangeService.getPickedIds(event);
        if (ids.isEmpty()) {
            return;
        }
        if (key.contains("examer") && ids.size() > COUNT_LIMIT) {
            this.getView().showTipNotification(ResManager.loadKDString("复核评委最大数量不得超过{0}个。",
                    "ExamArrangeBatchFormPlugin_5", "tdc-caqm-formplugin", COUNT_LIMIT));
            return;
        }
        this.getModel().setValue(key, key.contains("examer") ? ids.toArray() : ids.get(0));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("group_entry".equals(name)) {
            for (String key : JUDGE_FIELDS) {
                this.getModel().setValue(key, null);
            }
        }
        if (CommUtils.anyMatchStr(name, JUDGE_FIELDS)) {
            // Group members are named by their member name and number, users by their own.
            Object group = name.startsWith("bos_") ? null : this.getModel().getValue("group_entry");
            this.getModel().setValue(name.contains("examer") ? "all_examer_entry" : "all_resoer_entry",
                    CerAppealBatchArrangeFormPlugin.getJudgeName(this.getModel().getValue(name), group));
        }
    }

    /**
     * OK returns the values, references as ids, and closes the page.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, Object> values = new HashMap<>(16);
        for (String field : RETURN_FIELDS) {
            Object value = this.getModel().getValue(field);
            values.put(field, value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).stream()
                    .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).toArray()
                    : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        this.getView().returnDataToParent(values);
        this.getView().close();
    }
}
