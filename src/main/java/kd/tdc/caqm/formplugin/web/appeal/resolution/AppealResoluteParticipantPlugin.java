/*
 * Supplies the participants of a workflow step. The process business key is read as an appeal ID,
 * and the arrange bill for that appeal is fetched with only its resoluteuser field. The user held
 * there becomes the sole participant. The returned list holds at most one user ID, and it is empty
 * when no bill is found or when the user is missing or has ID 0.
 */
package kd.tdc.caqm.formplugin.web.appeal.resolution;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;

/**
 * @desc: 审理工作流参与者
 */
public class AppealResoluteParticipantPlugin implements IWorkflowPlugin {

    private static final Log LOG = LogFactory.getLog(AppealResoluteParticipantPlugin.class);

    @Override
    public List<Long> calcUserIds(AgentExecution execution) {
        List<Long> userIds = new ArrayList<>();
        // 获取流程业务关联单据的主键（申诉单ID）
        String businessKey = execution.getBusinessKey();
        LOG.info("AppealResoluteParticipantPlugin calcUserIds, businessKey={}", businessKey);
        IAppealArrangeApplicationService arrangeService = IAppealArrangeApplicationService.getInstance();
        // Long.parseLong throws if the business key is not a plain number, so the process must be
        // bound to a numeric appeal ID.
        DynamicObject arrangeBill = arrangeService.queryByAppealId("resoluteuser.id", Long.parseLong(businessKey));
        if (arrangeBill == null) {
            LOG.warn("AppealResoluteParticipantPlugin: arrangeBill is null");
            return userIds;
        }
        // 裁定人
        DynamicObject bosUser = arrangeBill.getDynamicObject("resoluteuser");
        if (bosUser != null) {
            long userId = bosUser.getLong("id");
            if (userId != 0L) {
                userIds.add(userId);
            }
        }
        LOG.info("AppealResoluteParticipantPlugin calcUserIds result, appealId={}, userIds={}", businessKey, userIds);
        return userIds;
    }

}
