/*
 * Reads one bos_user row by primary key, creating a new helper on each call. The one-argument
 * overload asks for id and name only, while the other lets the caller choose the fields.
 */
package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 平台用户
 */
public class BosService {

    /**
     * 用户，取其姓名；没有时为空
     */
    public DynamicObject getNameByUserId(Long userId) {
        return getNameByUserId("id,name", userId);
    }

    /**
     * 用户的名称、编码，没有时为空
     */
    public DynamicObject getNameByUserId(String fields, Long userId) {
        return new HRBaseServiceHelper("bos_user").queryOriginalOne(fields, userId);
    }
}
