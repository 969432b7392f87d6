/*
 * Stand-in for the HR base platform's image address helper: a stored picture path made a full
 * address on the client's base address.
 */
package kd.hr.hbp.common.util;

import kd.bos.context.RequestContext;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        return RequestContext.get().getClientFullContextPath() + (path.startsWith("/") ? path.substring(1) : path);
    }
}
