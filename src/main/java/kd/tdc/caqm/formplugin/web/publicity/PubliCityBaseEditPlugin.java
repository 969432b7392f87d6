/*
 * Edit-form plugin for a publicity bill: it fills the employee rows from result ids passed in on
 * opening, limits and handles the F7 pickers, and keeps two multi-select fields in step with their
 * entry grids. Each multi-select field has a grid with the same ids: emppubmuldata with
 * empentryentity.publicityresult, and adminorgvidmul with orgentryentity.adminorgvid.
 * ControlDataSynUtils copies the ids one way or the other at each point where either side can
 * change. Submit is a two-pass flow. The page-cache flag "submit_check" is shared by
 * beforeDoOperation and confirmCallBack, so a confirmed resubmit can pass without a second prompt.
 * A page-cache flag "enddate" stops propertyChanged from reprocessing its own change to the end
 * date.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.PrintFormService;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.common.utils.ControlDataSynUtils;

/**
 * <h1>编辑插件<h1/>
 */

public final class PubliCityBaseEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener,
        AfterF7SelectListener, PublicityConstants {

    /**
     * 初始化日志
     */
    private static final Log logger = LogFactory.getLog(PubliCityBaseEditPlugin.class);

    /**
     * Hooks up the pickers before any F7 can open. emppubmuldata and pubtemplte get their list
     * filters in beforeF7Select. adminorgvidmul gets afterF7Select, which copies the chosen orgs
     * into the org grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //公示人基础资料添加F7选择监听
        MulBasedataEdit emp = this.getControl("emppubmuldata");
        emp.addBeforeF7SelectListener(this);
        //适用组织基础资料添加F7选择监听
        MulBasedataEdit adminOrg = this.getControl("adminorgvidmul");
        adminOrg.addAfterF7SelectListener(this);
        //添加公示模板F7选择监听
        BasedataEdit pubTemplete = this.getControl("pubtemplte");
        pubTemplete.addBeforeF7SelectListener(this);
        //添加业务组织F7选择监听
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        //添加按钮点击事件
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1");
        //打印预览按钮监听
        this.addClickListeners("showtemplete");
    }

    /**
     * Prefill runs only when the caller passed a non-empty "primaryId" list. It also needs the
     * page-cache entry built from "empentryentity" and "EntryCache" to be empty, so an existing
     * cached grid is not rebuilt.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> ids = (List<Long>) customParams.get("primaryId");
        String cache = this.getPageCache().get(CommUtils.appendStr(new String[]{"empentryentity", "EntryCache"}));
        if (HRCollUtil.isNotEmpty(ids) && HRStringUtils.isEmpty(cache)) {
            PublicityDomainService domainService = new PublicityDomainService();
            // Only results still in WAIT or RE_WAIT status are loaded, so ids that have already
            // moved on are dropped. If none qualify, the field is set to an empty id array.
            DynamicObject[] defaultArray = domainService.bResultQuery(
                    "id,publicitystatus,employee,changeresult,changedescription,org,cerapply,cerstand,cerlevel",
                    new QFilter[]{new QFilter("id", "in", ids),
                            new QFilter("publicitystatus", "in", Lists.newArrayList(PublicResultStatusEnum.WAIT.getNumber(),
                                    PublicResultStatusEnum.RE_WAIT.getNumber()))}
            );
            // The surviving ids are first written into the multi-select field and spread into one
            // grid row each. The grid is then copied back into the field, so both hold the same
            // set before the rows are filled.
            Long[] resultIds = Arrays.stream(defaultArray).map(d -> d.getLong("id")).toArray(Long[]::new);
            this.getModel().setValue("emppubmuldata", resultIds);
            new ControlDataSynUtils().mulBaseEditToEntry(this, "emppubmuldata", new String[]{"id"}, "empentryentity",
                    new String[]{"publicityresult"});
            new ControlDataSynUtils().entryToMulBaseEdit(this, "emppubmuldata", "empentryentity", "publicityresult");
            // Maps result id to its queried object, keeping the first on a duplicate id.
            // setEmpEntityValue fills each grid row from this map.
            Map<Long, DynamicObject> empEntryMap = Arrays.stream(defaultArray)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));
            DynamicObjectCollection empEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("empentryentity");
            PublicityApplicationService service = new PublicityApplicationService();
            service.setEmpEntityValue(empEntryMap, empEntity, null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置提交信息的显示
        setBillMsgFlexVisible();
        setButtonVisible();
    }

    /**
     * 设置提交，驳回信息的显示
     */
    private void setBillMsgFlexVisible() {
        // 获取单据状态
        String publicityStatus = this.getModel().getDataEntity().getString("publicitystatus");
        if (HRStringUtils.isEmpty(publicityStatus)) {
            // 隐藏billmsgflex面板
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }

        // 先都隐藏，根据状态再显示
        this.getView().setVisible(Boolean.FALSE, "submiter", "submittime",
                "pubdonetime", "rejecter", "rejecttime", "rejectdesc");

        if (CommUtils.anyMatchStr(publicityStatus, new String[]{
                PublicBillStatusEnum.PUBLICITY_DOING.getNumber(), PublicBillStatusEnum.TIME_NOT_UP.getNumber()})) {
            this.getView().setVisible(Boolean.TRUE, "submiter", "submittime");
        } else if (CommUtils.anyMatchStr(publicityStatus,
                new String[]{PublicBillStatusEnum.PUBLICITY_DONE.getNumber()})) {
            this.getView().setVisible(Boolean.TRUE, "submiter", "pubdonetime");
        } else if (CommUtils.anyMatchStr(publicityStatus, new String[]{PublicBillStatusEnum.REJECTION.getNumber()})) {
            this.getView().setVisible(Boolean.TRUE, "rejecter", "rejecttime", "rejectdesc");
        }

        // 显示整个billmsgflex面板
        this.getView().setVisible(Boolean.TRUE, "billmsgflex");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // showtemplete is cancelled with a tip when no template is chosen. A first submit, when
        // the flag is not "true", is cancelled and replaced by the submit_check operation plus a
        // confirm box. An empty employee grid skips this and lets submit run straight away.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        //单据打印前触发
        if ("showtemplete".equals(operKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject manageprinttplObj = dataEntity.getDynamicObject("pubtemplte");
            if (HRObjectUtils.isEmpty(manageprinttplObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择公示模板。",
                        "PubliCityBaseEditPlugin_13", "tdc-caqm-formplugin"));
                args.setCancel(true);
            }
        }
        String submitFlag = this.getView().getPageCache().get("submit_check");
        if (CommUtils.anyMatchStr(operKey, new String[]{"submit"}) && !"true".equals(submitFlag)) {
            DynamicObjectCollection empCollection = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("empentryentity");
            if (HRCollUtil.isEmpty(empCollection)) {
                return;
            }
            // Cancel comes before invokeOperation. If submit_check fails, no flag is set, no box
            // is shown and the submit stays cancelled.
            args.setCancel(true);
            OperationResult result = this.getView().invokeOperation("submit_check");
            if (result.isSuccess()) {
                String confirmStr;
                // The message names the first row's employee. With three rows it uses the count
                // variant with 3; with one row it uses the single-name text.
                String personName = empCollection.get(0).getDynamicObject("publicityresult").getString("employee.name");
                if (empCollection.size() > 1) {
                    confirmStr = ResManager.loadKDString("将要发起”{0}“等{1}人的公示，请确认是否继续？",
                            "PubliCityBaseEditPlugin_9", "tdc-caqm-formplugin",
                            personName, empCollection.size());
                } else {
                    confirmStr = ResManager.loadKDString("将要发起”{0}“的公示，请确认是否继续？",
                            "PubliCityBaseEditPlugin_10", "tdc-caqm-formplugin",
                            personName);
                }
                // The flag is set only after submit_check succeeds. The nested submit_check call
                // runs through this method's else branch and clears the flag, so the flag must be
                // set after it.
                this.getView().getPageCache().put("submit_check", "true");
                this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("submit_check"));
            }
        } else {
            // Any other operation, including the confirmed resubmit, clears the flag. A stale
            // "true" therefore can never let a later submit skip the confirm box.
            this.getView().getPageCache().put("submit_check", null);
        }
    }

    /**
     * After a successful preview, the template's printtplid gives the print file id. The PDF URL
     * is built for caqm_publicitybill with this bill's pk as the single "ids" entry. When
     * billstatus is "A", the current entity is first written through bBillUpdate.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("showtemplete".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject manageprinttplObj = dataEntity.getDynamicObject("pubtemplte");
            DynamicObject pubFileDy = manageprinttplObj.getDynamicObject("printtplid");
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if ("A".equals(billStatus)) {
                PublicityDomainService pd = new PublicityDomainService();
                pd.bBillUpdate(new DynamicObject[]{this.getModel().getDataEntity()});
            }
            List<Object> selectList = Lists.newArrayList(dataEntity.getPkValue());
            Map<String, Object> extParam = new HashMap<>(16);
            extParam.put("ids", selectList);
            PrintFormService printFormService = new PrintFormService();
            String pdfURL = printFormService.buildPdfURL(this.getView().getPageId(), "caqm_publicitybill", extParam, pubFileDy.getString("id"));
            printFormService.previewFile(this, pdfURL);
        }
        if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // After a successful submit, the form closes. If it has a parent, the parent gets a
            // success tip and a refresh. sendFormAction then pushes those queued parent actions to
            // the client.
            this.getView().invokeOperation("close");
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PubliCityBaseEditPlugin_11", "tdc-caqm-formplugin"));
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 公示人、公示模板 F7 选择前增加过滤条件：公示人只能选待公示和重新待公示的结果，公示模板只能选公示单的启用模板
     *
     * @param beforeF7SelectEvent 点击
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds filters to the list that the F7 opens. Results can be picked only in WAIT or
        // RE_WAIT status. Templates can be picked only if they belong to caqm_publicitybill and
        // have enable "1".
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        this.getView().getEntityId();
        if ("emppubmuldata".equals(name)) {
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("publicitystatus", "in", Lists.newArrayList(PublicResultStatusEnum.WAIT.getNumber(),
                    PublicResultStatusEnum.RE_WAIT.getNumber())));
            // The result selection comes back through closedCallBack under action id
            // "emppubmuldata", where the grid rows are rebuilt and filled.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "emppubmuldata"));
        }
        if ("pubtemplte".equals(name)) {
            formShowParameter.setCaption(ResManager.loadKDString("公示模板", "PubliCityBaseEditPlugin_12", "tdc-caqm-formplugin"));
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("billformid", "in", Lists.newArrayList("caqm_publicitybill")));
            qFilters.add(new QFilter("enable", "=", "1"));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the org picker is handled here. The chosen org ids are spread into orgentryentity
        // rows as adminorgvid.
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("adminorgvidmul".equals(key)) {
            new ControlDataSynUtils().mulBaseEditToEntry(this, "adminorgvidmul", new String[]{"id"},
                    "orgentryentity", new String[]{"adminorgvid"});
        }
    }

    /**
     * 关闭之后的回调
     *
     * @param closedCallBackEvent 关闭
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // For the employee picker, a cancelled or empty selection returns and leaves field and
        // grid as they were. Otherwise the field gets the new ids, the rows are rebuilt, and each
        // row is filled from the queried results. This query has no status filter because the F7
        // list already applied one. updateView then redraws the grid with the filled values.
        String actionId = closedCallBackEvent.getActionId();
        List<Object> primaryIds = new ControlDataSynUtils().getCallBackSelectIds(closedCallBackEvent);
        if ("emppubmuldata".equals(actionId)) {
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            this.getModel().setValue("emppubmuldata", primaryIds.toArray());
            new ControlDataSynUtils().mulBaseEditToEntry(this, "emppubmuldata", new String[]{"id"},
                    "empentryentity", new String[]{"publicityresult"});
            PublicityDomainService domainService = new PublicityDomainService();
            DynamicObject[] defaultArray = domainService.bResultQuery(
                    "id,publicitystatus,employee,changeresult,changedescription,org,cerapply,cerstand,cerlevel",
                    new QFilter[]{new QFilter("id", "in", primaryIds)}
            );
            Map<Long, DynamicObject> empEntryMap = Arrays.stream(defaultArray)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1));
            DynamicObjectCollection empEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("empentryentity");
            PublicityApplicationService service = new PublicityApplicationService();
            service.setEmpEntityValue(empEntryMap, empEntity, null);
            this.getView().updateView("empentryentity");
        }
    }

    /**
     * Before an add, the grid is copied into the field so the F7 opens with the rows already
     * present, and click() opens the picker. After a delete, the same copy makes the field match
     * the rows that are left.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取点击按钮标识
        String key = evt.getItemKey();
        if (HRStringUtils.equals(key, "addorg")) {
            //适用组织增行
            new ControlDataSynUtils().entryToMulBaseEdit(this, "adminorgvidmul", "orgentryentity", "adminorgvid");
            BasedataEdit org = this.getControl("adminorgvidmul");
            org.click();
        }
        if (HRStringUtils.equals(key, "delorg")) {
            //适用组织删行
            new ControlDataSynUtils().entryToMulBaseEdit(this, "adminorgvidmul", "orgentryentity", "adminorgvid");
        }
        if (HRStringUtils.equals(key, "addemp")) {
            //公示人增行
            new ControlDataSynUtils().entryToMulBaseEdit(this, "emppubmuldata", "empentryentity", "publicityresult");
            BasedataEdit emp = this.getControl("emppubmuldata");
            emp.click();
        }
        if (HRStringUtils.equals(key, "delemp")) {
            //公示人删行
            new ControlDataSynUtils().entryToMulBaseEdit(this, "emppubmuldata", "empentryentity", "publicityresult");
        }

    }

    /**
     * Keeps the two dates ordered through each picker's min and max. If begindate is cleared, the
     * end picker's minimum drops to a fixed floor; a parse failure there is only logged. If
     * enddate is cleared, the begin picker's maximum goes back to the system maximum date.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (CommUtils.anyMatchStr(name, new String[]{"begindate", "enddate"})) {
            Date beginDate = this.getModel().getDataEntity().getDate("begindate");
            Date endDate = this.getModel().getDataEntity().getDate("enddate");
            DateEdit beginDateEdit = this.getControl("begindate");
            DateEdit endDateEdit = this.getControl("enddate");
            if ("begindate".equals(name)) {
                if (beginDate == null) {
                    try {
                        endDateEdit.setMinDate(HRDateTimeUtils.parseDate("1900-12-31"));
                    } catch (ParseException parseException) {
                        logger.error(parseException.getMessage());
                    }
                    return;
                }
                endDateEdit.setMinDate(beginDate);
            }
            // setValue on enddate fires this method again. The "true" flag makes that second call
            // skip the shift and clear the flag, so the date moves forward by only one
            // day-less-a-second. A begindate change while the flag is "true" also clears it.
            String endDateStr = this.getPageCache().get("enddate");
            if ("enddate".equals(name) && !"true".equals(endDateStr)) {
                if (endDate == null) {
                    beginDateEdit.setMaxDate(HRDateTimeUtils.getSysMaxDate());
                    return;
                }
                this.getView().getPageCache().put("enddate", "true");
                // 结束日期取当天最后一秒
                Date date = new Date(endDate.getTime() + 1000 * 60 * 60 * 24 - 1000);
                this.getModel().setValue("enddate", date);
                beginDateEdit.setMaxDate(date);
            } else if ("true".equals(endDateStr)) {
                this.getView().getPageCache().put("enddate", null);
            }
        }
        if ("pubtemplte".equals(name)) {
            setButtonVisible();
        }
    }

    /**
     * The preview button is shown only while a template is chosen. This runs after binding and on
     * every pubtemplte change.
     */
    private void setButtonVisible() {
        DynamicObject templeteObj = this.getModel().getDataEntity().getDynamicObject("pubtemplte");
        Boolean visible = templeteObj == null ? Boolean.FALSE : Boolean.TRUE;
        this.getView().setVisible(visible, "showtemplete");
    }

    /**
     * 二次确认
     *
     * @param messageBoxClosedEvent 本体
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("submit_check".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("submit");
            } else {
                this.getView().getPageCache().put("submit_check", null);
            }
        }
    }

    /**
     * 关闭前将指定字段标记为未修改
     *
     * @param e 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The listed fields are marked as not changed before the close goes ahead. Values set by
        // the prefill, the sync and the date shift are then not counted as user edits when the
        // form checks for unsaved data.
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{
                "adminorgvidmul", "emppubmuldata", "publicitynum", "pubtitle", "pubstatus", "pubcontent", "email"
                , "phonenum", "address", "publisher", "currentday"
                , "emppublicitystatus", "relresult", "empchangeresult", "empchangedescription"});

    }
    
}
