/*
 * Presets the common filter columns of a list opened from the schedule list's apply-number link,
 * which passes source "applylink" and a planId in the custom parameters. The certificate status
 * column defaults to the CER_IN and CER_DONE numbers, and the plan name column defaults to the
 * passed plan id.
 */
package kd.tdc.caqm.formplugin.web.database;

import com.google.common.collect.Lists;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 证书定时任务主列表.
 *
 */
public final class CerScheduleFilterContainerInitPlugin extends HRCoreBaseList {

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Only link-opened lists get these defaults; any other open keeps the columns' own
        // defaults.
        if ("applylink".equals(customParams.get("source"))) {
            String planId = (String)customParams.get("planId");
            args.getCommonFilterColumns().forEach(filterColumn -> {
                String fieldName = filterColumn.getFieldName();
                if (HRStringUtils.equals("org.name", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{""});
                }
                if (HRStringUtils.equals("cerstatus", fieldName)) {
                    filterColumn.setDefaultValues(Lists.newArrayList(new Object[]{CerStatusEnum.CER_IN.getNumber(),
                            CerStatusEnum.CER_DONE.getNumber()}));
                }
                // planId is null when the link passed none, and then the plan column keeps its own
                // default.
                if (HRStringUtils.equals("cerplan.name", fieldName) && planId != null) {
                    filterColumn.setDefaultValues(new Object[]{planId});
                }
            });
        }
    }
}
