/*
 * Builds the column headers and row data for the Excel sheet attached to the batch-termination
 * confirmation. Each header key matches a key that every row map fills, so a new column needs
 * changes in both methods. There is one row per application record passed in. A row counts as
 * failed when the operation result holds a message for its id. The employee number is read from
 * the employee's "number" property, and the yes/no labels come from the tdc-caqm-business resource
 * project.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ApplyTerOpExcelExportService {
    /**
     * 创造导出excel的表头
     *
     * @return 创造的excel头
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        // 表头数据集合，key对应单据里面的字段
        final List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // List order fixes column order: the outcome and failure reason first, then employee and
        // application details.
        headDatalist.add(new HRExportHeadObject("isdosuccess",
            ResManager.loadKDString("是否成功终止", "ApplyTerOpExcelExportService_0", "tdc-caqm-formplugin", new Object[0])));
        headDatalist
            .add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin", new Object[0])));
        headDatalist
            .add(new HRExportHeadObject("employeename", ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("employeenumber", ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(
            new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "ExcealExport_4", "tdc-caqm-formplugin", new Object[0])));
        headDatalist
            .add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerstand",
            ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("cerlevel",
            ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin", new Object[0])));
        // The submiter and submittime columns are captioned as initiator and initiation date,
        // though the row data fills them from the submitter name and submit time.
        headDatalist.add(
            new HRExportHeadObject("submiter", ResManager.loadKDString("认证发起人", "ExcealExport_8", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(
            new HRExportHeadObject("submittime", ResManager.loadKDString("认证发起日期", "ExcealExport_9", "tdc-caqm-formplugin", new Object[0])));
        return headDatalist;
    }

    /**
     * 根据各个业务传入的基础数据，创造每行excel数据
     *
     * @param operationResult 基础数据校验的result
     * @param qualBills       认证申请单据
     * @return excel数据
     */
    public List<Map<String, Object>> createExcelExportData(final OperationResult operationResult,
        final DynamicObject[] qualBills) {
        final List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Messages are keyed by the primary key parsed to Long so a bill's long id can find them.
        // Several messages for one id are joined by the platform line separator, so two failed
        // checks on id 42 give one two-line cell. A non-numeric primary key makes Long.valueOf
        // throw NumberFormatException.
        final Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(
            Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));
        final List<Map<String, Object>> exportData = new ArrayList<>(10);
        // One row per record in qualBills order; an empty array gives an empty list.
        for (final DynamicObject qual : qualBills) {
            final Map<String, Object> excelRowData = new HashMap<>(16);
            final DynamicObject employee = qual.getDynamicObject("employee");
            // A missing or empty employee reference produces empty name and number cells rather
            // than reading from it.
            if (HRObjectUtils.isEmpty(employee)) {
                excelRowData.put("employeename", "");
                excelRowData.put("employeenumber", "");
            } else {
                excelRowData.put("employeename", employee.getString("name"));
                excelRowData.put("employeenumber", employee.getString("number"));
            }
            // These dotted paths need the referenced org, adminorghis, cerstand, cerlevel and
            // submiter records to be loaded by the caller's query.
            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));
            // 获取申请证书信息
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            excelRowData.put("submiter", qual.getString("submiter.name"));
            // The date is written only when present, formatted as year-month-day text; otherwise
            // the row has no submittime key.
            if (qual.getDate("submittime") != null) {
                excelRowData.put("submittime", HRDateTimeUtils.format(qual.getDate("submittime"), "yyyy-MM-dd"));
            }
            final long billId = qual.getLong("id");
            // The long id is autoboxed to Long for the lookup; null means the bill has no message.
            final String errorMessage = errorInfo.get(billId);
            // A null or empty message marks the row "是" (yes, terminated), and any message marks
            // it "否" (no); both labels are loaded from tdc-caqm-business resources.
            excelRowData.put("isdosuccess",
                HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "CerStandardInfoService_0",
                    "tdc-caqm-business", new Object[0]) : ResManager.loadKDString("否", "CerStandardInfoService_1",
                    "tdc-caqm-business", new Object[0]));
            // Holds the joined messages, or null when the row succeeded.
            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
