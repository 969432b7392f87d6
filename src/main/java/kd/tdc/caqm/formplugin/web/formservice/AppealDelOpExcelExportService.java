/*
 * Builds the Excel content for the appeal delete confirmation: a fixed list of column heads and
 * one row map per queried appeal bill. Each row is marked successful or not by looking up the bill
 * id among the operation's error and validation messages. Row keys match the head keys, so the
 * exporter can place each value under its column.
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

/**
 * 认证申诉单据——删除操作导出excel
 */
public class AppealDelOpExcelExportService {

    /**
     * 创建excel表头数据
     *
     * @return 表头数据
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        // The order of the adds fixes the column order of the sheet; each key must match a key put
        // into the row maps by createExcelExportData.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("isdosuccess",
            ResManager.loadKDString("是否成功删除", "ApplyDelOpExcelExportService_0", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("excelreason",
            ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("billno",
            ResManager.loadKDString("认证申诉单编码", "ExcealExport_15", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("employeename",
            ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("employeenumber",
            ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("cerstand",
            ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("cerlevel",
            ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("appealtime",
            ResManager.loadKDString("申诉日期", "ExcealExport_14", "tdc-caqm-formplugin")));
        return headDatalist;
    }

    /**
     * 创建excel内容数据行数据
     *
     * @param operationResult 操作结果
     * @param qualBills       申诉单动态实体
     * @return 对应申诉单数据行
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] qualBills) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Groups messages by bill primary key; the key's string form must parse as a long or
        // Long.valueOf throws. When one bill has several messages, the merge joins them with the
        // system line separator, e.g. "A" and "B" for id 100 become "A\nB" on Unix.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
                (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Rows follow the order of the given array, one row per bill, whether or not it has a
        // message.
        for (DynamicObject qual : qualBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", qual.getString("billno"));
            DynamicObject employee = qual.getDynamicObject("employee");
            // An empty employee reference yields blank name and number cells instead of a failed
            // lookup on the nested object.
            if (HRObjectUtils.isEmpty(employee)) {
                excelRowData.put("employeename", "");
                excelRowData.put("employeenumber", "");
            } else {
                excelRowData.put("employeename", employee.getString("name"));
                excelRowData.put("employeenumber", employee.getString("empnumber"));
            }
            excelRowData.put("cerstand", qual.getString("cerstand.name"));
            excelRowData.put("cerlevel", qual.getString("cerlevel.name"));
            // The date cell is left out entirely when appealtime is null, so that column stays
            // empty for the row.
            if (qual.getDate("appealtime") != null) {
                excelRowData.put("appealtime", HRDateTimeUtils.format(qual.getDate("appealtime"), "yyyy-MM-dd"));
            }
            long billId = qual.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // A bill with no message in the map counts as successful ("是"); any message, even one
            // from validation only, marks it "否".
            excelRowData.put("isdosuccess", HRStringUtils.isEmpty(errorMessage)
                ? ResManager.loadKDString("是", "ExcealExport_10", "tdc-caqm-formplugin")
                : ResManager.loadKDString("否", "ExcealExport_11", "tdc-caqm-formplugin"));
            // For successful bills errorMessage is null, so the reason cell is null too.
            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
