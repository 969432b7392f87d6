/*
 * Arranges several exam arrangements at once. The arrangement list opens it after a confirmed batch
 * start with primaryKey, the chosen arrangement ids: each of them still to start becomes a row of
 * examentity holding what the arrangement bill sets for one arrangement: exam form, start time,
 * duration, place, group, judges and resolver. Judges and resolver are members of the row's group,
 * or users when it has none; a new group clears them, a pick of more than 20 judges is refused, and
 * each pick writes the names ("A;B") into all_examer_entry or all_resoer_entry. batchsubmit_check
 * asks first; batchsubmit_do then writes every row into its arrangement and starts it, and the page
 * closes and refreshes the list. Opened for an Excel import (importexcel) the page has no rows, the
 * import being the platform's.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 批量考核安排表单插件
 */
public final class ExamArrangeBatchFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * One row of this entry per arrangement that can still be started.
     */
    private static final String ENTRY = "examentity";

    /**
     * Checked only in closedCallBack, and only for picks into the two judge fields.
     */
    private static final int COUNT_LIMIT = 20;

    /**
     * These are the four pickers whose F7 this plugin intercepts, and a group change clears all
     * four. The pair without the bos_ prefix picks group members, and the bos_ pair picks users.
     */
    private static final String[] JUDGE_FIELDS = {"examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry"};

    /**
     * Column order for setDataForEntry, which matches the keys of each row map built in
     * afterCreateNewData.
     */
    private static final String[] ROW_FIELDS = {"arrangeinfo_entry", "reviewform_entry", "reviewbegintime_entry",
            "reviewduration_entry", "reviewlocation_entry", "group_entry", "examer_entry", "bos_examer_entry",
            "resoer_entry", "bos_resoer_entry", "all_examer_entry", "all_resoer_entry"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on all four pickers lets beforeF7Select attach a close callback whose action
        // id is the field key.
        for (String key : JUDGE_FIELDS) {
            BasedataEdit edit = this.getControl(key);
            edit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 按选中的考核安排加载待启动的安排信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When primaryKey is absent or empty, as on an Excel import opening, the entry stays
        // empty.
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("primaryKey");
        if (HRCollUtil.isEmpty(ids)) {
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>(ids.size());
        for (DynamicObject arrange : new ArrangeApplicationService().queryArrByIds("", ids)) {
            // Arrangements outside the ARRANGE_START status are skipped, so the entry can hold
            // fewer rows than ids, or none at all.
            if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(arrange.getString("examinestatus"))) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(16);
            row.put("arrangeinfo_entry", arrange.getLong("id"));
            row.put("reviewform_entry", arrange.getLong("reviewform.id"));
            row.put("reviewbegintime_entry", arrange.get("reviewbegintime"));
            row.put("reviewduration_entry", arrange.get("reviewduration"));
            row.put("reviewlocation_entry", arrange.get("reviewlocation"));
            row.put("group_entry", arrange.getLong("cergroup.id"));
            // The multi-value judge fields are filled with arrays of the referenced ids read from
            // fbasedataid_id.
            row.put("examer_entry", arrange.getDynamicObjectCollection("examer").stream()
                    .map(r -> r.getLong("fbasedataid_id")).toArray());
            row.put("bos_examer_entry", arrange.getDynamicObjectCollection("bos_examer").stream()
                    .map(r -> r.getLong("fbasedataid_id")).toArray());
            row.put("resoer_entry", arrange.getLong("resoer.id"));
            row.put("bos_resoer_entry", arrange.getLong("bos_resoer.id"));
            // The stored name texts are copied over, so the name columns show names before any new
            // pick is made.
            row.put("all_examer_entry", arrange.getString("examertxt"));
            row.put("all_resoer_entry", arrange.getString("resoertxt"));
            rows.add(row);
        }
        CommonUtils.setDataForEntry(this.getView(), ENTRY, ROW_FIELDS, rows);
    }

    /**
     * 评委、处分决议人员为所在行认证组的成员，未选认证组时为用户
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The picker's key becomes the callback action id, which tells closedCallBack which field
        // to set.
        String key = ((BasedataEdit) event.getSource()).getKey();
        // User pickers need no group, so only the callback is attached and the list opens
        // unfiltered.
        if (key.startsWith("bos_")) {
            event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, key));
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject group = (DynamicObject) this.getModel().getValue("group_entry", row);
        // Without a group on the current row the member list cannot be restricted, so a tip is
        // shown and the F7 is cancelled.
        if (group == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "ExamArrangeBatchFormPlugin_1",
                    "tdc-caqm-formplugin"));
            event.setCancel(true);
            return;
        }
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        ArrangeService.filterExamer(group.getLong("id"), parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
    }

    /**
     * 成员选择列表返回 btn、pkIds，用户选择列表返回选中行：评委为所选（至多20位），处分决议人员为第一个
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // An empty result, from a cancelled or empty pick, leaves the row unchanged.
        List<Object> ids = ArrangeService.getPickedIds(event);
        if (ids.isEmpty()) {
            return;
        }
        String key = event.getActionId();
        // Only examer_entry and bos_examer_entry contain "examer", because "resoer" does not. For
        // example, 21 picked judges bring up the tip and keep the old value.
        if (key.contains("examer") && ids.size() > COUNT_LIMIT) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。",
                    "ExamArrangeBatchFormPlugin_5", "tdc-caqm-formplugin", COUNT_LIMIT));
            return;
        }
        // Judges receive the whole id array, while the resolver receives only ids.get(0): with
        // three picked, only the first is kept.
        this.getModel().setValue(key, key.contains("examer") ? ids.toArray() : ids.get(0),
                this.getModel().getEntryCurrentRowIndex(ENTRY));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The row is taken from the first change only.
        int row = e.getChangeSet()[0].getRowIndex();
        // 修改认证组后，清空评委、处分决议人员
        if ("group_entry".equals(name)) {
            // All four fields of that row are cleared, the user picks included, so members and
            // users never outlive the group that filtered them.
            for (String key : JUDGE_FIELDS) {
                this.getModel().setValue(key, "", row);
            }
        }
        // Examer fields write all_examer_entry and resoer fields write all_resoer_entry. The bos_
        // fields read the user's "name", and the others read "membername".
        if (CommUtils.anyMatchStr(name, JUDGE_FIELDS)) {
            this.getModel().setValue(name.contains("examer") ? "all_examer_entry" : "all_resoer_entry",
                    getJudgeName(this.getModel().getValue(name, row), name.startsWith("bos_") ? "name" : "membername"),
                    row);
        }
    }

    /**
     * 评委或处分决议人员的名称，以“;”分隔
     */
    private static String getJudgeName(Object judgeObj, String nameField) {
        // A multi-value field yields a collection whose rows hold the referenced object in
        // fbasedataid, and the resolver yields a single object. Anything else, such as null or the
        // "" set on a group change, gives an empty list and so an empty text.
        List<DynamicObject> judges = judgeObj instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) judgeObj).stream().map(r -> r.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toList())
                : judgeObj instanceof DynamicObject ? Collections.singletonList((DynamicObject) judgeObj)
                        : Collections.emptyList();
        // For example, judges A and B give "A;B".
        return judges.stream().map(judge -> judge.getString(nameField)).collect(Collectors.joining(";"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Nothing happens after a failed operation.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        // The prompt names the first row's employee, adding the count when there are more rows.
        // For example, three rows give "“X”等3人". With no rows, no prompt is shown and
        // batchsubmit_do is never reached.
        if ("batchsubmit_check".equals(operateKey) && !rows.isEmpty()) {
            String employeeName = rows.get(0).getString("arrangeinfo_entry.employee.name");
            String confirmStr = rows.size() > 1
                    ? ResManager.loadKDString("将要启动“{0}”等{1}人的考核，确认继续？", "ExamArrangeBatchFormPlugin_2",
                            "tdc-caqm-formplugin", employeeName, rows.size())
                    : ResManager.loadKDString("将要启动“{0}”的考核，确认继续？", "ExamArrangePlugin_3",
                            "tdc-caqm-formplugin", employeeName);
            // confirmCallBack matches this callback id.
            this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("batchsubmit_check"));
        }
        if ("batchsubmit_do".equals(operateKey)) {
            // The model is marked unchanged before closing, so the close raises no unsaved-data
            // prompt.
            this.getModel().setDataChanged(false);
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功",
                    "ExamArrangeBatchFormPlugin_3", "tdc-caqm-formplugin"));
            // The parent list is refreshed, and sendFormAction pushes the parent's queued actions
            // because they were issued from this page.
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes result runs batchsubmit_do, while Cancel leaves the page open with its rows.
        if ("batchsubmit_check".equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            this.getView().invokeOperation("batchsubmit_do");
        }
    }
}
