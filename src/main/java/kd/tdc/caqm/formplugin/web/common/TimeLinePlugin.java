/*
 * Fills the card entry "entryentity" with one card per record returned for the employee on the
 * parent form. It then hides the upper connector line on the first card and the lower one on the
 * last, so the cards read as a timeline. beforeBindData turns each record into a map keyed by
 * entry field, and setStdDataForEntry writes all the maps in one batch. setLineVisible must run
 * after that, because it reads the row count from the filled model.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;

/**
 * 时间轴展示页面插件
 *
 */
public final class TimeLinePlugin extends AbstractFormPlugin {

    /**
     * Child controls inside each card. Index 0 loses LINE_UP and the last index loses LINE_DOWN.
     */
    private final static String LINE_UP = "lineup";
    private final static String LINE_DOWN = "linedown";
    private final static String CERABLEDATE = "cerabledate";
    private final static String CERDISABLEDATE = "cerdisabledate";
    private final static String APPLYDATE = "cerapplydate";
    private static final String CER_RESULT = "cerresult";
    private static final String LEVEL = "level";
    private static final String CERSTAND = "cerstand";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        RecordApplicationService RECORD_SERVICE = new RecordApplicationService();
        // The employee comes from the parent view's data entity, so this form only works when
        // opened from a parent whose model has an employee field.
        long empId = getView().getParentView().getModel().getDataEntity().getLong("employee.id");
        DynamicObject[] recordObjs = RECORD_SERVICE.queryRecordByEmpId("id,cerstandtxt,cerleveltxt,appealresult,isappeal,enabledate,disenabledate,cerresult,submittime,", empId);
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        Arrays.stream(recordObjs).forEach(dy -> {
            Map<String, Object> map = new HashMap<>();
            //明细数据
            map.put(CERSTAND, dy.getString("cerstandtxt"));
            map.put(LEVEL, dy.getString("cerleveltxt"));
            // Dates are stored only when present; an absent key later becomes an empty string in
            // setStdDataForEntry.
            if(dy.getDate("enabledate")!=null){
            	map.put(CERABLEDATE, dy.getDate("enabledate"));
            }
            if(dy.getDate("disenabledate")!=null){
            	map.put(CERDISABLEDATE, dy.getDate("disenabledate"));
            }
            // A non-empty appeal result replaces the original result, so the card shows the
            // outcome after appeal.
            if (HRStringUtils.isEmpty(dy.getString("appealresult"))) {
                map.put(CER_RESULT, dy.getString("cerresult"));
            } else {
                map.put(CER_RESULT, dy.getString("appealresult"));
            }
            // Submit time is stored even when null.
            map.put(APPLYDATE, dy.getDate("submittime"));
            mapList.add(map);
        });
        // This array fixes the column order, and every row built from a map follows the same
        // order.
        setStdDataForEntry(getView(), "entryentity", new String[]
				{CERSTAND, LEVEL, CERABLEDATE, CERDISABLEDATE, CER_RESULT, APPLYDATE}, mapList);
		setLineVisible();
    }

    public void setStdDataForEntry(IFormView view, String entryName, String[] fields, List<Map<String, Object>> mapList) {
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		model.beginInit();
		TableValueSetter vs = new TableValueSetter(fields);
		// Each map becomes one row with its values in fields order. Missing keys and values that
		// StringUtils.isEmpty reports as empty are written as "".
		mapList.stream().forEach(stringObjectMap -> vs.addRow(Stream.of(fields).map(field -> StringUtils.isEmpty(stringObjectMap.get(field)) ? "" : stringObjectMap.get(field)).collect(Collectors.toList()).toArray()));
		// Rows are created between beginInit and endInit, and the entry is then refreshed in the
		// view so the new cards appear.
		model.batchCreateNewEntryRow(entryName, vs);
		model.endInit();
		view.updateView(entryName);
	}

    private void setLineVisible() {
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        // Row 0 is hidden unconditionally, even when the entry is empty.
        cardEntry.setChildVisible(false, 0, new String[]{LINE_UP});
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // With 3 rows, linedown is hidden on index 2. With 1 row, both lines are hidden on index
        // 0.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            cardEntry.setChildVisible(false, dynamicObjects.size() - 1, new String[]{LINE_DOWN});
        }
        this.getView().updateView("entryentity");
    }


}
