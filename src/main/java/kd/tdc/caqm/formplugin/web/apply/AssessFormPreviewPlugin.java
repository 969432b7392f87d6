/*
 * Runs the self-assessment result of the current ability item, which the self-assessment forms
 * embed in "selfassessflex" with the custom parameter "params" = {assessFormId, value}. A score
 * form (review type 20) shows "score" with the form's range, and refuses a score outside it with a
 * tip; a comment (10) or star (30) form shows "result" with the form's comments, or stars and
 * comments, as its items. A change goes into the parent's page cache: the value into the current
 * item of "itemCache", its finished flag into "data"; the parent's "updateself" then resends the
 * item list. Consent and save store the values.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 自评结果：按评估形式选择评语、评分或星级
 */
public final class AssessFormPreviewPlugin extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> config = getConfig();
        String value = MapUtils.getString(getParams(), "value");
        boolean score = AssessFormTypeEnum.SCORE.getReviewType().equals(config.get("reviewType"));
        getView().setVisible(score, "score", "scorerange");
        getView().setVisible(!score, "result");
        if (score) {
            ((Label) getControl("scorerange")).setText(config.get("rangeLow") + "-" + config.get("rangeHigh"));
            CommUtils.setValueNoChangedEvent(getView(), "score", HRStringUtils.isEmpty(value) ? null : value);
            return;
        }
        List<Map<String, Object>> options = (List<Map<String, Object>>) config.getOrDefault("options",
            Collections.emptyList());
        ((ComboEdit) getControl("result")).setComboItems(options.stream().map(option -> new ComboItem(new LocaleString(
            String.valueOf(AssessFormFromService.examFormatReviewTypeValue(config, (String) option.get("value")))),
            (String) option.get("value"))).collect(Collectors.toList()));
        CommUtils.setValueNoChangedEvent(getView(), "result", value);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!"score".equals(name) && !"result".equals(name)) {
            return;
        }
        ChangeData change = e.getChangeSet()[0];
        Object newValue = change.getNewValue();
        Map<String, Object> config = getConfig();
        // 评分须在评估形式的区间内
        if (newValue instanceof BigDecimal
                && (((BigDecimal) newValue).compareTo((BigDecimal) config.get("rangeLow")) < 0
                || ((BigDecimal) newValue).compareTo((BigDecimal) config.get("rangeHigh")) > 0)) {
            getView().showTipNotification(ResManager.loadKDString("评分须在{0}-{1}之间。",
                "AssessFormPreviewPlugin_0", "tdc-caqm-formplugin", config.get("rangeLow"), config.get("rangeHigh")));
            CommUtils.setValueNoChangedEvent(getView(), "score", change.getOldValue());
            return;
        }
        String value = newValue instanceof BigDecimal ? ((BigDecimal) newValue).toPlainString()
            : newValue == null ? "" : newValue.toString();
        IFormView parentView = getView().getParentView();
        IPageCache parentCache = parentView.getPageCache();
        String currItemId = parentCache.get("currItemId");
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(parentCache.get("itemCache"),
            Map.class);
        itemMap.get(currItemId).put("value", value);
        parentCache.put("itemCache", SerializationUtils.toJsonString(itemMap));
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(parentCache.get("data"), List.class);
        dataList.forEach(group -> ((List<Map<String, Object>>) group.get("capItems")).stream()
            .filter(item -> currItemId.equals(item.get("itemId")))
            .forEach(item -> item.put("finished", !value.isEmpty())));
        parentCache.put("data", SerializationUtils.toJsonString(dataList));
        parentView.invokeOperation("updateself");
    }

    private Map<String, Object> getParams() {
        return (Map<String, Object>) getView().getFormShowParameter().getCustomParam("params");
    }

    private Map<String, Object> getConfig() {
        return AssessFormFromService.commonFormatReviewType(MapUtils.getString(getParams(), "assessFormId"));
    }
}
