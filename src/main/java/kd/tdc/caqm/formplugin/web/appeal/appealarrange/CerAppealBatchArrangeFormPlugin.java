/*
 * Lets the current user arrange appeal reviews for several arrangement records at once, with one
 * row of the "appealentity" entry per arrangement holding review form, start time, duration,
 * location, group, examiners and resolver. Rows are loaded from the caller's "primaryKey" ids on
 * creation, added or trimmed through the "mulbasearrange" multi-select lookup, or overwritten in
 * bulk by the "quickarrange" modal. After each such change the rows are serialized into the page
 * cache under "batchArrangeEntryBoCache", and afterBindData rebuilds the grid from that cache, so
 * the cache is the state carried between requests. Examiners and resolvers each come as a
 * group-member field and a user field, and their readable text is kept in "all_examer_entry" and
 * "all_resoer_entry". Submitting runs "batchsubmit_check", asks for confirmation, then runs
 * "batchsubmit_do", which closes the form and refreshes the parent.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.bo.examine.BatchArrangeEntryBo;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * The form is its own BeforeF7SelectListener, so one method filters every lookup field, and each
 * close callback uses the field key as its action id.
 */
public final class CerAppealBatchArrangeFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Column order used when map rows are written through CommonUtils.setDataForEntry and for the
     * TableValueSetter in setArrangeDetailEntry(String[]); the values passed to addRow there line
     * up with these names by position.
     */
    private static final String[] ARRANGEINFO_FIELDS = {"arrangeinfo_entry",
            "reviewform_entry", "group_entry", "reviewbegintime_entry", "reviewduration_entry", "reviewlocation_entry", "judgeseval", "resocontent", "cerappeal_entry"};
    private static final int COUNT_LIMIT = 20;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five lookup fields share this listener, and beforeF7Select tells them apart by
        // control key.
        MulBasedataEdit mulbasearrangeItems = this.getControl("mulbasearrange");
        mulbasearrangeItems.addBeforeF7SelectListener(this);
        BasedataEdit examer_entry = this.getControl("examer_entry");
        examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_examer_entry = this.getControl("bos_examer_entry");
        bos_examer_entry.addBeforeF7SelectListener(this);
        BasedataEdit resoer_entry = this.getControl("resoer_entry");
        resoer_entry.addBeforeF7SelectListener(this);
        BasedataEdit bos_resoer_entry = this.getControl("bos_resoer_entry");
        bos_resoer_entry.addBeforeF7SelectListener(this);
        // The toolbar items addarrangeinfo, delarrangeinfo and quickarrange reach itemClick
        // through this registration.
        this.addItemClickListeners("advcontoolbarap1");
        this.addClickListeners("examop");
        EntryGrid entryGrid = this.getControl("appealentity");
        // Runs while each grid cell is packaged for the client. The add-examiner button in the
        // examop operation column is shown only on rows whose judgeseval flag is true, so the
        // first render and every refresh agree with the data. A null flag counts as false.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn
                    && "examop".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                Boolean judgesEval = (Boolean) pkEvent.getRowData().get("judgeseval");
                // The formatted value of an operation column cell is the list of its buttons, and
                // only addexamerbtn is changed.
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("addexamerbtn".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        operationColItem.setVisible(Boolean.TRUE.equals(judgesEval));
                    }
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The caller passes the chosen arrangement ids in the custom parameter primaryKey.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> ids = (List<Long>) customParams.get("primaryKey");
        String batchArrangeEntryBoCache = (String) this.getPageCache().get("batchArrangeEntryBoCache");
        // Loads from the database only when the cache is still empty. Once the cache holds rows,
        // afterBindData rebuilds the grid from it, so a second load would overwrite the user's
        // edits.
        if (HRCollUtil.isNotEmpty(ids) && HRStringUtils.isEmpty(batchArrangeEntryBoCache)) {
            this.getModel().setValue("mulbasearrange", ids.toArray());
            // Even after this query, setEmpArrange drops every record whose status is not
            // START_NO.
            DynamicObject[] arrangeObjs = ArrangeService.getNoStartAppealArrangeData(ids);
            setEmpArrange(arrangeObjs);
            // Rewrites mulbasearrange from the rows that were actually created, so ids that were
            // filtered out do not stay selected.
            setMulArrangeValue();
            // Takes a snapshot of the rows so afterBindData and later requests can rebuild them.
            cacheArrangeInfoEntry();
        }

    }

    /**
     * Turns every appealentity row into a BatchArrangeEntryBo, keeps them in row order, and stores
     * the list Base64-encoded under batchArrangeEntryBoCache. setArrangeDetailEntry(String[])
     * treats positions in this list as grid row indexes, so the order matters. Call this after any
     * change to the rows, or the next rebuild brings back old values.
     */
    private void cacheArrangeInfoEntry() {
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("appealentity");
        List<BatchArrangeEntryBo> list = new ArrayList(examerEntity.size());
        examerEntity.stream().forEach(d -> {
            // Multi-select fields are read through their fbasedataid_id link column, and an empty
            // selection gives an empty array.
            Long[] examerIds = (Long[]) d.getDynamicObjectCollection("examer_entry").stream().map(a -> a.getLong("fbasedataid_id")).toArray(Long[]::new);
            Long[] bosExamerIds = (Long[]) d.getDynamicObjectCollection("bos_examer_entry").stream().map(a -> a.getLong("fbasedataid_id")).toArray(Long[]::new);
            // The argument order must match the BatchArrangeEntryBo constructor, because
            // setArrangeDetailEntry() reads the values back through its getters.
            BatchArrangeEntryBo batchArrangeEntryBo = new BatchArrangeEntryBo(d.getLong("reviewform_entry.id"), d.getDate("reviewbegintime_entry"), d.getInt("reviewduration_entry"), d.getString("reviewlocation_entry"), d.getLong("group_entry.id"), examerIds, bosExamerIds, d.getLong("resoer_entry.id"), d.getLong("bos_resoer_entry.id"), d.getLong("arrangeinfo_entry.id"), d.getBoolean("judgeseval"), d.getString("resocontent"), d.getLong("cerappeal_entry.id"));
            list.add(batchArrangeEntryBo);

        });
        this.getView().getPageCache().put("batchArrangeEntryBoCache", SerializationUtils.serializeToBase64(list));

    }

    /**
     * Makes mulbasearrange match the arrangement ids of the current rows and returns those ids. An
     * empty grid clears the field and returns an empty list. beforeF7Select uses the list to hide
     * arrangements that already have rows: rows for ids 5 and 9 give [5, 9], and the lookup
     * filters id not in (5, 9).
     */
    private List<Long> setMulArrangeValue() {
        List<Long> existsArrangeInforId = new ArrayList<>();
        // getDataEntity(true) includes the entry rows, so the ids come from the live grid and not
        // from the cache.
        DynamicObjectCollection empBatchEntry = getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
        if (HRCollUtil.isNotEmpty(empBatchEntry)) {
            existsArrangeInforId = empBatchEntry.stream()
                    .map(arr -> arr.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            getModel().setValue("mulbasearrange", existsArrangeInforId.toArray());
        } else {
            getModel().setValue("mulbasearrange", new Long[]{});
        }
        return existsArrangeInforId;
    }

    /**
     * Runs on every bind, including after the refresh invoked from the callbacks. Each time, it
     * sets the title, rebuilds the grid from the cache and then sets button visibility row by row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceValue = ResManager.loadKDString("复核", "CerAppealArrangeList_1", "tdc-caqm-formplugin");
        this.getView()
                .setFormTitle(
                        new LocaleString(ResManager.loadKDString("新增{0}安排", "CerAppealBatchArrangeFormPlugin_1", "tdc-caqm-formplugin", sourceValue))); // 设置表单标题：新增复核安排

        // The rebuild must come before the visibility pass so the examop buttons are set on the
        // final rows.
        setArrangeDetailEntry();
        setExamOpVisible();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();

        // A new group makes all examiner and resolver picks on the row invalid, so both variants
        // and their text are cleared. The current row is the one whose group the user just
        // changed.
        if (HRStringUtils.equals(changeName, "group_entry")) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("appealentity");
            // 修改复核组后，清空复核评委、复核员及其名称
            getModel().setValue("examer_entry", "", entryCurrentRowIndex);
            getModel().setValue("bos_examer_entry", "", entryCurrentRowIndex);
            getModel().setValue("all_examer_entry", "", entryCurrentRowIndex);
            getModel().setValue("resoer_entry", "", entryCurrentRowIndex);
            getModel().setValue("bos_resoer_entry", "", entryCurrentRowIndex);
            getModel().setValue("all_resoer_entry", "", entryCurrentRowIndex);

        }

        // Any change to an examiner or resolver field rebuilds the readable text for that row.
        if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry")) {
            // The row is taken from the change set, and only the first change in it is handled.
            int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
            Object judgeObj = getModel().getValue(changeName, entryCurrentRowIndex);
            // User-variant fields always use name and number, so the group is forced to null.
            // Group-member fields use member name and member number whenever the row has a group.
            Object groupObj = CommUtils.anyMatchStr(changeName, "bos_examer_entry", "bos_resoer_entry") ? null : getModel().getValue("group_entry", entryCurrentRowIndex);
            String judgeName = getJudgeName(judgeObj, groupObj);
            // Both examiner variants write to all_examer_entry, so the text reflects whichever
            // variant changed last. The same holds for the two resolver variants.
            if (CommUtils.anyMatchStr(changeName, "examer_entry", "bos_examer_entry")) {
                getModel().setValue("all_examer_entry", judgeName, entryCurrentRowIndex);
            } else {
                getModel().setValue("all_resoer_entry", judgeName, entryCurrentRowIndex);
            }
        }
        // Toggling judgeseval shows or hides the add-examiner button on that row at once, without
        // waiting for the grid to be packaged again.
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            Integer currentRowIndex = getModel().getEntryCurrentRowIndex("appealentity");
            Boolean judgeEval = getModel().getEntryRowEntity("appealentity", currentRowIndex).getBoolean("judgeseval");
            setExamOpVisible(currentRowIndex, judgeEval);

        }

    }

    /**
     * Calls the client method showOperateItems or hideOperateItems for the addexamerbtn item of
     * the examop column on one row. judgeEval is unboxed here, so it must not be null.
     */
    private void setExamOpVisible(Integer currentRowIndex, Boolean judgeEval) {
        // 设置按钮的显示和隐藏
        String methodName = judgeEval ? "showOperateItems" : "hideOperateItems";
        CommUtils.setOperateControlVisible("appealentity", methodName, "examop", new String[]{"addexamerbtn"}, currentRowIndex, (IClientViewProxy) this.getView().getService(IClientViewProxy.class));
    }

    /**
     * Applies the per-row visibility to every row in index order, after a full rebuild.
     */
    private void setExamOpVisible() {
        DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("appealentity");
        if (HRCollUtil.isNotEmpty(examerEntity)) {
            for (int i = 0; i < examerEntity.size(); i++) {
                boolean judgesEval = ((DynamicObject) examerEntity.get(i)).getBoolean("judgeseval");
                setExamOpVisible(i, judgesEval);
            }
        }

    }

    /**
     * Writes a judge value into a row and reads it back as the model holds it, because
     * getJudgeName formats the stored data objects rather than the raw ids. examer_entry and
     * bos_examer_entry update all_examer_entry, and every other key updates all_resoer_entry.
     * Passing a null groupObj gives name and number formatting.
     */
    private void setJuedeNameStr(String entityKey, Object entityValue, Integer row, Object groupObj) {
        getModel().setValue(entityKey, entityValue, row);
        Object judgeObj = getModel().getValue(entityKey, row);
        String judgeName = getJudgeName(judgeObj, groupObj);
        if (CommUtils.anyMatchStr(entityKey, "examer_entry", "bos_examer_entry")) {
            getModel().setValue("all_examer_entry", judgeName, row);
        } else {
            getModel().setValue("all_resoer_entry", judgeName, row);
        }
    }

    /**
     * 获取多个复核评委/复核员返回字符串 A(number);B(number)...
     *
     * @param judgeObj 复核评委/复核员DY 对象
     * @param group    复核组，为空时取用户名称及编码
     * @return 字符串
     */
    static String getJudgeName(Object judgeObj, Object group) {
        // Returns an empty string when judgeObj is neither a collection nor a single data object,
        // for example when it is null.
        String name = "";
        // Multi-select values are link rows, and the record they point to sits under fbasedataid.
        if (judgeObj instanceof DynamicObjectCollection) {
            // With no group, the records are read through name and number. With a group, they are
            // read through membername and membernumber, the fields of the group-member lookup.
            // Entries are joined with semicolons.
            if (HRObjectUtils.isEmpty(group)) {
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("name"), "(", v.getDynamicObject("fbasedataid").getString("number"), ")")).collect(Collectors.joining(";"));
            } else {
                name = ((DynamicObjectCollection) judgeObj).stream().map(v -> CommUtils.appendStr(v.getDynamicObject("fbasedataid").getString("membername"), "(", v.getDynamicObject("fbasedataid").getString("membernumber"), ")")).collect(Collectors.joining(";"));
            }
        } else if (judgeObj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) judgeObj;
            if (HRObjectUtils.isEmpty(group)) {
                name = CommUtils.appendStr(dynamicObject.getString("name"), "(", dynamicObject.getString("number"), ")");
            } else {
                name = CommUtils.appendStr(dynamicObject.getString("membername"), "(", dynamicObject.getString("membernumber"), ")");
            }
        }
        return name;
    }

    /**
     * 根据安排信息数据设值申诉安排详情
     *
     * @param arrangeObjs 员工安排信息
     */
    private void setEmpArrange(DynamicObject[] arrangeObjs) {
        // A null array leaves the grid as it is.
        if (arrangeObjs == null) {
            return;
        }
        // Each kept arrangement gives one row map keyed by the ARRANGEINFO_FIELDS names and one
        // judge map keyed by its id. setJudgeInfo later finds each row's judges through its
        // arrangeinfo_entry id.
        List<Map<String, Object>> mapList = new ArrayList(arrangeObjs.length);
        Map<Long, Map<String, Object>> judgeMap = new HashMap(8);
        Arrays.stream(arrangeObjs).forEach(arrangeinfo -> {
            Map<String, Object> map = new HashMap(4);
            // Inside forEach, this return skips only the current record, so arrangements not in
            // START_NO status produce no row.
            if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeinfo.getString("arrangestatus"))) {
                return;
            } else {
                map.put("arrangeinfo_entry", arrangeinfo.getLong("id"));
                map.put("reviewform_entry", arrangeinfo.getLong("reviewform.id"));
                map.put("group_entry", arrangeinfo.getLong("appealgroup.id"));
                map.put("reviewbegintime_entry", arrangeinfo.getDate("reviewbegintime"));
                map.put("reviewduration_entry", arrangeinfo.getInt("reviewduration"));
                map.put("reviewlocation_entry", arrangeinfo.getString("reviewlocation"));
                map.put("judgeseval", arrangeinfo.getBoolean("judgeseval"));
                map.put("resocontent", arrangeinfo.getString("resocontent"));
                map.put("cerappeal_entry", arrangeinfo.getLong("cerappeal.id"));

                //复核评委/复核员
                judgeMap.put(arrangeinfo.getLong("id"), getInfo(arrangeinfo));
                mapList.add(map);
            }
        });
        //设置申诉安排分录字段
        CommonUtils.setDataForEntry(getView(), "appealentity", ARRANGEINFO_FIELDS, mapList);
        //设置复核评委/复核员
        setJudgeInfo(judgeMap);
    }

    /**
     * 获取认证组复核评委/复核员,及认证小组复核员
     *
     * @param arrangeinfo dy
     * @return 复核评委/复核员id
     */
    private Map<String, Object> getInfo(DynamicObject arrangeinfo) {
        // Both examiner arrays come from the same examerentity rows, one from cergroupviewid and
        // one from entityexamerbosuser.id, so they have the same length and order.
        Map<String, Object> map = new HashMap<>(4);
        //复核评委
        DynamicObjectCollection dynamicObjectCollection = arrangeinfo.getDynamicObjectCollection("examerentity");
        Long[] examerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new);
        map.put("examer_entry", examerEntryIds);
        Long[] bosExamerEntryIds = dynamicObjectCollection.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new);
        map.put("bos_examer_entry", bosExamerEntryIds);
        //复核员
        Long resoerId = arrangeinfo.getLong("resolutemem.id");
        //小组复核员不存在时，根据外部复核员或员工复核员查找小组成员
        if (resoerId == 0) {
            // The fallback also returns 0 when nothing matches, so resoer_entry can still be 0
            // after it.
            resoerId = getCerMemberIdByCttresoer(arrangeinfo);
        }
        map.put("resoer_entry", resoerId);
        // The user resolver is always stored as well, and setJudgeInfo decides which of the two is
        // shown.
        Long bosResoerId = arrangeinfo.getLong("resoluteuser.id");
        map.put("bos_resoer_entry", bosResoerId);
        return map;
    }

    /**
     * 根据申诉复核安排管理信息中 复核小组、外部复核员或员工复核员，获取小组成员id
     *
     * @param arrangeinfo 安排信息
     * @return 小组成员id，不存在时为0
     */
    private long getCerMemberIdByCttresoer(DynamicObject arrangeinfo) {
        // With no group there is no member list to search, so the method returns 0 without
        // querying.
        long cerGroupId = arrangeinfo.getLong("appealgroup.id");
        if (cerGroupId == 0) {
            return 0;
        }
        long cttresoerId = arrangeinfo.getLong("cttresoer.id");
        // A match on cttresoer comes first, and empresoer is tried only when that finds no member.
        // When several members match, the first one returned is used.
        if (cttresoerId != 0) {
            DynamicObject[] cerMembers = ArrangeService.queryCerMemberByCondition(cerGroupId, new QFilter("ctteeper.id", "=", cttresoerId));
            if (cerMembers != null && cerMembers.length > 0) {
                return cerMembers[0].getLong("id");
            }
        }
        // Returns 0 when neither id is set or neither query finds a member.
        long empresoerId = arrangeinfo.getLong("empresoer.id");
        if (empresoerId != 0) {
            DynamicObject[] cerMembers = ArrangeService.queryCerMemberByCondition(cerGroupId, new QFilter("employee.id", "=", empresoerId));
            if (cerMembers != null && cerMembers.length > 0) {
                return cerMembers[0].getLong("id");
            }
        }
        return 0;
    }

    /**
     * 设置申诉安排复核安排人员分录字段
     *
     * @param judgeMap 安排信息id对应的复核评委/复核员
     */
    private void setJudgeInfo(Map<Long, Map<String, Object>> judgeMap) {
        // Walks the live rows by index so each setValue targets row i. Rows whose arrangement id
        // is not in judgeMap are left as they are.
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");

        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            Long arrageInfoId = ((DynamicObject) dynamicObjectCollection.get(i)).getLong("arrangeinfo_entry.id");
            Map<String, Object> judgeInfoMap = judgeMap.get(arrageInfoId);
            if (judgeInfoMap != null) {
                DynamicObject groupObj = ((DynamicObject) dynamicObjectCollection.get(i)).getDynamicObject("group_entry");
                //复核组填写
                if (groupObj != null && groupObj.getLong("id") != 0) {
                    setJuedeNameStr("examer_entry", judgeInfoMap.get("examer_entry"), i, groupObj);
                    Long resoerId = (Long) judgeInfoMap.get("resoer_entry");
                    //存在认证小组复核员，将内部复核员信息带出，不带出外部复核员
                    if (resoerId != null && resoerId != 0) {
                        setJuedeNameStr("resoer_entry", resoerId, i, groupObj);
                    } else {
                        setJuedeNameStr("bos_resoer_entry", judgeInfoMap.get("bos_resoer_entry"), i, null);
                    }
                    //复核组为空
                } else {
                    // With no group, only the user examiners and the user resolver are filled.
                    setJuedeNameStr("bos_examer_entry", judgeInfoMap.get("bos_examer_entry"), i, groupObj);
                    setJuedeNameStr("bos_resoer_entry", judgeInfoMap.get("bos_resoer_entry"), i, groupObj);
                }
            }

        }
    }


    /**
     * Adjusts each lookup before it opens and registers a close callback whose action id is the
     * field key, so closedCallBack applies the selection.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("mulbasearrange".equals(key)) {
            // The arrangement lookup lists only arrangements that are not already in the grid, are
            // still in START_NO status, and have the current user among their activity handlers.
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // Calling setMulArrangeValue here also brings mulbasearrange back in line with the
            // rows before the list opens.
            customQFilters.add(new QFilter("id", "not in", setMulArrangeValue()));
            customQFilters.add(new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber()));
            customQFilters.add(new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
            // Sets the lookup's caption and routes its result to the mulbasearrange block of
            // closedCallBack.
            formShowParameter.setCaption(ResManager.loadKDString("选择员工", "CerAppealBatchArrangeFormPlugin_0", "tdc-caqm-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "mulbasearrange"));
        }
        if ("examer_entry".equals(key) || "resoer_entry".equals(key)) {
            int currentRow = getModel().getEntryCurrentRowIndex("appealentity");
            DynamicObject group_entry = (DynamicObject) getModel().getValue("group_entry", currentRow);
            // The group-member lookups need a group, so the lookup is cancelled with a tip when
            // the current row has none.
            if (group_entry == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "CerAppealArrangePlugin_0", "tdc-caqm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The member lists are limited through ArrangeService.filterExamer for this group.
            Long cerGroupId = group_entry.getLong("id");
            if ("examer_entry".equals(key)) {
                setExamerFilter(formShowParameter, cerGroupId, "examer_entry");
            }
            if ("resoer_entry".equals(key)) {
                DynamicObject resoerDy = (DynamicObject) getModel().getValue("resoer_entry", currentRow);
                setResoerFilter(formShowParameter, cerGroupId, "resoer_entry");
            }
        }
        // The user lookups show only entries whose isforbidden flag is false.
        if ("bos_examer_entry".equals(key) || "bos_resoer_entry".equals(key)) {
            QFilter statusQFilter = new QFilter("isforbidden", "=", Boolean.FALSE);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        }
    }

    /**
     * 设置复核评委下拉框显示
     *
     * @param showParameter 表单
     * @param cerGroupId    认证小组id
     * @param actionId      标签
     */
    private void setExamerFilter(ListShowParameter showParameter, Long cerGroupId, String actionId) {
        // A group id of 0 skips the member filter, but the callback is still registered.
        if (cerGroupId != 0) {
            ArrangeService.filterExamer(cerGroupId, showParameter);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    /**
     * 设置复核员信息
     *
     * @param showParameter 表单
     * @param cerGroupId    认证小组id
     * @param actionId      标签
     */
    private void setResoerFilter(ListShowParameter showParameter, Long cerGroupId, String actionId) {
        // Resolvers use the same member filter as examiners, applied whatever the group id;
        // beforeF7Select only calls this with a non-null group.
        ArrangeService.filterExamer(cerGroupId, showParameter);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each block below handles one action id set in beforeF7Select or itemClick. The ids are
        // all different, so at most one block does any work per call.
        FormCommonService FORM_SERVICE = new FormCommonService();
        String actionId = closedCallBackEvent.getActionId();
        if ("mulbasearrange".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            // Closing the arrangement lookup without choosing anything leaves the rows and the
            // cache unchanged.
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // The field receives the returned selection. setArrangeDetailEntry then compares it
            // with the cached rows, deletes rows no longer chosen and appends new ones, and
            // returns the ids that were already cached.
            getModel().setValue("mulbasearrange", primaryIds.toArray(new Object[0]));
            Set<Long> oldArrangeIdSet = setArrangeDetailEntry(ARRANGEINFO_FIELDS);
            List<Long> ids = primaryIds.stream().map(k -> Long.parseLong(k.toString())).collect(Collectors.toList());
            DynamicObject[] arrangeObjs = ArrangeService.getNoStartAppealArrangeData(ids);
            // If an id appears twice, the first record is kept. Only rows new in this round, whose
            // ids are not in oldArrangeIdSet, get their appeal and judges filled, so existing rows
            // keep the user's edits.
            Map<Long, DynamicObject> arrangeMap = Arrays.stream(arrangeObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
            DynamicObjectCollection empCollection = getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
            AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
            // Change events are held back between beginInit and endInit, so setJuedeNameStr writes
            // the readable text itself instead of relying on propertyChanged.
            model.beginInit();
            for (int i = 0; i < empCollection.size(); i++) {
                Long id = ((DynamicObject) empCollection.get(i)).getLong("arrangeinfo_entry.id");
                if (arrangeMap.get(id) != null && !oldArrangeIdSet.contains(id)) {
                    DynamicObject arrangeinfo = arrangeMap.get(id);
                    getModel().setValue("cerappeal_entry", arrangeinfo.getLong("cerappeal.id"), i);
                    DynamicObjectCollection examerEntity = arrangeinfo.getDynamicObjectCollection("examerentity");
                    DynamicObject groupObj = arrangeinfo.getDynamicObject("appealgroup");
                    //复核组填写
                    if (groupObj != null && groupObj.getLong("id") != 0) {
                        setJuedeNameStr("examer_entry", examerEntity.stream().map(d -> d.getLong("cergroupviewid")).toArray(Long[]::new), i, groupObj);
                        Long resoerId = arrangeinfo.getLong("resolutemem.id");
                        //小组复核员不存在时，根据外部复核员或员工复核员查找小组成员
                        if (resoerId == 0) {
                            resoerId = getCerMemberIdByCttresoer(arrangeinfo);
                        }
                        if (resoerId != 0) {
                            setJuedeNameStr("resoer_entry", resoerId, i, groupObj);
                        } else {
                            setJuedeNameStr("bos_resoer_entry", arrangeinfo.getLong("resoluteuser.id"), i, null);
                        }
                        //复核组为空
                    } else {
                        setJuedeNameStr("bos_examer_entry", examerEntity.stream().map(d -> d.getLong("entityexamerbosuser.id")).toArray(Long[]::new), i, groupObj);
                        setJuedeNameStr("bos_resoer_entry", arrangeinfo.getLong("resoluteuser.id"), i, groupObj);
                    }

                }
            }
            // The grid is redrawn and cached before refresh, so any rebuild from the cache sees
            // the new rows.
            model.endInit();
            this.getView().updateView("appealentity");
            cacheArrangeInfoEntry();

            this.getView().invokeOperation("refresh");
        }
        if ("examer_entry".equals(actionId)) {
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            // The selection is applied only when the dialog closed with btnok. The return data map
            // must be present.
            if (!"btnok".equals(returnData.get("btn"))) {
                return;
            }
            Object[] pkIds = (Object[]) (Object[]) returnData.get("pkIds");
            // More than 20 picks shows a tip and drops the whole selection, so 21 ids set nothing
            // while 20 are accepted.
            if (this.isExceedExamerMaxNum(pkIds.length)) {
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            // This setValue is outside beginInit, so propertyChanged runs and rebuilds
            // all_examer_entry for the row.
            this.getView().getModel().setValue("examer_entry", pkIds, currentRow);
        }
        if ("bos_examer_entry".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // The user-examiner pick follows the same 20-entry limit as the group-member pick.
            if (this.isExceedExamerMaxNum(primaryIds.size())) {
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getView().getModel().setValue("bos_examer_entry", primaryIds.toArray(), currentRow);
        }
        if ("resoer_entry".equals(actionId)) {
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if (!"btnok".equals(returnData.get("btn"))) {
                return;
            }
            Object[] pkIdArray = (Object[]) (Object[]) returnData.get("pkIds");
            // Only the first picked id is used, and an empty pick writes 0L, which clears the
            // resolver.
            Object resoerId = ArrayUtils.isEmpty(pkIdArray) ? 0L : pkIdArray[0];
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            this.getView().getModel().setValue("resoer_entry", resoerId, currentRow);
        }
        if ("bos_resoer_entry".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex("appealentity");
            // Only the first selected user becomes the resolver.
            this.getView().getModel().setValue("bos_resoer_entry", primaryIds.get(0), currentRow);
        }
        if ("quickarrange".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The quick-arrange modal returns one set of values, and each is copied to every row,
            // overwriting group, judges and text alike. A null or empty result changes nothing.
            if (returnData != null && returnData.size() > 0) {
                // 设置禁止数据变化
                FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"appealentity"});
                DynamicObjectCollection examerEntity = getModel().getEntryEntity("appealentity");
                AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
                // Because events are held back, the new group does not clear the judges written
                // after it, and the two text fields are copied from the returned data instead of
                // being recomputed.
                model.beginInit();
                for (int i = 0; i < examerEntity.size(); i++) {
                    getModel().setValue("reviewform_entry", returnData.get("reviewform_entry"), i);
                    getModel().setValue("reviewbegintime_entry", returnData.get("reviewbegintime_entry"), i);
                    getModel().setValue("reviewduration_entry", returnData.get("reviewduration_entry"), i);
                    getModel().setValue("reviewlocation_entry", returnData.get("reviewlocation_entry"), i);
                    getModel().setValue("group_entry", returnData.get("group_entry"), i);
                    getModel().setValue("bos_examer_entry", returnData.get("bos_examer_entry"), i);
                    getModel().setValue("bos_resoer_entry", returnData.get("bos_resoer_entry"), i);
                    getModel().setValue("examer_entry", returnData.get("examer_entry"), i);
                    getModel().setValue("resoer_entry", returnData.get("resoer_entry"), i);
                    getModel().setValue("all_examer_entry", returnData.get("all_examer_entry"), i);
                    getModel().setValue("all_resoer_entry", returnData.get("all_resoer_entry"), i);
                    getModel().setValue("judgeseval", returnData.get("judgeseval"), i);
                    getModel().setValue("resocontent", returnData.get("resocontent"), i);
                }
                model.endInit();
                this.getView().updateView("appealentity");
                //安排分录处理在最后（添加到缓存）
                cacheArrangeInfoEntry();
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Returns true and shows a tip when more than 20 examiners are chosen; exactly 20 passes.
     */
    private boolean isExceedExamerMaxNum(int examerNum) {
        if (examerNum > COUNT_LIMIT) {
            this.getView().showTipNotification(ResManager.loadKDString("复核评委最大数量不得超过{0}个。", "ExamArrangeBatchFormPlugin_5", "tdc-caqm-formplugin", COUNT_LIMIT));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Brings the grid in line with mulbasearrange, using the cached rows as the previous state.
     * Cached ids no longer selected lose their rows, and selected ids missing from the cache get
     * new rows built from the arrangement record. Returns the cached ids, or an empty set, so the
     * caller can tell new rows from kept ones. A missing cache counts as having no previous rows.
     */
    private Set<Long> setArrangeDetailEntry(String[] fields) {
        String oldArrangeEntryBoStr = (String) this.getPageCache().get("batchArrangeEntryBoCache");
        List<BatchArrangeEntryBo> oldArrangeBos = oldArrangeEntryBoStr == null ? new ArrayList() : (List<BatchArrangeEntryBo>) SerializationUtils.deSerializeFromBase64(oldArrangeEntryBoStr);
        // Grouping by id tolerates duplicate cached entries, since only the presence of a key is
        // checked.
        Map<Long, List<BatchArrangeEntryBo>> oldArrangeBoMap = oldArrangeBos.stream().collect(Collectors.groupingBy(BatchArrangeEntryBo::getArrangeInfoId));
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();//获取模型
        model.beginInit();//开始初始化，在功能区添加分录行时候必用行
        TableValueSetter vs = new TableValueSetter(fields);
        DynamicObjectCollection mulbasearrange = getModel().getDataEntity(true).getDynamicObjectCollection("mulbasearrange");//获取选中的申诉安排数据
        Set<Long> currentIds = mulbasearrange.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());
        List<Long> oldIds = oldArrangeBos.stream().map(BatchArrangeEntryBo::getArrangeInfoId).collect(Collectors.toList());
        List<Integer> needDeleteRow = new ArrayList<>(8);
        //删除行
        for (int i = 0; i < oldIds.size(); i++) {
            // The position i in the cached list is used as the grid row index, which relies on the
            // cache listing rows in grid order, as cacheArrangeInfoEntry writes them. For example,
            // cached [5, 9, 12] with 9 no longer selected deletes row 1.
            if (HRCollUtil.isNotEmpty(oldIds) && !currentIds.contains(oldIds.get(i))) {
                needDeleteRow.add(i);
            }
        }
        if (HRCollUtil.isNotEmpty(needDeleteRow)) {
            // All indexes are collected from the cache first and deleted in a single call.
            int[] deleteRow = new int[needDeleteRow.size()];
            for (int i = 0; i < needDeleteRow.size(); i++) {
                deleteRow[i] = needDeleteRow.get(i);
            }
            model.deleteEntryRows("appealentity", deleteRow);
        }

        //增加行
        for (DynamicObject arrangeInfoDy : mulbasearrange) {
            Long arrangeInfoId = arrangeInfoDy.getLong("fbasedataid_id");
            // New rows take their values from the arrangement record held in mulbasearrange, and
            // closedCallBack fills their judges and appeal afterwards.
            if (oldArrangeBoMap.get(arrangeInfoId) == null) {
                DynamicObject dynamicObject = arrangeInfoDy.getDynamicObject("fbasedataid");
                vs.addRow(new Object[]{arrangeInfoId, dynamicObject.getLong("reviewform.id"),
                        dynamicObject.getLong("appealgroup.id"), dynamicObject.getDate("reviewbegintime"),
                        dynamicObject.getInt("reviewduration"), dynamicObject.getString("reviewlocation"),
                        dynamicObject.getBoolean("judgeseval"), dynamicObject.getString("resocontent")
                });
            }
        }
        model.batchCreateNewEntryRow("appealentity", vs);//批量创建分录行
        model.endInit();//结束初始化，事件开始触发
        this.getView().updateView("appealentity");//刷新分录
        Set<Long> oldArrangeIdSet = oldArrangeBoMap.keySet();
        return HRCollUtil.isEmpty(oldArrangeIdSet) ? new HashSet() : oldArrangeIdSet;
    }

    /**
     * 加载关联申诉安排详情
     */
    private void setArrangeDetailEntry() {
        String arrangeEntryBoStr = (String) this.getPageCache().get("batchArrangeEntryBoCache");
        // An empty or missing cache gives an empty row list.
        List<BatchArrangeEntryBo> arrangeBos = HRStringUtils.isEmpty(arrangeEntryBoStr) ? new ArrayList() : (List) SerializationUtils.deSerializeFromBase64(arrangeEntryBoStr);
        Map<Long, Map<String, Object>> judgeMap = new HashMap(8);
        List<Map<String, Object>> mapList = new ArrayList(arrangeBos.size());
        for (BatchArrangeEntryBo arrangeinfo : arrangeBos) {
            Map<String, Object> map = new HashMap(8);
            Map<String, Object> judgeInfoMap = new HashMap(8);
            map.put("arrangeinfo_entry", arrangeinfo.getArrangeInfoId());
            map.put("reviewform_entry", arrangeinfo.getReviewFormId());
            map.put("group_entry", arrangeinfo.getGroupId());
            map.put("reviewbegintime_entry", arrangeinfo.getReviewBeginTime());
            map.put("reviewduration_entry", arrangeinfo.getReviewDuration());
            map.put("reviewlocation_entry", arrangeinfo.getReviewLocation());
            map.put("judgeseval", arrangeinfo.getJudgesEval());
            map.put("resocontent", arrangeinfo.getResoContent());
            map.put("cerappeal_entry", arrangeinfo.getCerAppealId());
            //复核评委/复核员
            judgeInfoMap.put("examer_entry", arrangeinfo.getExamerIds());
            judgeInfoMap.put("bos_examer_entry", arrangeinfo.getBosExamerIds());
            judgeInfoMap.put("resoer_entry", arrangeinfo.getResoerId());
            judgeInfoMap.put("bos_resoer_entry", arrangeinfo.getBosResoerId());
            judgeMap.put(arrangeinfo.getArrangeInfoId(), judgeInfoMap);
            mapList.add(map);
        }
        //设置申诉安排分录字段
        CommonUtils.setDataForEntry(getView(), "appealentity", ARRANGEINFO_FIELDS, mapList);
        //设置复核评委/复核员
        setJudgeInfo(judgeMap);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormCommonService FORM_SERVICE = new FormCommonService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After delarrangeinfo, mulbasearrange and the cache are rebuilt from the rows that
        // remain.
        if (HRStringUtils.equals(operateKey, "delarrangeinfo")) {
            setMulArrangeValue();
            cacheArrangeInfoEntry();
        }
        // newentry opens the arrangement lookup, and rows are added by that lookup's close
        // callback.
        if ("newentry".equals(operateKey)) {
            BasedataEdit mulbasearrange = this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        // batchsubmit_check only validates. On success it asks the user to confirm, and
        // confirmCallBack runs batchsubmit_do when the answer is Yes.
        if ("batchsubmit_check".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObjectCollection empCollection = getModel().getDataEntity(true).getDynamicObjectCollection("appealentity");
            if (HRCollUtil.isEmpty(empCollection)) {
                return;
            }
            // The prompt names the first row's employee. Two or more rows use the wording that
            // adds the row count, and a single row uses the one-person wording.
            String employeeName = ((DynamicObject) empCollection.get(0)).getDynamicObject("arrangeinfo_entry").getString("employee.name");
            String confirmStr = empCollection.size() > 1 ? ResManager.loadKDString("将要启动“{0}”等{1}人的复核，确认继续？", "CerAppealBatchArrangeFormPlugin_3", "tdc-caqm-formplugin", employeeName, empCollection.size()) : ResManager.loadKDString("将要启动“{0}”的复核，确认继续？", "CerAppealBatchArrangeFormPlugin_4", "tdc-caqm-formplugin", employeeName);
            this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("batchsubmit_check"));
        }
        if ("batchsubmit_do".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 设置禁止数据变化
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"appealentity"});
            // This page-cache flag tells beforeClosed that the close follows a successful submit.
            this.getView().getPageCache().put("batchsubmit_do", "batchsubmit_do");
            getModel().setDataChanged(false);
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功", "CerAppealBatchArrangeFormPlugin_2", "tdc-caqm-formplugin"));
            this.getView().getParentView().invokeOperation("refresh");
            // Sends the parent view's pending actions, the success notice and the refresh, to the
            // client.
            this.getView().sendFormAction(this.getView().getParentView());
        }

        // addexamerbtn opens the user-examiner lookup when the row has no group and the
        // group-member lookup otherwise, so the same beforeF7Select and closedCallBack paths
        // handle the result.
        if ("addexamerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("appealentity");
            DynamicObject groupValue = (DynamicObject) getModel().getValue("group_entry", entryCurrentRowIndex);
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_examer_entry = this.getControl("bos_examer_entry");
                bos_examer_entry.click();
            } else {
                BasedataEdit examer_entry = this.getControl("examer_entry");
                examer_entry.click();
            }
        }
        // addresoerbtn chooses between the user and group-member resolver lookups in the same way.
        if ("addresoerbtn".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("appealentity");
            DynamicObject groupValue = (DynamicObject) getModel().getValue("group_entry", entryCurrentRowIndex);
            if (HRObjectUtils.isEmpty(groupValue)) {
                BasedataEdit bos_resoer_entry = this.getControl("bos_resoer_entry");
                bos_resoer_entry.click();
            } else {
                BasedataEdit resoer_entry = this.getControl("resoer_entry");
                resoer_entry.click();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService FORM_SERVICE = new FormCommonService();
        // After a submit, two more fields are marked as not changing data, and the flag is reset
        // so later closes skip this step.
        if ("batchsubmit_do".equals(this.getView().getPageCache().get("batchsubmit_do"))) {
            // 设置禁止数据变化
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"examer_entry", "appealgroup"});
            this.getView().getPageCache().put("batchsubmit_do", "");
        }
        // 设置禁止数据变化
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"mulbasearrange", "resortxt", "cttresoer", "resoentry", "empresoer", "examertxt",
                "arrangeinfo_entry", "examer_entry", "bos_examer_entry", "resoer_entry", "bos_resoer_entry", "appealentity"});

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 批量提交校验
        if ("batchsubmit_check".equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Only a Yes answer to the batchsubmit_check prompt runs the real submit.
            this.getView().invokeOperation("batchsubmit_do");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        CaqmFormService CAQM_SERVICE = new CaqmFormService();
        String key = evt.getItemKey();
        // Before the lookup opens, the field and the cache are rebuilt from the current rows, so
        // the lookup hides those arrangements and the later comparison in setArrangeDetailEntry
        // starts from them.
        if (HRStringUtils.equals(key, "addarrangeinfo")) {
            setMulArrangeValue();
            cacheArrangeInfoEntry();

            BasedataEdit mulbasearrange = this.getControl("mulbasearrange");
            mulbasearrange.click();
        }
        if ("quickarrange".equals(key)) {
            Map<String, Object> customMap = new HashMap<>();
            // The modal opens with source set to appeal. Its action id is the item key, so the
            // result goes to the quickarrange block of closedCallBack.
            customMap.put("source", "appeal");
            CAQM_SERVICE.commShowForm("caqm_quickarrange", customMap, this, OperationStatus.ADDNEW, ShowType.Modal,
                    key, null, new FormShowParameter());
        }
    }
}
