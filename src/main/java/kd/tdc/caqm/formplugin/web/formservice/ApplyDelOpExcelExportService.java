/*
 * Builds the column headers and row data for the Excel sheet attached to the batch-delete
 * confirmation. Each header key is also the key that every row map fills, so adding a column means
 * changing both methods together. The rows follow the application records passed in, one row per
 * record. Whether a record succeeded depends only on whether the operation result holds a message
 * for that record's id.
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

public class ApplyDelOpExcelExportService {
    /**
     * 创造导出excel的表头
     *
     * @return 创造的excel头
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        // 表头数据集合，key对应单据里面的字段
        final List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // Column order follows the order of this list: the outcome and failure reason come first,
        // then the employee and application details.
        headDatalist.add(new HRExportHeadObject("isdosuccess",
            ResManager.loadKDString("是否成功删除", "ApplyDelOpExcelExportService_0", "tdc-caqm-formplugin", new Object[0])));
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
        headDatalist.add(
            new HRExportHeadObject("submiter", ResManager.loadKDString("提交人", "ExcealExport_12", "tdc-caqm-formplugin", new Object[0])));
        headDatalist.add(
            new HRExportHeadObject("submittime", ResManager.loadKDString("提交日期", "ExcealExport_13", "tdc-caqm-formplugin", new Object[0])));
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
        // Messages are keyed by the primary key parsed to Long, so a bill's long id can look them
        // up. Several messages for one id are joined with the platform line separator; two failed
        // checks on id 42 give one cell with two lines. A primary key whose text is not numeric
        // makes Long.valueOf throw NumberFormatException.
        final Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(
            Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));
        final List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Rows keep the order of qualBills; an empty array yields an empty list.
        for (final DynamicObject qual : qualBills) {
            final Map<String, Object> excelRowData = new HashMap<>(16);
            final DynamicObject employee = qual.getDynamicObject("employee");
            // A missing or empty employee reference gives empty name and number cells instead of
            // being read.
            if (HRObjectUtils.isEmpty(employee)) {
                excelRowData.put("employeename", "");
                excelRowData.put("employeenumber", "");
            } else {
                excelRowData.put("employeename", employee.getString("name"));
                excelRowData.put("employeenumber", employee.getString("empnumber"));
            }
            // These dotted paths read the name of a referenced record, so the caller's query must
            // have loaded org, adminorghis, cerstand, cerlevel and submiter.
            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));
            // 获取申请证书信息
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            excelRowData.put("submiter", qual.getString("submiter.name"));
            // The date is written only when present, as year-month-day text; a bill without a date
            // has no submittime key in its row.
            if (qual.getDate("submittime") != null) {
                excelRowData.put("submittime", HRDateTimeUtils.format(qual.getDate("submittime"), "yyyy-MM-dd"));
            }
            final long billId = qual.getLong("id");
            // billId is autoboxed to Long to match the map's key type; a bill with no message gets
            // null.
            final String errorMessage = errorInfo.get(billId);
            // A null or empty message marks the row "是" (yes, deleted); any message marks it "否"
            // (no).
            excelRowData.put("isdosuccess",
                HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ExcealExport_10", "tdc-caqm-formplugin",
                    new Object[0]) : ResManager.loadKDString("否", "ExcealExport_11", "tdc-caqm-formplugin", new Object[0]));
            // Holds the joined messages, or null for a row with no messages.
            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
