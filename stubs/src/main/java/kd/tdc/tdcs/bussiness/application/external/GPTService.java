/*
 * Stand-in for the AI assistant service: opening a process only opens the assistant's panel,
 * printed with the process id and its parameters.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Map;
import java.util.TreeMap;

public class GPTService {

    public void openAssistantStartProcess(String pageId, long processId, Map<String, Object> params) {
        System.out.println("[AI assistant] panel opened on " + pageId + ", process " + processId + ", " + new TreeMap<>(params));
    }
}
