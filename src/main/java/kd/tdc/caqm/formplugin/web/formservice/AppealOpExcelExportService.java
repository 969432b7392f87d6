/*
 * Builds the Excel content for the start-review confirmation on appeal arrangement bills: fixed
 * column heads and one row map per bill. Error and validation messages from the operation result
 * are keyed by bill id to decide each row's success flag and failure reason. Row map keys mirror
 * the head keys so each value lands under its column.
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 启动操作——申诉安排单据导出excel
 */
public class AppealOpExcelExportService {
    /**
     * 创建excel表头数据
     *
     * @return 表头数据
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        // Column order in the sheet follows this add order; the keys "org" and "adminorg" must
        // match those written per row.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("isdosuccess",
            ResManager.loadKDString("是否成功启动", "AppealOpExcelExportService_0", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("excelreason",
            ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("employeename",
            ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("employeenumber",
            ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("org",
            ResManager.loadKDString("人才管理组织", "ExcealExport_4", "tdc-caqm-formplugin")));
        headDatalist.add(
            new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("cerstand",
            ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("cerlevel",
            ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin")));
        return headDatalist;
    }

    /**
     * 创建excel内容数据行数据
     *
     * @param operationResult    操作结果
     * @param qualBills 申诉安排单动态实体
     * @return 对应申诉安排单数据行
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        DynamicObject[] qualBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Message primary keys must parse as longs; several messages for one bill are merged with
        // the system line separator, e.g. two messages for id 42 become one two-line reason.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // One row per bill, in the array's order; bills that passed validation still get a row,
        // marked successful.
        for (DynamicObject qual : qualBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            DynamicObject employee = qual.getDynamicObject("employee");
            // When the employee reference is empty, both employee cells are written as empty
            // strings.
            if (HRObjectUtils.isEmpty(employee)) {
                excelRowData.put("employeename", "");
                excelRowData.put("employeenumber", "");
            } else {
                excelRowData.put("employeename", employee.getString("name"));
                excelRowData.put("employeenumber", employee.getString("empnumber"));
            }
            excelRowData.put("org", qual.getString("org.name"));
            // Department comes through the linked application bill, so the query must have loaded
            // cerapply.department.
            excelRowData.put("adminorg", qual.getString("cerapply.department.name"));
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            // The bill id is the key into the message map built above; a bill with no entry gets a
            // null errorMessage.
            long billId = qual.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // No message means "是" and a null reason cell; any message means "否", with the joined
            // messages as the reason.
            excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage)
                ? ResManager.loadKDString("是", "ExcealExport_10", "tdc-caqm-formplugin")
                : ResManager.loadKDString("否", "ExcealExport_11", "tdc-caqm-formplugin"));
            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

}
