/*
 * Stand-in for the host platform's workflow service: process definitions are wf_procdef records
 * {entitynumber, operation, enable}, naming the handlers of the certification's stages (qualhandlers,
 * arrangehandlers; the operations that end a stage make the next one for them, see the form
 * metadata); a flowchart shown to the user is printed and kept.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class WorkflowServiceHelper {

    private static final List<String> FLOWCHARTS = new ArrayList<>();

    private WorkflowServiceHelper() {
    }

    /** Shows the user the flowchart of a bill's process on a page. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        String shown = "[" + pageId + "] flowchart of " + businessKey;
        FLOWCHARTS.add(shown);
        System.out.println(shown);
    }

    /** The flowcharts shown so far, each as "[pageId] flowchart of key". */
    public static List<String> getShownFlowcharts() {
        return FLOWCHARTS;
    }

    public static boolean existProcDefByEntityNumber(String entityNumber) {
        return !Store.query("wf_procdef", new QFilter("entitynumber", "=", entityNumber)).isEmpty();
    }

    /** The enabled process definitions of the bill's entity for an operation. */
    public static List<DynamicObject> getEnabledProcesses(DynamicObject bill, String operation) {
        return Store.query("wf_procdef", new QFilter("entitynumber", "=", bill.getDataEntityType().getName()),
                new QFilter("operation", "=", operation), new QFilter("enable", "=", Boolean.TRUE));
    }
}
