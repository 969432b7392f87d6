/*
 * Stand-in for the workflow engine's execution handed to a workflow plugin: the business key of
 * the bill in the process and the current approvers.
 */
package kd.bos.workflow.api;

import java.util.List;

public interface AgentExecution {
    String getBusinessKey();

    List<Long> getCurrentApprover();
}
