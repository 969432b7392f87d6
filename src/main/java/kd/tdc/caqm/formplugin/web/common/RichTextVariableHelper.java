/*
 * Works with rich-text templates, stripping HTML tags and filling bracketed variables with values
 * from the e-sign common-variable service. replaceRichText collects the bracketed names from a
 * template and maps each name to a variable id, then to that id's value for the business record.
 * It then substitutes those values into the content.
 */
package kd.tdc.caqm.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hbp.business.helper.esign.HREsignHelper;

public class RichTextVariableHelper {

    public static String removeHtmlTag(String rich) {
        // Matches a '<', any run of characters other than '<', and a '>', so "<p>a</p>" becomes
        // "a".
        return rich.replaceAll("<[.[^<]]*>", "");
    }

    /**
     * 替换审批内容，模板富文本中的参数
     *
     * @param pcContent 待替换参数的内容
     * @param pcText    用于提取参数的模板文本
     * @param bizPkId   业务主键id
     * @return 替换后的内容，模板中无参数时返回模板文本
     */
    public static String replaceRichText(String pcContent, String pcText, long bizPkId) {
        DynamicObject[] dys = HREsignHelper.getCommonVariableBySceneId(2448054662994441216L);
        Map<String, String> nameToIdMap = buildNameToIdMap(dys);
        List<Long> ids = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Values are keyed by variable id for the given business key; names are first resolved to
        // ids through nameToIdMap.
        Map<Long, String> variableMap = HREsignHelper.getKeyWordRepMapWithCustom(2448054662994441216L, bizPkId, ids, null);
        List<String> fieldList = extractBracketVariables(pcText);
        if (fieldList.isEmpty()) {
            // With no bracketed variables the template text is returned, not pcContent.
            return pcText;
        }
        String result = pcContent;
        for (String field : fieldList) {
            // Strips the outer brackets, so "[name]" looks up name; an unknown name or a missing
            // value leaves the placeholder unchanged.
            String varName = field.substring(1, field.length() - 1);
            String varId = nameToIdMap.get(varName);
            if (varId != null) {
                String value = variableMap.get(Long.parseLong(varId));
                if (value != null) {
                    result = result.replace(field, value);
                }
            }
        }
        return result;
    }

    private static Map<String, String> buildNameToIdMap(final DynamicObject[] dys) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            // If two variables share a name, the id of the later one is kept.
            map.put(dy.getString("name"), dy.getString("id"));
        }
        return map;
    }

    /**
     * 从模板中提取中括号内的内容
     *
     * @param text 模板文本
     * @return 中括号内的内容列表
     */
    private static List<String> extractBracketVariables(String text) {
        List<String> fieldList = new ArrayList<>();
        int start = 0;
        int startFlag = 0;
        int endFlag = 0;
        // Counts opening and closing brackets; a field starts at the '[' that opens a new outer
        // pair and ends where both counts are equal again, so "[a[b]]c" yields only "[a[b]]".
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '[') {
                startFlag++;
                if (startFlag == endFlag + 1) {
                    start = i;
                }
            } else if (text.charAt(i) == ']') {
                endFlag++;
                if (endFlag == startFlag) {
                    fieldList.add(text.substring(start, i + 1));
                }
            }
        }
        return fieldList;
    }

    private RichTextVariableHelper() {
    }

}
