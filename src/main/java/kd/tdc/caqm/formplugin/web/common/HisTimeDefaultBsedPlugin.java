/*
 * On creating a new record, fills the bsed field with the current date, truncated by
 * HRDateTimeUtils.truncateDate, so the record starts from today.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.Date;
import java.util.EventObject;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 新建数据时生效日期默认当前日期
 */
public final class HisTimeDefaultBsedPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
    }
}
