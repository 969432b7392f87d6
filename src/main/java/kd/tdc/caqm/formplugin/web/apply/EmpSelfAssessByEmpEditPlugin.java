/*
 * Runs the employee self-assessment sub-form that is embedded in a certificate application. On
 * bind it copies header fields from the parent application. It then fills or tops up the
 * self-assessment entry with the ability items that the parent's qualification standard marks for
 * self-assessment at the applied level, and builds two things from them: a grouped item list for
 * the custom control and a per-item detail cache. Most shared state is JSON in the page cache,
 * under keys data, itemCache, currItemId, currRootGroupId, assessFormId, reviewType, scoreRange
 * and itemAttach, so initData must run before any item is shown, selected, saved or summarised.
 * Menu clicks switch the current item and re-render its labels, preview and attachments. The
 * consent and emp_save operations write cached values back onto entry rows before they run.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.AIConfigService;
import kd.tdc.caqm.bussiness.application.external.BosAttachRepository;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 员工申请单下，员工自评页面
 */
public final class EmpSelfAssessByEmpEditPlugin extends HRDataBaseEdit  implements HyperLinkClickListener, UploadListener, EmbedFormListener {

	/**
	 * 未评价
	 */
	private static final String LABEL_NOASS = "labelnoass";
	/**
	 * 已评价
	 */
	private static final String LABEL_ASS = "labelhasass";
	/**
	 * 无需评价
	 */
	private static final String LABEL_TER = "labelterass";
	/**
	 * 附件面板
	 */
	private static final String ATTACHMENTPANEL = "attachmentpanel";
	/**
	 * 自评单据体标识
	 */
	private static String ENTRY_SELF = "selfassentry";

	/**
	 * When the caller supplies a non-empty formPkId custom parameter, the show parameter's pk id
	 * is set to it so an existing self-assessment record is loaded; without it the pk id stays
	 * null, which afterBindData treats as a new record.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
		String pkId = (String) billShowParameter.getCustomParam("formPkId");
		if(HRStringUtils.isNotEmpty(pkId)) {
			billShowParameter.setPkId(pkId);
		}
	}

	/**
	 * Only the embedded form caqm_cerapplybill_mat_ly is granted rights here; every other embedded
	 * form keeps whatever permission its show parameter already carries.
	 */
	public void beforeShowEmbedForm(BeforeShowEmbedFormEvent beforeShowEmbedFormEvent) {
		FormShowParameter parameter = beforeShowEmbedFormEvent.getShowParameter();
		if(parameter != null && "caqm_cerapplybill_mat_ly".equals(parameter.getFormId())){
			parameter.setHasRight(true);
		}
	}

	/**
	 * Uses the clicked row index to read templateurl from entryentity, expands it to a full
	 * attachment URL and appends the form id and app id as query parameters before downloading; an
	 * empty URL produces no download.
	 */
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		String attachurl = ((DynamicObject)entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
		if (!HRObjectUtils.isEmpty(attachurl)) {
			String urlText = UrlService.getAttachmentFullUrl(attachurl);
			this.getView().download(new StringBuilder().append(urlText).append("&fId=").append("caqm_empselfassess").append("&appId=caqm").toString());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The hyperlink listener is attached only when the grid exists, while the upload listener
		// is always attached to attachmentpanelap, whose upload and remove callbacks below keep
		// each entry row's attachment field in step.
		EntryGrid entryGrid = this.getControl("entryentity");
		if(entryGrid != null) {
			entryGrid.addHyperClickListener(this);
		}
		AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
		attachmentPanel.addUploadListener(this);
	}

	/**
	 * Called only after a successful consent, so the entries and the attachment panel become
	 * read-only once the self-assessment has been submitted.
	 */
	private void setDisAble(){
		getView().setEnable(false, "entryentity");
		getView().setEnable(false, ENTRY_SELF);
		getView().setEnable(false, "attachmentpanel");
		getModel().updateCache();
	}

	/**
	 * 数据绑定前事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//设置子单据体里面查看权限
		FormShowParameter parameter = this.getView().getFormShowParameter();
		parameter.setHasRight(true);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		AttachmentUtils.containerCollapse(this, ATTACHMENTPANEL, "cermaterialpanel");
		// The parent view's data entity is the certificate application; every later step reads the
		// standard, level, status and header values from it, so this form is expected to be opened
		// as a child of that application.
		DynamicObject cerapplyDy = getView().getParentView().getModel().getDataEntity();

		BillShowParameter billShowParam = (BillShowParameter) getView().getFormShowParameter();
		// A null pk id marks a new record: employee, org, bill number and record are copied from
		// the application and the status starts as not yet self-assessed.
		if(null == billShowParam.getPkId()){//如果是新增
			getModel().setValue("employee", cerapplyDy.get("employee"));
			getModel().setValue("selfassstatus", EmpSelfStatusEnum.EMPSELF_NO.getNumber());
			getModel().setValue("org", cerapplyDy.get("org"));
			getModel().setValue("billno", cerapplyDy.get("billno"));
			getModel().setValue("record", cerapplyDy.get("record"));
		}

		// Any status other than not yet self-assessed locks the material, self-assessment and
		// attachment panels; the unlocked branch leaves the material panel's state unchanged.
		if(!EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(getModel().getDataEntity().getString("selfassstatus"))){
			getView().setEnable(false,"cermaterialpanel","selfassesspanel","attachmentpanel");
		}else{
			getView().setEnable(true,"selfassesspanel","attachmentpanel");
		}

		// When isStandChanged reports a mismatch, the editing area is hidden and binding stops
		// here, so no entry rows are filled, initData never runs and the page cache holds no item
		// data for this view.
		if(isStandChanged(cerapplyDy)) {
			getView().setVisible(false, "selfassedit", "customcontrolap", "selfassesspanel");
			return;
		}

		//根据申请单资质等级，填充申请能力项信息
		DynamicObjectCollection selfCollection = getModel().getEntryEntity(ENTRY_SELF);
		if(null != billShowParam.getPkId() && !CollectionUtils.isEmpty(selfCollection)) {
			//已有数据时：补充缺失的能力项
			supplementMissingAbilityData();
		} else {
			//新建时：全量填充
			loadAbilityData();
		}

		// initData groups the rows by root group, fills the page cache and picks the first item as
		// current, which the not-assessed branch then displays.
		long cerlevelId = cerapplyDy.getLong("cerlevel.id");
		initData(cerlevelId);
		String selfAssessStatus = getModel().getDataEntity().getString("selfassstatus");
		// In the not-assessed state the item chosen by initData is rendered for editing; in every
		// other state the edit area and save button are hidden and the read-only entry view is
		// shown instead.
		if(HRStringUtils.equals(selfAssessStatus, EmpSelfStatusEnum.EMPSELF_NO.getNumber())){
			String currItemId = getPageCache().get("currItemId");
			showCapItemDetailFromCache(currItemId);
			getView().setVisible(false, "selfassview");
		} else {
			getView().setVisible(false, "selfassedit", "empsave");
			getView().setVisible(true, "selfassview");
			//非未自评状态，则显示自评单据体（含自评结论）
			showSelfEntryView();
		}

		//AI总结按钮可见性（入口）
		CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
		// The AI summary button is visible only when the configuration parameter equals the string
		// 1; any other value, including a missing one, hides it.
		String isAssistant = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISASSISTANT.getNumber());
		getView().setVisible(HRStringUtils.equals(isAssistant, "1") ? true : false, "btnaisummarize");

		// Clears the changed flag so that the header values and rows set programmatically above
		// are not taken as unsaved user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * 显示自评单据体（含自评结论）
	 */
	private void showSelfEntryView(){
		// Passes the application id and false to CerApplyFormService, which renders the
		// self-assessment entry into the selfassview container.
		DynamicObject cerapplyDy = getView().getParentView().getModel().getDataEntity();
		CerApplyFormService.showSelfAssEntity(cerapplyDy.getLong("id"), false, this, "selfassview");
	}

	/**
	 * 填充子单据体数据：带出资格标准中与申请单资格等级对应、且标记为自评的能力项和目标等级
	 */
	private void loadAbilityData(){
		// Returns without adding rows when the standard has no rank rows, the application has no
		// level, or no row matches; otherwise all matches are written in one batch. Example: rank
		// rows (gradeid 5, self-assess), (gradeid 5, not self-assess) and (gradeid 6, self-assess)
		// with level 5 produce exactly one entry row.
		List<Map<String, Object>> list = new ArrayList<>(16);
		DynamicObject cerapplyDy = ((IFormView) this.getView().getParentView()).getModel().getDataEntity();
		//资格标准中，能力等级（gradeid）= 申请单中的资格等级
		DynamicObjectCollection dynamicObjects = cerapplyDy.getDynamicObjectCollection("cerstand.qualicaprankentry");
		if(CollectionUtils.isEmpty(dynamicObjects)) return;

		DynamicObject cerlevelDy = cerapplyDy.getDynamicObject("cerlevel");
		if (HRObjectUtils.isEmpty(cerlevelDy)){
			return;
		}
		long cerlevelId = cerlevelDy.getLong("id");
		List<DynamicObject> qualCapList = dynamicObjects.stream().filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId
				&& qualcap.getBoolean("isselfassess")).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(qualCapList)) return;
		for (DynamicObject qualCap : qualCapList) {
			Map<String, Object> map = new HashMap<>();
			map.put("abilityitem", qualCap.get("itemid"));
			map.put("goallevel", qualCap.get("itemgradeid"));
			list.add(map);
		}

		//批量设值
		CommonUtils.setDataForEntry(this.getView(), ENTRY_SELF, new String[]{"abilityitem","goallevel"}, list);
	}

	/**
	 * 补充缺失的能力项
	 * 保留已有数据，只追加当前等级需要但自评表缺失的能力项
	 */
	private void supplementMissingAbilityData() {
		// Uses the same gradeid and isselfassess filter as loadAbilityData, but only appends rows.
		// Example: existing rows for items A and B with required items B and C append one row for
		// C. Rows for items no longer required are kept as they are.
		DynamicObject cerapplyDy = ((IFormView) this.getView().getParentView()).getModel().getDataEntity();
		DynamicObjectCollection dynamicObjects = cerapplyDy.getDynamicObjectCollection("cerstand.qualicaprankentry");
		if (CollectionUtils.isEmpty(dynamicObjects)) return;

		DynamicObject cerlevelDy = cerapplyDy.getDynamicObject("cerlevel");
		if (HRObjectUtils.isEmpty(cerlevelDy)) return;

		long cerlevelId = cerlevelDy.getLong("id");
		// 获取当前等级需要评估的能力项
		List<DynamicObject> qualCapList = dynamicObjects.stream()
				.filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(qualCapList)) return;

		// 获取当前自评表已有的能力项ID集合
		DynamicObjectCollection selfCollection = getModel().getEntryEntity(ENTRY_SELF);
		Set<String> existingItemIds = selfCollection.stream()
				.map(row -> row.getString("abilityitem.id"))
				.filter(HRStringUtils::isNotEmpty)
				.collect(Collectors.toSet());

		// 找出当前等级需要但自评表中缺失的能力项
		List<Map<String, Object>> missingItems = new ArrayList<>();
        for (DynamicObject qualCap : qualCapList) {
            // The item id is turned into a string so that it can be compared with the
            // abilityitem.id strings collected from the existing rows.
            String itemId = String.valueOf(qualCap.get("itemid"));
            if (!existingItemIds.contains(itemId)) {
                Map<String, Object> map = new HashMap<>();
                map.put("abilityitem", qualCap.get("itemid"));
                map.put("goallevel", qualCap.get("itemgradeid"));
                missingItems.add(map);
            }
        }
		// 如果没有缺失的能力项，直接返回
		if (missingItems.isEmpty()) return;
		// 追加缺失的能力项到自评表
		IDataModel model = getModel();
		for (Map<String, Object> item : missingItems) {
			// Each missing item gets a new row appended at the end of the entry, and the returned
			// index is used to set that row's ability item and target level.
			int rowIndex = model.createNewEntryRow(ENTRY_SELF);
			model.setValue("abilityitem", item.get("abilityitem"), rowIndex);
			model.setValue("goallevel", item.get("goallevel"), rowIndex);
		}
	}

	/**
	 * 自评表选中某行时，展示该能力项具体内容
	 */
	private void showCapItemDetailFromCache(String itemId){
		// An empty item id returns before any UI change, which happens when initData found no
		// items and left currItemId unset.
		String itemCache = getPageCache().get("itemCache");
		if(HRStringUtils.isEmpty(itemId)){
			return;
		}
		// Runs before the labels are filled so that the custom control shows the current item's
		// finished state, which setFinishedDefault may have just switched on.
		resetCustomData();

		// itemCache is keyed by ability item id strings and was built by initCapItemDetailCache,
		// so the current item must be one of the entry rows that existed when initData ran.
		Map<String,Map<String, Object>> itemMap = (Map<String,Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
		Map<String, Object> itemCacheSingle = itemMap.get(String.valueOf(itemId));

		Label itemNameLabel = (Label)getView().getControl("itemname");
		itemNameLabel.setText(MapUtils.getString(itemCacheSingle, "itemname"));

		Label longGroupNameLabel = (Label)getView().getControl("longgroupname");
		longGroupNameLabel.setText(MapUtils.getString(itemCacheSingle, "longgroupname"));

		String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");
		// The target-level label pair is hidden when the item's row had no goallevel at the time
		// the cache was built.
		if(HRStringUtils.isEmpty(applyLevel)) {
			getView().setVisible(Boolean.FALSE, "applylevellabel", "applylevel");
		} else {
			getView().setVisible(Boolean.TRUE, "applylevellabel", "applylevel");
			Label applyLevelLabel = (Label) getView().getControl("applylevel");
			applyLevelLabel.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
		}

		Label itemDefinitionLabel = (Label) getView().getControl("itemdefinition");
		itemDefinitionLabel.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));

		CommUtils.setValueNoChangedEvent(getView(), "selfsum", itemCacheSingle.get("selfsum"));
		// The stored raw value, possibly null, is handed to the embedded preview, and the
		// attachment panel is reloaded for the same item so that both match the selected menu
		// entry.
		showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"));
		showAttachByItem(itemId);
	}

	/**
	 * 附件面板展示对应能力项的附件
	 * @param itemId
	 */
	private void showAttachByItem(String itemId) {
		// Looks for the entry row whose ability item id equals itemId; when no row matches, for
		// example because itemId is null, the panel keeps its previous content.
		DynamicObjectCollection selfEntity = getModel().getEntryEntity(ENTRY_SELF);
		DynamicObject selfRow = selfEntity.stream()
				.filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
				.findAny()
				.orElse(null);
		if(selfRow == null) return;
		DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
		// The row's attachment field is loaded into the panel under this record's id, and the
		// visibility flags are then pushed to the client.
		AttachmentUtils.fieldEntryToPanel(this, attachmentfield, getModel().getDataEntity().getString("id"), "attachmentpanelap");
		setAttachmentButtonVisible();
	}

	/**
	 * Sets the same visible flag on every attachment entry the panel currently holds and sends the
	 * whole list to the client as the panel's v property.
	 */
	private void setAttachmentButtonVisible(){
		AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
		for (Map<String, Object> attachmentMap : attachmentDatas) {
			attachmentMap.put("visible", "1101");
		}
		IClientViewProxy cvp = this.getView().getService(IClientViewProxy.class);
		cvp.setFieldProperty("attachmentpanelap", "v", attachmentDatas);
	}

	/**
	 * 根据主表评价角度和自评评分，展示文本
	 * @param value
	 */
	private void showSelfAssessFlex(String value){
		// Without a cached assessment form id nothing is shown; otherwise caqm_assessformpreview
		// opens inside the selfassessflex container, receiving the form id and the item's stored
		// value in one params map.
		String assessFormId = getPageCache().get("assessFormId");
		if(HRStringUtils.isEmpty(assessFormId)){
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("caqm_assessformpreview");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("selfassessflex");
		Map<String, Object> customParam = new HashMap<>(16);
		customParam.put("assessFormId", assessFormId);
		customParam.put("value", value);
		formShowParameter.setCustomParam("params", customParam);
		getView().showForm(formShowParameter);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Before closing, abilityitem and goallevel, which this plugin fills itself, are flagged
		// through CaqmFormService as properties whose changes do not count as data changes.
		setPropertyNotShowChangeNotify();
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		//提交申请时，判断所有能力项是否均完成自评
		if (HRStringUtils.equals(operateKey, "consent")) {
			// The check reads the grouped list cached by initData; a missing or empty list leaves
			// completed true, so consent is allowed when there are no items.
			String dataStr = getPageCache().get("data");
			List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.fromJsonString(dataStr, List.class);
			boolean completed = true;
			for (Map<String, Object> groupInfo : dataList) {
				List<Map<String, Object>> itemInfos = (List<Map<String, Object>>)groupInfo.get("capItems");
				// Stops scanning groups after the first unfinished item. Example: groups [[true,
				// true], [true, false]] set completed to false at the second group's second item,
				// so the tip is shown and the operation is cancelled.
				if(!completed) {
					break;
				} else {
					for (Map<String, Object> itemDetail : itemInfos) {
						if(!MapUtils.getBoolean(itemDetail, "finished")) {
							completed = false;
							break;
						}
					}
				}
			}
			if(!completed) {
				getView().showTipNotification(ResManager.loadKDString("请完成所有能力素质项的评估。","EmpApplyPlugin_0", "tdc-caqm-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// Copies the cached summaries, results and finished flags onto the entry rows so that
			// the consent operation persists them.
			formatSelfAssessDataEntity();
		}

		//保存时，删除该申请单下除当前单据外已存在的自评单据
		if (HRStringUtils.equals(operateKey, "emp_save")) {
			DynamicObject cerApplyDy = getView().getParentView().getModel().getDataEntity();
			DynamicObject standObj = cerApplyDy.getDynamicObject("cerstand");
			long cerlevelId = cerApplyDy.getLong("cerlevel.id");
			// 如果资格标准和资格等级都有值
			if (standObj != null && cerlevelId != 0) {
				// The standard is loaded again through the domain service instead of being read
				// from the parent's copy, and the save is cancelled without any message when the
				// applied level has no self-assessment item.
				DynamicObject cerStd = new QualiStandardDomainService().loadById(standObj.getLong("id"));
                DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");
				// 查询能力标准中当前等级是否存在需要自评的能力项
				boolean hasSelfAssess = stdRankEntry.stream()
						.anyMatch(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"));
				// 如果当前等级不需要自评，阻止保存
				if (!hasSelfAssess) {
					args.setCancel(true);
					return;
				}
			}

			// Removes every other self-assessment record of the same application so that only one
			// remains. Example: found ids 11 and 12 with current id 12 delete only 11; with
			// current id 0, meaning a new unsaved record, both are deleted.
			long applyId = cerApplyDy.getLong("id");
			long currentPkId = getModel().getDataEntity().getLong("id");
			EmpSelfApplicationService empSelfService = new EmpSelfApplicationService();
			DynamicObject[] oldSelfAssesses = empSelfService.queryByApplyIds("", Collections.singletonList(applyId));
			if (oldSelfAssesses != null && oldSelfAssesses.length > 0) {
				List<Long> idsToDelete = Arrays.stream(oldSelfAssesses)
						.mapToLong(obj -> obj.getLong("id"))
						.filter(id -> currentPkId == 0L || id != currentPkId)
						.boxed()
						.collect(Collectors.toList());
				if (!idsToDelete.isEmpty()) {
					// The entity name used for the delete is taken from the first returned record,
					// and all selected ids are removed in a single filtered delete.
					DeleteServiceHelper.delete(oldSelfAssesses[0].getDataEntityType().getName(), new QFilter[]{new QFilter("id", "in", idsToDelete)});
				}
			}
			//关联资格证申请单
			getModel().setValue("cerapply", cerApplyDy.getLong("id"));
			formatSelfAssessDataEntity();
		}
	}

	/**
	 * 自评提交申请，处理自评子表
	 */
	private void formatSelfAssessDataEntity(){
		// When itemCache is missing, for example because binding stopped on a changed standard, no
		// row is touched.
		String itemCache = getPageCache().get("itemCache");
		if(HRStringUtils.isEmpty(itemCache)){
			return;
		}
		String assessFormId = getPageCache().get("assessFormId");
        // The assessment form id was cached as a string by initData alongside itemCache, so it is
        // parsed back to a long here to load the form's review type.
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));

        Map<String,Map<String, Object>> itemMap = (Map<String,Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
		DynamicObjectCollection selfAssessCollection = getModel().getEntryEntity("selfassentry");
		Map<String,Boolean> itemFinishedMap = itemFinished();

		selfAssessCollection.forEach(row -> {
			DynamicObject item = row.getDynamicObject("abilityitem");
			// Each row's ability item id is the shared key into both itemCache and the finished
			// map built from the cached group list.
			String itemId = item.getString("id");
			Map<String, Object> itemDetailSingle = itemMap.get(itemId);
			setSelfAssessResValue(row, itemDetailSingle, assessForm);
			Boolean finished = itemFinishedMap.get(itemId);
			// Rows whose item does not appear in the cached group list are stored as not finished.
			row.set("finished", finished != null ? finished : Boolean.FALSE);
		});
	}

	private Map<String,Boolean> itemFinished(){
		// Flattens the capItems of every group into one map from item id to finished flag; if the
		// same item id appears twice, the first occurrence wins.
		List<Map<String,Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("data"), List.class);
		return (Map) dataList.stream().map(row -> (List<Map<String, Object>>) row.get("capItems"))
				.flatMap(Collection::stream)
				.collect(Collectors.toMap(row -> row.get("itemId"), row -> row.get("finished"), (v1, v2) -> v1));

	}

	private void setSelfAssessResValue(DynamicObject selfRow, Map<String, Object> itemDetailSingle, DynamicObject assessForm){
		// Rows whose item has no cache entry are left unchanged; otherwise the summary is always
		// copied, even when no result value has been chosen yet.
		if(itemDetailSingle == null) return;
		String assessFormType = assessForm.getString("reviewtype");
		String value = (String) itemDetailSingle.get("value");
		selfRow.set("selfsummary", itemDetailSingle.get("selfsum"));
		if(HRStringUtils.isEmpty(value)){
			return;
		}

		// The raw cached value is stored in the field that matches the form's review type; score
		// values are parsed as decimals, for example 85.5, and any other review type stores no
		// result.
		switch (assessFormType) {
			//平级
			case "10":
				selfRow.set("selfassres", value);
				break;
			//评分
			case "20":
				selfRow.set("selfassresvalue", new BigDecimal(value));
				break;
			//等级
			case "30":
				selfRow.set("ranknum", value);
				break;
		}
	}

	private void setPropertyNotShowChangeNotify() {
		// Passes both property names to CaqmFormService, which receives the model and applies the
		// not-data-changed setting to them.
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		List<String> propertyNameList = Lists.newArrayList("abilityitem", "goallevel");
		FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		//保存成功后刷新附件面板和父页面
		if(operateKey.equals("emp_save")){
			// After a successful save the current item's attachments are shown again and the
			// parent is refreshed so that it picks up the saved record.
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()){
				String currentItemId = getPageCache().get("currItemId");
				showAttachByItem(currentItemId);
				getView().getParentView().invokeOperation("refresh");
			}
		}

		if(operateKey.equals("consent")){
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()){
				// After a successful consent the form is locked and refreshed, then the current
				// item's attachments are reloaded into the panel.
				setDisAble();
				getView().invokeOperation("refresh");
				String currentItemId = getPageCache().get("currItemId");
				showAttachByItem(currentItemId);
			}
		}

		if (HRStringUtils.equals(operateKey, "updateself")) {
			// For updateself the custom control is re-sent the cached group list without checking
			// the operation result, and the current item's attachments are shown again.
			CustomControl customControl = (CustomControl)getControl("customcontrolap");
			List<Map<String, Object>> dataList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(getPageCache().get("data"), List.class);
			Map<String, Object> map = new HashMap(16);
			map.put("data", dataList);
			customControl.setData(map);
			String currentItemId = getPageCache().get("currItemId");
			showAttachByItem(currentItemId);
		}

		if(HRStringUtils.equals(operateKey, "aisummarize") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			// The AI summary needs the personal summary typed for the current item; without it a
			// tip is shown and no assistant process starts.
			String summary = (String) getModel().getValue("selfsum");
			if(HRStringUtils.isEmpty(summary)){
				String tips = ResManager.loadKDString("请先填写“个人总结”。", "EmpApplyPlugin_3", "tdc-caqm-formplugin", new Object[0]);
				getView().showTipNotification(tips);
				return;
			}
			String currItemId = getPageCache().get("currItemId");
			String itemCache = getPageCache().get("itemCache");
			Map<String,Map<String, Object>> itemMap = (Map<String,Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
			Map<String, Object> itemCacheSingle = itemMap.get(currItemId);
			String itemName = (String) itemCacheSingle.get("itemname");
			String definition = (String) itemCacheSingle.get("itemdefinition");
			String nagBehavior = (String) itemCacheSingle.get("itemnagbehavior");
			String rootPageId = getRootPageId();
			Map<String, Object> params = new HashMap<>(16);
			// The prompt variables are, in order, the item name, its definition, its negative
			// behaviour (an empty string when absent) and the employee's summary; they are sent to
			// the configured summarise process on the root page.
			params.put("var001", itemName);
			params.put("var002", definition);
			params.put("var003", HRStringUtils.isNotEmpty(nagBehavior) ? nagBehavior : "");
			params.put("var004", summary);
			GPTService gptService = new GPTService();
			long passProcessId = new AIConfigService().getSummarizeProcessId();
			gptService.openAssistantStartProcess(rootPageId, passProcessId, params);
		}

	}

	/**
	 * Prefers the parent's main view page, then the parent's own page, and finally this view's
	 * page when there is no parent.
	 */
	private String getRootPageId() {
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			IFormView mainView = parentView.getMainView();
			if (mainView != null) {
				return mainView.getPageId();
			}
			return parentView.getPageId();
		}

		return getView().getPageId();
	}

    /**
     * Only applications whose status equals SUBMIT_NO are checked; any other status returns false.
     * A missing standard counts as changed, while a failed lookup by boid counts as unchanged.
     * Otherwise the method compares the application's standard id with the sourcevid stored on the
     * record found under that standard's boid.
     */
    private boolean isStandChanged(DynamicObject cerapplyDy){
		String cerStatus = cerapplyDy.getString("cerstatus");
		if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
			return false;
		}

        DynamicObject standObj = cerapplyDy.getDynamicObject("cerstand");

		if(standObj == null) {
			return true;
		}

		Long standId = standObj.getLong("id");
		Long boid = standObj.getLong("boid");
		DynamicObject lastStandObj = new QualificationApplicationService().queryById("sourcevid", boid);
		if(lastStandObj == null) return false;
		Long lastSourcevid = lastStandObj.getLong("sourcevid");
		return !standId.equals(lastSourcevid);
	}

	private void initData(long cerlevelId) {
		DynamicObject cerapplyDy = ((IFormView) this.getView().getParentView()).getModel().getDataEntity();
		long cerStdId = cerapplyDy.getLong("cerstand.id");
		// The standard is reloaded by id, so its rank and requirement entries come from the stored
		// standard and not from the parent's copy.
		DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);
		//资格标准中，能力等级（gradeid）= 申请单中的资格等级
		DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");
		//自评数据
		DynamicObjectCollection selfCollection = getModel().getEntryEntity(ENTRY_SELF);

		Map<DynamicObject,List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
				.filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
				.collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
		// A separate ordered, distinct list of root groups is built because the grouping map does
		// not keep the order in which groups appear in the rank rows.
		List<DynamicObject> rootGroupList = stdRankEntry.stream()
				.filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
				.map(row -> row.getDynamicObject("rootgroup"))
				.distinct()
				.collect(Collectors.toList());
		// With no matching item the edit area is hidden, the current ids are cleared and an empty
		// list is cached, so the consent check passes and itemFinished sees no items.
		if(CollectionUtils.isEmpty(rootGroupMap)){
			getView().setVisible(false,"selfassedit","customcontrolap","selfassesspanel");
			getView().getPageCache().remove("currItemId");
			getView().getPageCache().remove("currRootGroupId");
			getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
			return;
		}
		getView().setVisible(true,"selfassedit","customcontrolap","selfassesspanel");
		// Self-entry rows keyed by ability item id; if two rows share an item, the later row wins.
		Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
		DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");
		// The assessment form comes from the first requirement row whose level equals the applied
		// level; with no such row the id defaults to 0, and that value is still cached.
		Long assessFormId = quaEntry.stream()
				.filter(row -> row.getLong("qualirankinfoid") == cerlevelId)
				.findFirst()
				.map(row -> row.getLong("assessform.id")).orElse(0L);
		getPageCache().put("assessFormId", String.valueOf(assessFormId));
		DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
		if(assessForm == null){
			getView().setVisible(false,"selfassedit","customcontrolap","selfassesspanel");
			getView().getPageCache().remove("currItemId");
			getView().getPageCache().remove("currRootGroupId");
			getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
			return;
		}
		String reviewType = assessForm.getString("reviewtype");
		String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
		getPageCache().put("reviewType", reviewType);
		// Score forms cache their range as low-hyphen-high, for example 0-100, for
		// setFinishedDefault to read later.
		if(HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
			BigDecimal low = assessForm.getBigDecimal("rangelow");
			BigDecimal high = assessForm.getBigDecimal("rangehigh");
			getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
		}
		CustomControl customControl = (CustomControl) this.getControl("customcontrolap");

		Map<String, Object> map = new HashMap(16);
		List<Map<String, Object>> dataList = rootGroupList.stream()
				.map(rootGroup -> {
					Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
					rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
					rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
					rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
					// Items are listed only when the self entry has a row for them, so a required
					// item without a row is left out of the menu and out of the completion check.
					List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
					List<Map<String, Object>> itemInfos = items.stream().filter(item -> itemMap.containsKey(item.getString("itemid")))
							.map(item -> {
								Map<String, Object> itemInfo = new HashMap<>(16);
								String itemId = item.getString("itemid");
								DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
								itemInfo.put("itemName", itemDyn.getString("name"));
								itemInfo.put("itemNumber", itemDyn.getString("number"));
								itemInfo.put("itemId", itemDyn.getString("id"));
								String value = itemMap.get(itemId).getString(selfField);
								itemInfo.put("finished", itemMap.get(itemId).getBoolean("finished"));
								return itemInfo;
							})
							.collect(Collectors.toList());
					rootGroupInfoMap.put("capItems", itemInfos);
					return rootGroupInfoMap;
				}).collect(Collectors.toList());
		map.put("data", dataList);
		// The same list is cached as JSON because the consent check, itemFinished, resetCustomData
		// and the updateself refresh all read it back from the page cache.
		getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
		customControl.setData(map);
		initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm);
		if(CollectionUtils.isEmpty(dataList)) return;
		// The first item of the first group becomes the current item and group, and afterBindData
		// shows this item when the form opens editable.
		String firstItemId = (String) ((Map)((List) dataList.get(0).get("capItems")).get(0)).get("itemId");
		String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
		getView().getPageCache().put("currItemId", firstItemId);
		getView().getPageCache().put("currRootGroupId", firstRootGroupId);
	}

	private void resetCustomData(){
		// Re-reads the cached list, lets setFinishedDefault update the current item and sends the
		// result to the custom control so that the menu matches the cache.
		String reviewType = getPageCache().get("reviewType");
		String currItemId = getView().getPageCache().get("currItemId");
		String currRootGroupId = getView().getPageCache().get("currRootGroupId");
		String data = getView().getPageCache().get("data");
		List<Map<String, Object>> dataList = (List<Map<String, Object>>)SerializationUtils.fromJsonString(data, List.class);
		setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);
		CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
		Map<String, Object> map = new HashMap(16);
		map.put("data", dataList);
		customControl.setData(map);
	}

	private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList, String currRootGroupId, String currItemId){
		// Acts only on score forms whose cached range has a non-empty low bound that is at most
		// zero. Example: a range of 0-100 marks the current item finished as soon as it is viewed,
		// while 60-100 leaves it unchanged.
		if(!HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) return;
		String scoreRange = getPageCache().get("scoreRange");
		if(HRStringUtils.isEmpty(scoreRange)) return;
		String lowStr = scoreRange.substring(0, scoreRange.indexOf("-", 1));
		if(HRStringUtils.isEmpty(lowStr)) return;
		BigDecimal low = new BigDecimal(lowStr);
		if(low.compareTo(new BigDecimal(0)) <= 0) {
			((List<Map<String, Object>>) dataList.stream()
					.filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId))
					.map(row -> row.get("capItems")).findFirst().get())
					.stream()
					.filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId))
					.forEach(row -> row.put("finished", Boolean.TRUE));
			// The changed list is written back to the cache so that the consent check and
			// itemFinished see the new flag.
			getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
		}
	}

	private void initCapItemDetailCache(Map<String,DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId, DynamicObject assessForm) {
		String reviewType = assessForm.getString("reviewtype");
		String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
		Set<Long> groupIdSet = new HashSet<>();
		// Rank rows for the level are read here without the self-assessment filter. While the item
		// map is collected, every id in each row's hyphen-separated groupinheritpath is added to
		// one set, so all group names can be fetched in a single query.
		Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream()
				.filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId)
				.peek(row -> {
					String groupChain = row.getString("groupinheritpath");
					if(HRStringUtils.isNotEmpty(groupChain)){
						String[] groupIdArr = groupChain.split("-");
						for (String groupId : groupIdArr) {
							if (HRStringUtils.isNotEmpty(groupId)) {
								groupIdSet.add(Long.parseLong(groupId));
							}
						}
					}
				})
				.collect(Collectors.toMap(row -> row.getString("itemid"), row -> row, (v1, v2) -> v1));


		HbssApplicationService hbsssApplicationService = new HbssApplicationService();
		DynamicObject[] groupInfo = hbsssApplicationService.queryGroupMsg(groupIdSet);
		// Group id to name map; a duplicate id keeps the first name.
		Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name"), (v1, v2) -> v1));

		Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
			DynamicObject item = entry.getValue().getDynamicObject("abilityitem");
			String itemId = item.getString("id");
			Map<String, Object> itemDetailMap = new HashMap<>(16);
			itemDetailMap.put("itemname", item.getString("name"));
			itemDetailMap.put("itemdefinition", item.getString("definition"));
			itemDetailMap.put("itemnagbehavior", item.getString("nagbehavior"));
			DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("goallevel");
			if(applyLevelDyn != null) {
				itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
				itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
			}
			DynamicObject qualCap = rootGroupMap.get(itemId);
			List<String> groupChainNameList = new ArrayList<>();
			if(qualCap != null) {
				String groupChain = qualCap.getString("groupinheritpath");
				if(HRStringUtils.isNotEmpty(groupChain)){
					String[] groupIdArr = groupChain.split("-");
					for (String groupId : groupIdArr) {
						if (HRStringUtils.isNotEmpty(groupId)) {
							// Path ids are turned into names in path order and joined with
							// slashes. Example: path 3-17-42 with names A, B and C gives A/B/C.
							groupChainNameList.add(groupIdNameMap.get(groupId));
						}
					}
				}
			}
			String longGroupName = String.join("/", groupChainNameList);
			itemDetailMap.put("longgroupname", longGroupName);
			// The field read depends on the review type through AssessFormTypeEnum, and only a
			// non-empty value also gets a formatted display text.
			String value = itemMap.get(itemId).getString(selfField);
			if(HRStringUtils.isNotEmpty(value)) {
				itemDetailMap.put("value", value);
                formatSelfTextShow(itemDetailMap, assessForm, value);
			}
            String selfSummary = itemMap.get(itemId).getString("selfsummary");
            itemDetailMap.put("selfsum", selfSummary);
			// The attachment ids of the row are kept in the item's cache entry next to its texts
			// and summary.
			List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield")
					.stream()
					.map(row -> row.getString("fbasedataid_id"))
					.collect(Collectors.toList());
			itemDetailMap.put("attachIds", attachIds);
			return itemDetailMap;
		}, (v1, v2) -> v1));
		// The whole map is stored as JSON and then read back by item selection, summary edits, the
		// write-back before operations and the AI summary.
		getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
	}

    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value) {
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        switch (reviewType) {
            //平级
            case "10":
                // The value is a one-based position in the form's entryentity: value 2 reads the
                // scoretag of the second row.
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            //评分
            case "20":
                // The scale comes from the form's decimal setting through
                // AssessFormDecimalScaleEnum, and extra digits are cut off with FLOOR rounding.
                // Example: 85.67 with scale 1 gives 85.6.
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                break;
            //等级
            case "30":
                // Value 0 leaves the text empty. Otherwise the value gives both the star count and
                // the tag position: value 3 gives three stars followed by the third row's
                // scoretag.
                if(HRStringUtils.equals(value, "0")) break;
				StringBuilder stringBuilder = new StringBuilder();
                for(int i=0; i<Integer.parseInt(value); i++) {
                    stringBuilder.append("★");
                }
                String s = stringBuilder.toString();
                valueText = s + formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
        }
        itemDetailMap.put("valueText", valueText);
    }

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String name = e.getKey();
		String eventName = e.getEventName();
		String args = e.getEventArgs();
		// Only the changeMenu event from the custom control is handled; the event key is read but
		// not used.
		switch(eventName){
			case "changeMenu":
				changeMenu(args);
				break;
		}
	}

	private void changeMenu(String args){
		// Attachments still uploading under UploadingAtt plus the page id are mapped in itemAttach
		// to the item being left, so afterUpload can file them under the item on which the upload
		// started.
		String cacheKey = "UploadingAtt" + getView().getPageId();
		IPageCache cache = this.getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		if(HRStringUtils.isNotEmpty(uploadingAttJson)) {
			List<String> uids = (List<String>) SerializationUtils.fromJsonString(uploadingAttJson, List.class);
			String currItemId = getPageCache().get("currItemId");
			String itemAttach = getPageCache().get("itemAttach");
			Map<String, String> itemAttachMap;
			if(HRStringUtils.isEmpty(itemAttach)){
				itemAttachMap = new HashMap<>(16);
			} else {
				itemAttachMap = (Map<String, String>)SerializationUtils.fromJsonString(itemAttach, Map.class);
			}
			uids.forEach(uid -> itemAttachMap.put(uid, currItemId));
			getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));
		}

		Map<String, Object> argMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
		String itemId = MapUtils.getString(argMap, "itemId");
		String groupId = MapUtils.getString(argMap, "topGroupId");
		// The clicked item and its root group become current before the detail is rendered,
		// because showCapItemDetailFromCache and resetCustomData read them from the cache.
		getView().getPageCache().put("currItemId", itemId);
		getView().getPageCache().put("currRootGroupId", groupId);
		showCapItemDetailFromCache(itemId);
	}

	/**
	 * 监听数据变化事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String changeName = e.getProperty().getName();
		// Each edit of the personal summary is copied into the current item's itemCache entry,
		// which is where the save write-back and the AI summary read it from.
		if(HRStringUtils.equals(changeName, "selfsum")){
			String currItemId = getPageCache().get("currItemId");
			String itemCache = getPageCache().get("itemCache");
			Map<String,Map<String, Object>> itemMap = (Map<String,Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
			itemMap.get(currItemId).put("selfsum", getModel().getValue("selfsum"));
			getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
		}
	}

	@Override
	public void beforeUpload(BeforeUploadEvent evt) {
		UploadListener.super.beforeUpload(evt);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// The first URL's uid decides the target row, so every file in this event goes to that one
		// item; when no row matches, the upload is not recorded on any row.
		UploadListener.super.afterUpload(evt);
		Object[] urlArr = evt.getUrls();
		if(urlArr == null || urlArr.length ==0){
			return;
		}
		String uid = MapUtils.getString((Map<String, Object>) urlArr[0], "uid");
		String itemId = getAttachItemId(uid);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("selfassentry");
		DynamicObject selfRow = entryEntity.stream()
				.filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
				.findFirst()
				.orElse(null);
		if(selfRow == null) return;
		DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
		String pkId = getModel().getDataEntity().getString("id");
		// Existing attachments of the row are rebuilt as panel data, the new ones are appended,
		// and everything is saved together. The row's attachment field is then replaced with the
		// returned objects, so the field always mirrors the full list.
		List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, getView().getEntityId(), pkId);
		for(Object url : urlArr){
			Map<String, Object> urls = (Map<String, Object>)url;
			urls.put("visible", "1101");
			attachmentData.add(urls);
		}
		List<DynamicObject> attachIds = AttachmentFieldServiceHelper.saveAttachments(null, getView().getPageId(), attachmentData);
		attachmentfield.clear();
		attachIds.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
		getModel().updateEntryCache(entryEntity);
		setAttachmentButtonVisible();
	}

	/**
	 * Looks up the item recorded for the uid by changeMenu; when the uid is unmapped or no map
	 * exists, the current item is used.
	 */
	private String getAttachItemId(String uid){
		String itemAttach = getPageCache().get("itemAttach");
		String itemId = "";
		if(HRStringUtils.isNotEmpty(itemAttach)){
			Map<String, String> itemAttachMap = (Map<String, String>)SerializationUtils.fromJsonString(itemAttach, Map.class);
			itemId = itemAttachMap.get(uid);
		}
		return HRStringUtils.isEmpty(itemId) ? getPageCache().get("currItemId") : itemId;
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		// Removal always targets the current item's row, and only the first URL of the event is
		// handled.
		UploadListener.super.afterRemove(evt);
		getView().updateView("attachmentpanel");
		String itemId = getPageCache().get("currItemId");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("selfassentry");
		DynamicObject selfRow = entryEntity.stream()
				.filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
				.findFirst()
				.orElse(null);
		if (selfRow == null) return;

		DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
		String pkId = getModel().getDataEntity().getString("id");
		List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, getView().getEntityId(), pkId);

		Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
		String uid = (String)map.get("uid");
		// A temporary attachment with the removed uid is deleted for this page before the entry is
		// dropped from the list.
		attachmentData.forEach(row -> {
			if(HRStringUtils.equals(MapUtils.getString(row, "uid"), uid)){
				BosAttachRepository.deleteTempAttachByUid(
						getView().getPageId(),
						uid);
			}
		});
		attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));
		// The remaining panel data is converted back into field entries through caqm_empapplybill
		// and attachmentfield, the row's field is replaced, the entry cache is updated and the
		// panel is reloaded for the item.
		List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "caqm_empapplybill", "attachmentfield", attachmentData);
		attachmentfield.clear();
		attachIds.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
		getModel().updateEntryCache(entryEntity);
		showAttachByItem(itemId);
	}
}
