/*
 * Resets a certification application to await a fresh review when a workflow notifies this plugin.
 * The application is found from the workflow business key. Its certification status and audit
 * status are overwritten and then saved.
 */
package kd.tdc.caqm.formplugin.web.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.ActvStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;

/**
 * 认证审核结果为【不通过】时，将认证申请单重置为待重新认证
 */
public class CerAuditRejectPlugin implements IWorkflowPlugin {
    private static final Log logger = LogFactory.getLog(CerAuditRejectPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        new MessageService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

        // The business key must be the numeric application id. A non-numeric key makes
        // Long.parseLong throw before anything is loaded or changed.
        long applyid = Long.parseLong(execution.getBusinessKey());
        logger.info("CerAuditRejectPlugin notify applyid = " + applyid);
        // Only id and the two status fields are loaded, which is all that is changed and written
        // back by updateOne below.
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,actvstatus,cerauditstatus", applyid);
        applyInfo.set("actvstatus", ActvStatusEnum.CER_RESAUDIT.getNumber());//认证状态更改为【待重新认证】
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.TO_AUDIT.getCode());//审核状态更改为【待审核】
        APPLY_SERVICE.updateOne(applyInfo);

        List<Long> approvers = execution.getCurrentApprover();
        if (approvers.size() > 0){
        }
    }
}
