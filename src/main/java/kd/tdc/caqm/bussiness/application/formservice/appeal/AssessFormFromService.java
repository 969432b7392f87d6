/*
 * Turns an assessment form record into a display config map and formats review values against it.
 * commonFormatReviewType builds the config, and the exam and employee formatters only read that
 * map, so the keys they expect are the ones it writes. Score types carry a range and a scale name,
 * while comment and star types carry a numbered option list.
 */
package kd.tdc.caqm.bussiness.application.formservice.appeal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;

/**
 * 评估形式在评审项控件上的显示：评价类型（10 评语、20 评分、30 星级）、可选的评语、评分区间与小数位数
 */
public final class AssessFormFromService {

    private AssessFormFromService() {
    }

    /**
     * 评估形式的显示配置：reviewType；评语与星级为 options（value 为序号，text 为评语），评分为
     * rangeLow、rangeHigh、decimal。没有评估形式时为空
     *
     * @param assessFormId 评估形式 id
     */
    public static Map<String, Object> commonFormatReviewType(String assessFormId) {
        Map<String, Object> config = new HashMap<>(8);
        // A null, empty or "0" id returns an empty map with no reviewType.
        if (assessFormId == null || assessFormId.isEmpty() || "0".equals(assessFormId)) {
            return config;
        }
        // Long.valueOf throws NumberFormatException on a non-numeric id.
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.valueOf(assessFormId));
        if (assessForm == null) {
            return config;
        }
        String reviewType = assessForm.getString("reviewtype");
        config.put("reviewType", reviewType);
        if ("20".equals(reviewType)) {
            config.put("rangeLow", assessForm.getBigDecimal("rangelow"));
            config.put("rangeHigh", assessForm.getBigDecimal("rangehigh"));
            // decimal holds the name looked up from AssessFormDecimalScaleEnum, which
            // examFormatReviewTypeValue parses as an integer scale.
            config.put("decimal", AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal")));
        } else {
            List<Map<String, Object>> options = new ArrayList<>(8);
            for (DynamicObject tag : assessForm.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> option = new HashMap<>(2);
                // Options are numbered from 1 in entry order, so the second tag has value "2"; the
                // stored review value is this number.
                option.put("value", String.valueOf(options.size() + 1));
                option.put("text", tag.getString("scoretag"));
                options.add(option);
            }
            config.put("options", options);
        }
        return config;
    }

    /**
     * 可编辑的评价结果：当前值与评估形式的显示配置
     */
    public static Object examFormatReviewType(Map<String, Object> config, String option) {
        // Copies the config so adding value leaves the shared map unchanged; a null option becomes
        // an empty string.
        Map<String, Object> value = new HashMap<>(config);
        value.put("value", option == null ? "" : option);
        return value;
    }

    /**
     * 只读的评价结果文本：评语为对应评语，评分按小数位数向下取整，星级为星号加评语；无值或超出范围时为空串
     */
    @SuppressWarnings("unchecked")
    public static Object examFormatReviewTypeValue(Map<String, Object> config, String option) {
        if (option == null || option.isEmpty()) {
            return "";
        }
        String reviewType = (String) config.get("reviewType");
        if ("20".equals(reviewType)) {
            // Rounds toward negative infinity at the configured scale: with decimal "1", 7.86
            // becomes 7.8 and -7.86 becomes -7.9.
            return new BigDecimal(option).setScale(Integer.parseInt((String) config.get("decimal")), RoundingMode.FLOOR)
                .toString();
        }
        List<Map<String, Object>> options = (List<Map<String, Object>>) config.get("options");
        // Maps the 1-based option back to a list index, so "3" selects options[2]; a non-numeric
        // option throws NumberFormatException.
        int index = Integer.parseInt(option) - 1;
        if (options == null || index < 0 || index >= options.size()) {
            return "";
        }
        String text = String.valueOf(options.get(index).get("text"));
        if ("30".equals(reviewType)) {
            StringBuilder stars = new StringBuilder();
            // One star per level, so option "3" gives three stars before the third comment.
            for (int i = 0; i <= index; i++) {
                stars.append('\u2605');
            }
            return stars + text;
        }
        return text;
    }

    /**
     * 员工自评结果的只读显示
     */
    public static Object empFormatReviewType(Map<String, Object> config, Object valueText) {
        // Carries only the text and the review type, without options or range, so the result is
        // display-only.
        Map<String, Object> value = new HashMap<>(2);
        value.put("text", valueText);
        value.put("reviewType", config.get("reviewType"));
        return value;
    }
}
