/*
 * Static helpers for form pages: setting label text, taking the last node of a separated path,
 * getting the first day of the current year, rebuilding an entry grid from maps, and formatting
 * the pass rate of reviews or appeal reviews as a percent string. None of them keeps state; each
 * works only on its arguments and the view passed in.
 */
package kd.tdc.caqm.bussiness.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;

/**
 * 界面公共工具
 */
public final class CommonUtils {

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private CommonUtils() {
    }

    /**
     * 设置标签文本
     */
    public static void setLableVal(IFormView view, String labelKey, String text) {
        // The control found under labelKey is cast to Label, so the key must name a label control.
        Label label = view.getControl(labelKey);
        label.setText(text);
    }

    /**
     * 链中最后一个节点：按分隔符拆分后最后一个非空节点，去掉首尾空白
     */
    public static String getLastChainNode(String chain, String separator) {
        String last = "";
        // Pattern.quote makes the separator literal, so "." or "|" split as plain text; a null
        // chain gives an empty string. Example: "a - b - " with "-" yields "b", because blank
        // nodes are skipped.
        for (String node : chain == null ? new String[0] : chain.split(Pattern.quote(separator))) {
            if (!node.trim().isEmpty()) {
                last = node.trim();
            }
        }
        return last;
    }

    /**
     * 当年第一天
     */
    public static Date getFristDayOfCurrYear() {
        Calendar calendar = Calendar.getInstance();
        // Setting the day of year to 1 keeps the current time of day; truncateDate is then applied
        // before the value is returned.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return HRDateTimeUtils.truncateDate(calendar.getTime());
    }

    /**
     * 用数据重建分录：每个 map 一行，按字段取值
     *
     * @param view 界面
     * @param entryKey 分录标识
     * @param fields 分录字段
     * @param dataList 行数据
     */
    public static void setDataForEntry(IFormView view, String entryKey, String[] fields, List<Map<String, Object>> dataList) {
        IDataModel model = view.getModel();
        // Existing rows are deleted first, so the entry ends with exactly one row per map, in list
        // order.
        model.deleteEntryData(entryKey);
        TableValueSetter setter = new TableValueSetter(fields);
        for (Map<String, Object> data : dataList) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // A field missing from a map leaves that cell null; the fields array also fixes
                // the setter's column order.
                values[i] = data.get(fields[i]);
            }
            setter.addRow(values);
        }
        // The rows are created in one batch between beginInit and endInit, and the entry control
        // is refreshed only after that.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, setter);
        model.endInit();
        view.updateView(entryKey);
    }

    /**
     * 通过率：评审结果为通过的占比，百分数保留两位小数；没有评审时为 0%
     */
    public static String caculateRadio(List<DynamicObject> examineRows) {
        if (examineRows.isEmpty()) {
            return "0%";
        }
        long passNum = examineRows.stream()
            .filter(row -> ExamineResultEnum.PASS.getNumber().equals(row.getString("examineresult"))).count();
        // The rate is passNum times 100 divided by the row count, kept to two decimals with
        // half-up rounding and then stripped of trailing zeros: 3 of 7 gives 300/7 = 42.857, shown
        // as "42.86%"; 1 of 2 gives "50%"; 2 of 2 gives 100.00, shown as "100%".
        return BigDecimal.valueOf(passNum * 100).divide(BigDecimal.valueOf(examineRows.size()), 2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 复核通过率：复核结果为通过的占比，百分数保留两位小数；没有复核时为 0%
     */
    public static String caculateAppealRadio(List<DynamicObject> examineRows) {
        if (examineRows.isEmpty()) {
            return "0%";
        }
        long passNum = examineRows.stream()
            .filter(row -> AppealExamResultEnum.PASS.getNumber().equals(row.getString("appealexamresult"))).count();
        return BigDecimal.valueOf(passNum * 100).divide(BigDecimal.valueOf(examineRows.size()), 2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 设置标签文本
     */
    public static void setLableVal(String labelKey, String text, IFormView view) {
        // Same as the other overload, with the view moved to the last argument.
        setLableVal(view, labelKey, text);
    }
}
