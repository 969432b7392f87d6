/*
 * Counts certificate applications and appeals by workflow stage on a two-tab board, and opens a
 * filtered list when a count is clicked. Before data binding, it reads serialized permission info
 * from the parent view's page cache and queries each bill type through its service. It then groups
 * the rows by activity status and writes in-process and overdue counts into paired labels. Clicks
 * on the two header buttons switch the active tab and swap button colours. Clicks on a count label
 * go through two static key-to-status maps to build filter values for a list form. Listeners are
 * attached in registerListener, so clicks only reach click() after that hook has run.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.CerAppHomeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;
import kd.tdc.caqm.common.enums.appeal.AppealActvStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ActvStatusEnum;

/**
 * 资格证书流程看板插件（证书申请、申诉）
 */
public final class ProcessDataBoardPlugin extends GridContainerPlugin {

	/** 执业资格证申请按钮 */
	private static final String QUALCERBTN = "qualcerbtn";
	/** 执业资格证申诉按钮 */
	private static final String CERAPPEALBTN = "cerappealbtn";
	/**
	 * Created per plugin instance: the apply service supplies certificate application rows, and
	 * the appeal service supplies appeal-deal rows for the counts.
	 */
	private ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
	private IAppealDealApplicationService APPEALDEAL_SERVICE = IAppealDealApplicationService.getInstance();
	private CerAppHomeApplicationService cerAppHomeApplicationService = new CerAppHomeApplicationService();
	/**
	 * Tested as a substring of the clicked label key. Every overdue label key below contains it,
	 * and no processing key does, so only overdue labels add the overdue filter.
	 */
	public static final String OVER_DUE = "overdue";
	/** 申请 */
	public static final String QUAL_PROCESSING_LABEL = "qualprocessinglabel";
	public static final String QUAL_OVERDUE_LABEL = "qualoverduelabel";
	public static final String ARR_PROCESSING_LABEL = "arrprocessinglabel";
	public static final String ARR_OVERDUE_LABEL = "arroverduelabel";
	public static final String EXAM_PROCESSING_LABEL = "examprocessinglabel";
	public static final String EXAM_OVERDUE_LABEL = "examoverduelabel";
	public static final String RESO_PROCESSING_LABEL = "resoprocessinglabel";
	public static final String RESO_OVERDUE_LABEL = "resooverduelabel";
	/** 申诉 */
	public static final String APPDEAL_PROCESSING_LABEL = "appdealprocessinglabel";
	public static final String APPDEAL_OVERDUE_LABEL = "appdealoverduelabel";
	public static final String APPARR_PROCESSING_LABEL = "apparrprocessinglabel";
	public static final String APPARR_OVERDUE_LABEL = "apparroverduelabel";
	public static final String APPEXAM_PROCESSING_LABEL = "appexamprocessinglabel";
	public static final String APPEXAM_OVERDUE_LABEL = "appexamoverduelabel";
	public static final String APPRESO_PROCESSING_LABEL = "appresoprocessinglabel";
	public static final String APPRESO_OVERDUE_LABEL = "appresooverduelabel";
	/**
	 * Every count label that gets a click listener; a label key left out of this array never
	 * routes clicks to click(). Order does not matter, since the array only drives registration.
	 */
	private static final String[] LABEL_NAME_ARR = {
			QUAL_PROCESSING_LABEL, QUAL_OVERDUE_LABEL,
			ARR_PROCESSING_LABEL, ARR_OVERDUE_LABEL,
			EXAM_PROCESSING_LABEL, EXAM_OVERDUE_LABEL,
			RESO_PROCESSING_LABEL, RESO_OVERDUE_LABEL,

			APPDEAL_PROCESSING_LABEL,APPDEAL_OVERDUE_LABEL,APPARR_PROCESSING_LABEL,APPARR_OVERDUE_LABEL,
			APPEXAM_PROCESSING_LABEL,APPEXAM_OVERDUE_LABEL,APPRESO_PROCESSING_LABEL,APPRESO_OVERDUE_LABEL
	};
	/**
	 * Maps each application count label to the activity status number used as a list filter. The
	 * in-process and overdue labels of one stage share a status, so click() tells them apart only
	 * by the overdue substring.
	 */
	public static final Map<String,String> cerApplyProcessDataBoradClickBtnActvstatusMap;

	static {
		final Map<String, String> tempCerMap = new HashMap<>(8);
		tempCerMap.put(QUAL_PROCESSING_LABEL, ActvStatusEnum.QUAL_EXAM.getNumber());
		tempCerMap.put(QUAL_OVERDUE_LABEL, ActvStatusEnum.QUAL_EXAM.getNumber());
		tempCerMap.put(ARR_PROCESSING_LABEL, ActvStatusEnum.EXAMINE_ARRANGE.getNumber());
		tempCerMap.put(ARR_OVERDUE_LABEL, ActvStatusEnum.EXAMINE_ARRANGE.getNumber());
		tempCerMap.put(EXAM_PROCESSING_LABEL, ActvStatusEnum.EXAMINE_EVALUATION.getNumber());
		tempCerMap.put(EXAM_OVERDUE_LABEL, ActvStatusEnum.EXAMINE_EVALUATION.getNumber());
		tempCerMap.put(RESO_PROCESSING_LABEL, ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
		tempCerMap.put(RESO_OVERDUE_LABEL, ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
		cerApplyProcessDataBoradClickBtnActvstatusMap = ImmutableMapUtil.copyOf(tempCerMap);
	}
	/**
	 * Same mapping for appeal labels. click() checks both maps one after the other, so a key
	 * present in both would have its application list parameter replaced by the appeal one.
	 */
	public static final Map<String,String> appealProcessDataBoradClickBtnActvstatusMap;
	static {
		final Map<String, String> tempAppealMap = new HashMap<>(8);
		tempAppealMap.put(APPDEAL_PROCESSING_LABEL, AppealActvStatusEnum.APPEAL_DEAL.getNumber());
		tempAppealMap.put(APPDEAL_OVERDUE_LABEL, AppealActvStatusEnum.APPEAL_DEAL.getNumber());
		tempAppealMap.put(APPARR_PROCESSING_LABEL, AppealActvStatusEnum.APPEAL_ARRANGE.getNumber());
		tempAppealMap.put(APPARR_OVERDUE_LABEL, AppealActvStatusEnum.APPEAL_ARRANGE.getNumber());
		tempAppealMap.put(APPEXAM_PROCESSING_LABEL, AppealActvStatusEnum.APPEAL_EXAMING.getNumber());
		tempAppealMap.put(APPEXAM_OVERDUE_LABEL, AppealActvStatusEnum.APPEAL_EXAMING.getNumber());
		tempAppealMap.put(APPRESO_PROCESSING_LABEL, AppealActvStatusEnum.APPEAL_RESO.getNumber());
		tempAppealMap.put(APPRESO_OVERDUE_LABEL, AppealActvStatusEnum.APPEAL_RESO.getNumber());
		appealProcessDataBoradClickBtnActvstatusMap = ImmutableMapUtil.copyOf(tempAppealMap);
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Both header buttons route to click(), where processDataBoardSwitch changes the tab;
		// without these listeners the tabs could not be switched from the buttons.
		final Button qualCerBtn = this.getView().getControl(QUALCERBTN);
		qualCerBtn.addClickListener(this);
		final Button cerAppealBtn = this.getView().getControl(CERAPPEALBTN);
		cerAppealBtn.addClickListener(this);

		this.labelControlBatchClickListener();
	}

	@Override
	public void beforeBindData(final EventObject e) {
		// Counts are recomputed on every bind, and then the application button is styled active
		// and the appeal button inactive.
		super.beforeBindData(e);
		// 按当前人员权限统计并显示各单据数量
		this.showEveryBillsLabel();
			// 切换背景色
		this.bgColorChanged(QUALCERBTN, CERAPPEALBTN);
	}

	/**
	 * Returns the PermInfoBo that the parent view cached under the form id as Base64. A missing or
	 * empty entry yields a new PermInfoBo, so the query still runs with default permission info
	 * instead of failing.
	 */
	private PermInfoBo getPermInfoBoByFormId(final String formId) {
		final IPageCache parentPageCache = this.getView().getParentView().getPageCache();
		final String cerApplyStr = parentPageCache.get(formId);
		if (HRStringUtils.isEmpty(cerApplyStr)) {
			return new PermInfoBo();
		} else {
			return (PermInfoBo) SerializationUtils.deSerializeFromBase64(cerApplyStr);
		}
	}

	private void showEveryBillsLabel() {
		final PermInfoBo cerApplyInfoBo = this.getPermInfoBoByFormId("caqm_cerapplybill");
		// Only the fields the counts need are queried: actvstatus is the grouping key and
		// isoverdue feeds the overdue count.
		final DynamicObject[] applyObjects = this.APPLY_SERVICE.queryByPermInfo("id,billno,actvstatus,isoverdue", cerApplyInfoBo);
		// 根据actvstatus字段聚合
		final Map<String, List<DynamicObject>> map = Arrays.stream(applyObjects).collect(Collectors.groupingBy(s -> s.getString("actvstatus")));

		// Each stage is counted even when no row has its status, so its labels are reset to 0.
		// Example: rows QUAL_EXAM(overdue), QUAL_EXAM, EXAMINE_ARRANGE give qual labels 2 and 1,
		// arr labels 1 and 0, and the rest 0.
		this.cerApplyCount(map, ActvStatusEnum.QUAL_EXAM.getNumber(), QUAL_PROCESSING_LABEL, QUAL_OVERDUE_LABEL);
		this.cerApplyCount(map, ActvStatusEnum.EXAMINE_ARRANGE.getNumber(), ARR_PROCESSING_LABEL, ARR_OVERDUE_LABEL);
		this.cerApplyCount(map, ActvStatusEnum.EXAMINE_EVALUATION.getNumber(), EXAM_PROCESSING_LABEL, EXAM_OVERDUE_LABEL);
		this.cerApplyCount(map, ActvStatusEnum.EXAMINE_RESOLUTION.getNumber(), RESO_PROCESSING_LABEL, RESO_OVERDUE_LABEL);

		//申诉
		final PermInfoBo appealDealInfoBo = this.getPermInfoBoByFormId("caqm_appealdeal");
		// Only the linked appeal's activity status is fetched, so the appeal counts carry no
		// overdue information.
		final DynamicObject[] dealObjects = this.APPEALDEAL_SERVICE.queryAppealDealByProcess("cerappeal.actvstatus", appealDealInfoBo);
		// Grouped by the same dotted field name that was requested in the query.
		final Map<String, List<DynamicObject>> dealMap = Arrays.stream(dealObjects).collect(Collectors.groupingBy(s -> s.getString("cerappeal.actvstatus")));
		this.appealCount(dealMap,AppealActvStatusEnum.APPEAL_DEAL.getNumber(),APPDEAL_PROCESSING_LABEL,APPDEAL_OVERDUE_LABEL);
		this.appealCount(dealMap,AppealActvStatusEnum.APPEAL_ARRANGE.getNumber(),APPARR_PROCESSING_LABEL,APPARR_OVERDUE_LABEL);
		this.appealCount(dealMap,AppealActvStatusEnum.APPEAL_EXAMING.getNumber(),APPEXAM_PROCESSING_LABEL,APPEXAM_OVERDUE_LABEL);
		this.appealCount(dealMap,AppealActvStatusEnum.APPEAL_RESO.getNumber(),APPRESO_PROCESSING_LABEL,APPRESO_OVERDUE_LABEL);


	}

	/**
	 * The in-process label gets the whole group size, and the overdue label gets the subset whose
	 * isoverdue reads as the string "true". Overdue rows are therefore also in the in-process
	 * number: five rows with two overdue show 5 and 2. A missing group shows 0 and 0.
	 */
	private void cerApplyCount(final Map<String, List<DynamicObject>> map, final String actvstatus, final String processingLabel, final String ouverdueLabel) {
		if (map.get(actvstatus) != null) {
			final List<DynamicObject> list = map.get(actvstatus);
			this.setInProcessLabelSla(processingLabel, list.size());
			final Long overdualNum = list.stream().filter(d -> HRStringUtils.equals("true", d.getString("isoverdue"))).count();
			this.setOverdueLabelSla(ouverdueLabel, overdualNum);
		} else {
			this.setInProcessLabelSla(processingLabel, 0);
			this.setOverdueLabelSla(ouverdueLabel, 0);
		}
	}


	/**
	 * Only the group size is used. setLabelNoSla always writes 0 to the overdue label, whatever
	 * the rows contain.
	 */
	private void appealCount(final Map<String, List<DynamicObject>> dealMap,final String actvstatus, final String processingLabel, final String ouverdueLabel) {
		if (dealMap.get(actvstatus) != null) {
			final int size = dealMap.get(actvstatus).size();
			this.setLabelNoSla(processingLabel, ouverdueLabel, size);
		} else {
			this.setLabelNoSla(processingLabel, ouverdueLabel, 0);
		}
	}

	/**
	 * Handles both header buttons and count labels. Every key goes to tab switching first, which
	 * ignores label keys. Keys found in neither status map, such as the buttons, leave
	 * listShowParameter null, so no form opens.
	 */
	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control sControl = (Control) evt.getSource();
		final String key = sControl.getKey();
		this.processDataBoardSwitch(key);

		ListShowParameter listShowParameter = null;
		final Map<String, Object> map = Maps.newHashMap();
		if (cerApplyProcessDataBoradClickBtnActvstatusMap.get(key) != null) {
			final String actvStatus = cerApplyProcessDataBoradClickBtnActvstatusMap.get(key);
			map.put("actvstatus", actvStatus);
			if (key.contains(OVER_DUE)) {
				// The overdue filter is added on top of the stage status, so the list shows only
				// overdue bills of that stage.
				map.put("isoverdue", "1");
			}
			listShowParameter = this.cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill",
					map, null, this.getView());
		}
		// The filter map is shared with the branch above, but the two maps hold different keys, so
		// application filters never end up in an appeal request.
		if (appealProcessDataBoradClickBtnActvstatusMap.get(key) != null){
			final String actvStatus = appealProcessDataBoradClickBtnActvstatusMap.get(key);
			map.put("actvstatus", actvStatus);
			map.put("appealstatus", EmpAppealStatusEnum.APPEAL_IN.getNumber()); //只查申诉中
			listShowParameter = this.cerAppHomeApplicationService.showNumHyperClick("caqm_appealdeal",
					map, null, this.getView());
		}
		if (listShowParameter != null) {
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * The clicked button becomes the active one and the other is reset. Label keys fall through to
	 * default and leave the tab and colours unchanged.
	 */
	private void processDataBoardSwitch(final String key) {
		switch (key) {
		case QUALCERBTN:
			this.setActiveTab("qualcertab");
			this.bgColorChanged(QUALCERBTN, CERAPPEALBTN);
			break;
		case CERAPPEALBTN:
			this.setActiveTab("cerappealtab");
			this.bgColorChanged(CERAPPEALBTN, QUALCERBTN);
			break;
		default:
			break;
		}
	}

	/**
	 * Converts the int count to text; callers pass either a group size or 0.
	 */
	private void setInProcessLabelSla(final String inProcessLabel, final int inProcess) {
		final Label qualProcessingLabel = this.getView().getControl(inProcessLabel);
		qualProcessingLabel.setText(String.valueOf(inProcess));
	}

	/**
	 * Takes Object so it accepts both the Long from the stream count and the literal 0.
	 */
	private void setOverdueLabelSla(final String overdueLabel, final Object overdue) {
		final Label qualOverdueLabel = this.getView().getControl(overdueLabel);
		qualOverdueLabel.setText(String.valueOf(overdue));
	}

	/**
	 * Used for appeals: the in-process count is written and the overdue label is fixed at 0.
	 */
	private void setLabelNoSla(final String inProcessLabel, final String overdueLabel, final int inProcess) {
		final Label qualProcessingLabel = this.getView().getControl(inProcessLabel);
		qualProcessingLabel.setText(String.valueOf(inProcess));

		final Label qualOverdueLabel = this.getView().getControl(overdueLabel);
		qualOverdueLabel.setText("0"); //申述逾期无SLA
	}

	/**
	 * 切换背景色
	 */
	private void bgColorChanged(final String active, final String unActive) {
		// 背景色
		final Map<String, Object> blueColorMap = new HashMap<>();
		// The active control gets bc themeColor with a white fc, and the inactive one gets a white
		// bc with a grey fc. Both are updated on every call, so exactly one button looks selected.
		final Map<String, Object> whiteColorMap = new HashMap<>();
		blueColorMap.put("bc", "themeColor");
		blueColorMap.put("fc", "#ffffff");
		whiteColorMap.put("bc", "#ffffff");
		whiteColorMap.put("fc", "#666666");
		this.getView().updateControlMetadata(active, blueColorMap);
		this.getView().updateControlMetadata(unActive, whiteColorMap);

	}

	/**
	 * 激活选择的tab
	 */
	private void setActiveTab(final String activeTab) {
		// tabap is the tab container holding qualcertab and cerappealtab.
		final Tab tab = this.getControl("tabap");
		tab.activeTab(activeTab);
	}

	/**
	 * Registers this plugin as the click listener on every count label, so a click on a number
	 * reaches click() and opens the matching list.
	 */
	private void labelControlBatchClickListener() {
		for (final String s: LABEL_NAME_ARR) {
			final Label label = this.getControl(s);
			label.addClickListener(this);
		}
	}

}
