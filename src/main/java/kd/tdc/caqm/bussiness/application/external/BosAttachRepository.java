/*
 * Deletes temporary bos_attachment rows. A row is deleted only when both its upload uid and its
 * page id match, which limits the delete to that upload on that page.
 */
package kd.tdc.caqm.bussiness.application.external;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 平台附件
 */
public final class BosAttachRepository {

    private BosAttachRepository() {
    }

    /**
     * 删除页面上刚上传、尚未随单据保存的临时附件
     */
    public static void deleteTempAttachByUid(String pageId, String uid) {
        DeleteServiceHelper.delete("bos_attachment",
            new QFilter[]{new QFilter("uid", "=", uid), new QFilter("pageid", "=", pageId)});
    }
}
