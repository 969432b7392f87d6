/*
 * Stand-in for the host platform's address service: a stored attachment path made a download
 * address on the client's base address.
 */
package kd.bos.url;

import kd.bos.context.RequestContext;

public final class UrlService {

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
