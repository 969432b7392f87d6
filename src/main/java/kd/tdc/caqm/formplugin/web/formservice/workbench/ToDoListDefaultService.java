/*
 * Pre-fills the common filter columns of a list opened from the workbench, using custom parameters
 * passed when the list was opened. For each filter column it first sets a default of the business
 * organisation or a blank, then lets field-specific rules override that default. Some values are
 * also written to the page cache under "isplan" and "isoverdue" so later handlers can read them.
 */
package kd.tdc.caqm.formplugin.web.formservice.workbench;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;

public class ToDoListDefaultService {

    /**
     * Does nothing unless the "fromWorkBench" parameter is present; otherwise the filters keep
     * their own defaults.
     */
    public static void setListDefaultValues(FilterContainerInitArgs args, Map<String, Object> customParams, Object bosOrgId, IFormView view) {
        if (customParams.get("fromWorkBench") != null) {
            args.getCommonFilterColumns().forEach(filterColumn -> {
                String fieldName = filterColumn.getFieldName();

                //只能查询当前已归属的业务组织下的认证计划
                if (("caqm_cerplan").equals(customParams.get("entityNum"))
                        && bosOrgId != null
                        && ("org.name".equals(fieldName)
                        || "useorg.id".equals(fieldName))) {
                    filterColumn.setDefaultValues(new Object[]{bosOrgId});
                } else {
                    filterColumn.setDefaultValues(new Object[]{""});
                }
                if (HRStringUtils.equals("qualstatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{QualExamStatusEnum.QUALEXAM_NO.getNumber()});
                }
                if (HRStringUtils.equals("examinestatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ExamineArrangeEnum.ARRANGE_START.getNumber()});
                }
                if (HRStringUtils.equals("cerappeal.dealstatus", fieldName)) {
                    // Appeal deal status reads its values from the same "cerstatus" parameter as
                    // the certificate status filter.
                    List<Object> dealStatus = (List<Object>)customParams.get("cerstatus");
                    filterColumn.setDefaultValues(dealStatus);
                }
                if (HRStringUtils.equals("arrangestatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ExamineArrangeEnum.ARRANGE_START.getNumber()});
                }
                if (HRStringUtils.equals("scdustatus", fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{ScheduleStatusEnum.HAS_START.getCode()});
                }
                if (HRStringUtils.equals("cerstatus", fieldName)) {
                    List<Object> statusList =(List<Object>) customParams.get("cerstatus");
                    // A missing or empty status list falls back to the in-certification status.
                    if (CollectionUtils.isEmpty(statusList)){
                        filterColumn.setDefaultValues(new Object[]{CerStatusEnum.CER_IN.getNumber()});
                    }else {
                        filterColumn.setDefaultValues(statusList);
                    }

                }
                if (HRStringUtils.equals("cerplan.name", fieldName) && customParams.get("cerplan") != null) {
                    // Plan ids are turned into strings before being set as defaults.
                    List<Long> cerPlanIds = (List<Long>)customParams.get("cerplan");
                    List<Object> collect = cerPlanIds.stream().map(id -> {
                        return id.toString();
                    }).collect(Collectors.toList());
                    filterColumn.setDefaultValues(collect);
                }
                if (HRStringUtils.equals("isplan", fieldName) && customParams.get("isplan") != null) {
                    // Marks the page so later handlers know the plan flag came from the workbench.
                    view.getPageCache().put("isplan", "1");
                    filterColumn.setDefaultValues(new Object[]{"1"});
                }
                // The appeal deal list filters on its appeal's stage and status.
                if (HRStringUtils.equals("cerappeal.appealstatus", fieldName) && customParams.get("appealstatus") != null) {
                    filterColumn.setDefaultValues(new Object[]{customParams.get("appealstatus")});
                }
                if((HRStringUtils.equals("actvstatus", fieldName) || HRStringUtils.equals("cerappeal.actvstatus", fieldName))
                        && customParams.get("actvstatus") != null){
                    Object acvtStatus = customParams.get("actvstatus");
                    filterColumn.setDefaultValues(new Object[]{acvtStatus});
                }
                if(HRStringUtils.equals("isoverdue", fieldName) && customParams.get("isoverdue") != null){
                    Object isOverdue = customParams.get("isoverdue");
                    // The value is non-null here, so it is cached as its string form.
                    view.getPageCache().put("isoverdue", isOverdue == null?"": String.valueOf(isOverdue));
                    filterColumn.setDefaultValues(new Object[]{isOverdue});
                }
            });
        }
    }
}
