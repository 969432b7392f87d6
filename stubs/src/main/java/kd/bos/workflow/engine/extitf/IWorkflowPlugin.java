/*
 * Stand-in for the workflow engine's plugin: the engine notifies it at its node (Host.workflow)
 * and asks it for a node's participants (Host.participants); a plugin overrides what it serves.
 */
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default void notify(AgentExecution execution) {
    }

    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }
}
