/*
 * Stand-in for the workflow engine's plugin: the engine notifies it at its node (Host.workflow).
 */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}
