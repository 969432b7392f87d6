/*
 * Review list for qualification applications. It shows only applications in the not-reviewed,
 * stopped or done states on which the current user is an activity handler. Pass, fail and reject
 * run in stages through three form services. beforeDoOperation calls their validators, a
 * confirmation dialog collects the opinion, closedCallBack starts the matching operation with that
 * opinion as the qualopinion option, and afterDoOperation refreshes the list. The handler-name
 * column is also formatted, and an employee link is blocked when the row's status has become
 * empty.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchNoPassFormService;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchPassFormService;
import kd.tdc.caqm.formplugin.web.formservice.QualBatchRejectFormService;

/**
 * @Description 资质认证申请审核列表插件
 */
public final class QualExamineListPlugin extends HRCoreBaseList {

    private static final String DO_OP_PASS = "listpass_do";
    private static final String DO_OP_NOPASS ="listsnopass_do";
    private static final String DO_OP_REJECT = "listreject_do";


    private static final String FIELD_ARRANGEHANDLERS_BASEID = "qualhandlers.fbasedataid";

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is handed to CaqmFormService together with the employee photo and employee
        // name field keys.
        CaqmFormService  FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("employee.headsculpture", "employee.name").collect(Collectors.toList()));
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are applied first; the status, handler and version filters below are
        // appended to the same list, so rows must meet them as well.
        super.setFilter(setFilterEvent);

        //添加列表过滤条件：单据状态为 未审核/已终止/已完成
        setFilterEvent.getQFilters().add(new QFilter("qualstatus", "in", Stream.of(QualExamStatusEnum.QUALEXAM_NO.getNumber(), QualExamStatusEnum.QUALEXAM_STOP.getNumber(), QualExamStatusEnum.QUALEXAM_DONE.getNumber()).collect(Collectors.toList())));
        //添加列表过滤条件：审核人员为当前登录人
        setFilterEvent.getQFilters().add(new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
        // 增加资格/等级的版本过滤
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerstand","cerapply.cerstand.id"});
        // The level filter mirrors the qualification filter above; each passes both the field key
        // and its id key to its helper.
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerlevel","cerapply.cerlevel.id"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        // When a qualification is picked in the filter panel the version filter is removed, while
        // level picks get a current-version filter keyed by the level's field, id and name.
        super.filterContainerBeforeF7Select(args);
        // 在选择资格时，移除版本过滤
        QualiStandFilterHelper.removeVersionFilterForF7(args, new String[]{"cerapply.cerstand", "cerapply.cerstand.id"});
        // 初始化认证等级过滤
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[]{"cerapply.cerlevel", "cerapply.cerlevel.id", "cerapply.cerlevel.name"});
    }

    public void packageData(PackageDataEvent eve) {
        Object esource = eve.getSource();
        // Only column cells are formatted, and among them only the handler-name column.
        if (esource instanceof ColumnDesc) {
            ColumnDesc source = (ColumnDesc) eve.getSource();
            String fieldKey = source.getFieldKey();
            if ("qualhandlers.name".equals(fieldKey)) {
                DynamicObject rowData = eve.getRowData();
                DynamicObjectCollection handler = (DynamicObjectCollection) rowData.get("qualhandlers");
                List<String> names = new ArrayList<>();
                // Each handler is shown as name, a space and its number, and entries are joined
                // with semicolons, so handlers A numbered 001 and B numbered 002 display as "A
                // 001;B 002".
                for (DynamicObject item : handler) {
                    DynamicObject per = item.getDynamicObject("fbasedataid");
                    String number = per.getString("number");
                    String name = per.getString("name");
                    names.add(name+" "+number);
                }
                String peopleName = StringUtils.join(names.toArray(), ";");
                eve.setFormatValue(peopleName);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final QualBatchPassFormService  qualBatchPassFormService = new QualBatchPassFormService();
        final QualBatchNoPassFormService  qualBatchNoPassFormService = new QualBatchNoPassFormService();
        final QualBatchRejectFormService  qualBatchRejectFormService  = new QualBatchRejectFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refresh is keyed to consent, terminate and listreject_do, and each key is routed to
        // the service for the same outcome together with this plugin.
        if ("consent".equals(operateKey)){//通过
            qualBatchPassFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        if ("terminate".equals(operateKey)){//不通过
            qualBatchNoPassFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        if (DO_OP_REJECT.equals(operateKey)){//驳回
            qualBatchRejectFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        QualBatchPassFormService  qualBatchPassFormService = new QualBatchPassFormService();
        QualBatchNoPassFormService  qualBatchNoPassFormService = new QualBatchNoPassFormService();
        QualBatchRejectFormService  qualBatchRejectFormService  = new QualBatchRejectFormService();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Validation runs before terminate, consent and listreject_do; each service receives the
        // operation key it checks and this plugin.
        if ("terminate".equals(operateKey)) {//审核不通过调用校验
            qualBatchNoPassFormService.callValidatorBeforeDoOperation(args,"terminate",this);
        }
        if ("consent".equals(operateKey)) {//审核通过调用校验
            qualBatchPassFormService.callValidatorBeforeDoOperation(args,"consent",this);
        }
        if (DO_OP_REJECT.equals(operateKey)) {//驳回调用校验
            qualBatchRejectFormService.callValidatorBeforeDoOperation(args,DO_OP_REJECT,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final QualBatchPassFormService qualBatchPassFormService = new QualBatchPassFormService();
        final QualBatchNoPassFormService   qualBatchNoPassFormService = new QualBatchNoPassFormService();
        final QualBatchRejectFormService qualBatchRejectFormService =new QualBatchRejectFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means the dialog was closed without a successful confirm, so no operation
        // is started.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        OperateOption option  = OperateOption.create();
        // The confirmation dialog returns a map whose details entry carries the review opinion.
        Map<String, Object> result = (Map<String, Object>) returnData;
        // Each action id maps to one operation: confirmnopass to terminate, confirmpass to
        // consent, and confirmreject to listreject_do. In each case the opinion travels as the
        // qualopinion variable of the operation option.
        if (actionId.equals("confirmnopass")) {
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchNoPassFormService.doOperationClosedCallBack(returnData, "terminate", this, option);
        }
        if (actionId.equals("confirmpass")) {
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchPassFormService.doOperationClosedCallBack(returnData, "consent", this,option);
        }
        if (actionId.equals("confirmreject")) {
            option.setVariableValue("qualopinion", String.valueOf(result.get("details")));
            qualBatchRejectFormService.doOperationClosedCallBack(returnData,DO_OP_REJECT,this,option);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        // Only clicks on the employee name link are checked; other links proceed unchanged.
        if (StringUtils.equals("employee_name", args.getHyperLinkClickEvent().getFieldName())){
            //校验当前单据的审核状态，若为空，则给出提示“当前单据状态已发生变更，请重新打开页面”并取消后续操作
            DynamicObject dynamicObject = QUAL_SERVICE.queryQualById("id,qualstatus", Long.valueOf(this.getFocusRowPkId().toString()));
            // An empty status cancels the click and shows a notification instead of opening the
            // record.
            if( HRStringUtils.isEmpty(dynamicObject.getString("qualstatus")) ){
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "QualExamineListPlugin_0",
                        "tdc-caqm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }



}
