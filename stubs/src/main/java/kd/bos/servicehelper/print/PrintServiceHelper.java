/*
 * Stand-in for the host platform's print service: the address of the PDF that a print template
 * makes of bills, on the base address; no PDF is rendered.
 */
package kd.bos.servicehelper.print;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;

public final class PrintServiceHelper {

    private PrintServiceHelper() {
    }

    public static String createPdfUrl(String pageId, String formId, String templateId, List<Object> pkIds) {
        return RequestContext.get().getClientFullContextPath() + "print/pdf.do?pageId=" + pageId + "&formId=" + formId
                + "&templateId=" + templateId + "&pkIds="
                + pkIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
