/*
 * Runs the examiner's form for a certificate application. On load it reads the linked application
 * bill and fills in the header and person cards, the self-assessment rows, the material rows and
 * the examiner ability rows. On bind it sets panels and buttons from the examine status and
 * result, and it sends grouped examine items to a custom control. Operations and custom-control
 * events then toggle views, set the pass/fail result or write chosen options into examentry. State
 * between calls lives in the page cache: the self-assessment list, the material list and a
 * panel/grid flag are written here, while "dataSelf", "dataExamine", "itemCacheExamine" and
 * "assessFormId" are only read.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Service objects are created inside each method rather than held in fields, so the only shared
 * mutable state is the page cache and the model.
 */
public final class CerExaminePlugin extends HRDataBaseEdit implements HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(CerExaminePlugin.class);

	/**
	 * 申报单 申报材料字段
	 */
	private static final String[] CERSCHEME_FIELD = new String[] { "cermaterial", "materialdesc", "materialid",
			"templatename", "ismustupload", "templateurl", "attachname", "attachurl", "submitmsg" };

	/**
	 * Page-cache key for the Base64 self-assessment rows built by loadEmpSelfData; a successful
	 * save or submit removes it so the next load queries the rows again.
	 */
	private static final String CACHE_SELF = "cacheself";
	
	/**
	 * Page-cache key for the Base64 material list; it holds either the application's material rows
	 * or the panel's attachment maps, whichever was written last.
	 */
	private static final String CACHE_MATERIAL = "material";
	
	/**
	 * Page-cache key for a flag read by recovery: "1" restores the cached materials into the
	 * attachment panel, and any other value restores them into the entryentity grid.
	 */
	private static final String CACHE_ISMATEPANEL = "ismaterial";
	
	/**
	 * Key of the attachment panel control, also passed as the attachment field key when
	 * attachments are queried.
	 */
	private static final String MATERIALPANEL = "attachmentpanel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The null check covers a layout without the entryentity grid; when the grid exists, its
		// hyperlink clicks reach hyperLinkClick.
		EntryGrid entryGrid = this.getControl("entryentity");
		if (entryGrid != null) {
			// 层次表格的超链接控件添加超链接点击事件监听
			entryGrid.addHyperClickListener(this);
		}
		// Clicks on this toolbar reach itemClick, which handles only "viewstandard".
		addItemClickListeners("advcontoolbarap");// 高级工具栏
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
		// A "formPkId" custom parameter replaces the primary key on the show parameter, so the
		// form loads that record; an empty or missing value keeps the key already set.
		String pkId = (String) billShowParameter.getCustomParam("formPkId");
		if (HRStringUtils.isNotEmpty(pkId)) {
			billShowParameter.setPkId(pkId);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A terminated or done examination becomes read-only: the form switches to view status,
        // the edit and submit bar items are hidden, and the result, opinion and both entries are
        // disabled.
        String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
        if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(examineStatus) || ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(examineStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit", "bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit", "baritemap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"examineresult","examineopinion","entryentity","examentry"});
        }
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        // The examine items are rebuilt from the page cache first; then the view/edit panels and
        // the pass/fail buttons are set from the current examineresult.
        this.showExamineItems();
        this.flexShowAndHide();
        this.buttonShowAndHide();
        if (this.getModel().getValue("cerplan") == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelcerplan"});
        }

        // "dataSelf" is a JSON list; the self-assessment view block and its label stay hidden when
        // that cache is missing or the list is empty.
        if (HRStringUtils.isNotEmpty(this.getPageCache().get("dataSelf"))) {
            List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(this.getPageCache().get("dataSelf"), List.class);
            if (CollectionUtils.isEmpty(dataList)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewflex"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewlabel"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewlabel"});
        }

        // Done shows the examiner and end date and hides the submitter and terminate fields;
        // not-yet-examined hides the examiner, end date and terminate fields; any other status
        // keeps what earlier steps set.
        String examineStatus = this.getModel().getDataEntity().getString("examinestatus");
        if (ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(examineStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"submitter", "basedatapropfield4", "terminatelabel", "basedatapropfield5"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"examer", "enddate"});
        } else if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"examer", "enddate","terminatelabel","basedatapropfield5"});
        }
	}

    /**
     * Each result has two buttons, "passres"/"passres1" and "failres"/"failres1", and one of each
     * pair is shown. An empty result shows passres and failres, "10" shows passres1 and failres,
     * and any other value such as "20" shows passres and failres1. These are the same states
     * clickResButton sets.
     */
    private void buttonShowAndHide() {
        String res = this.getModel().getDataEntity().getString("examineresult");
        if(HRStringUtils.isEmpty(res)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres", "failres"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres1", "failres1"});
        }else if(HRStringUtils.equals(res,"10")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres1", "failres"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres", "failres1"});
        } else  {
            this.getView().setVisible(Boolean.TRUE, new String[]{"passres", "failres1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"passres1", "failres"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The fields listed in setPropertyNotShowChangeNotify are marked unchanged after the base
        // close handling.
        super.beforeClosed(e);
        this.setPropertyNotShowChangeNotify();
    }

	/**
	 * 关闭前屏蔽这些字段的数据变更提示
	 */
	private void setPropertyNotShowChangeNotify() {
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		// The list covers the self-assessment fields, the examiner ability fields, the material
		// fields, both entries and the labels this plugin fills in. That is twenty-four names,
		// within the initial capacity of 32.
		List<String> propertyNameList = new ArrayList<>(32);
		propertyNameList.add("abilityitem");
		propertyNameList.add("selfassentry");
		propertyNameList.add("ratingresult");
		propertyNameList.add("empgoallevel");
		propertyNameList.add("selfsummary");
		propertyNameList.add("examabilityitem");
		propertyNameList.add("goallevel");
		propertyNameList.add("cermaterial");
		propertyNameList.add("materialdesc");
		propertyNameList.add("materialid");
		propertyNameList.add("templatename");
		propertyNameList.add("ismustupload");
		propertyNameList.add("templateurl");
		propertyNameList.add("attachname");
		propertyNameList.add("attachurl");
		propertyNameList.add("entryentity");
		propertyNameList.add("examentry");
		propertyNameList.add("visiblecontrol");
		propertyNameList.add("examopinionpass");
		propertyNameList.add("examopinionfail");
		propertyNameList.add("submitter");
		propertyNameList.add("examer");
		propertyNameList.add("terminatelabel");
		propertyNameList.add("enddate");
		FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
	}

	/**
	 * 按照标准带出材料
	 * 
	 * @param applyBill
	 */
	private void initCerMaterial(DynamicObject applyBill) {
		ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
		// The material grid is hidden unless the application has attachment rows. When it has
		// them, the rows fill entryentity and are cached with the grid flag.
		this.getView().setVisible(Boolean.FALSE, "entryentity");
		List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyBill.getLong("id"));
		if (!CollectionUtils.isEmpty(list)) {
			this.getView().setVisible(Boolean.TRUE, "entryentity");
			APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, list);
			this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(list));
			this.getPageCache().put(CACHE_ISMATEPANEL, "0");
		}
		// The attachment panel is shown and bound whether or not material rows were found.
		this.getView().setVisible(Boolean.TRUE, MATERIALPANEL);
		this.bindAttachMent();
		
		this.getPageCache().put(CACHE_ISMATEPANEL, "1");
	}
	
	private void bindAttachMent() {
		// Attachments are read under the application bill form "caqm_cerapplybill" with the linked
		// cerapply id, not under this examine bill. An empty result leaves the panel and the cache
		// as they were.
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill",
				this.getModel().getDataEntity().get("cerapply.id"), MATERIALPANEL);
		if (attachments.size() != 0) {
			AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
			attachmentPanel.bindData(attachments);
			// Storing the attachment maps replaces any material rows cached by initCerMaterial.
			this.getPageCache().put(CACHE_MATERIAL, SerializationUtils.serializeToBase64(attachments));
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// "viewstandard" re-reads the application's attachments so the panel shows their current
		// list.
		if("viewstandard".equals(evt.getItemKey())) {
			bindAttachMent();
		}
	}

	/**
	 * 显示档案公共头信息
	 * 
	 * @param applyBill
	 */
	private void showHeadInfo(DynamicObject applyBill) {
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		// Both cards are drawn into their own panels; the person card is built from the
		// application bill passed in.
		FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_cerexamine",
				"billinfopaneledit");
		FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
	}

	/**
	 * Rebuilds view content after save or submit. The self-assessment entry is reloaded, then the
	 * cached materials are put back into either the panel or the grid, as the flag says.
	 */
	private void recovery() {
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		// After a successful operation the self-assessment cache was removed, so this call queries
		// the rows again; after a failed one it reuses the cached rows.
		this.loadEmpSelfData();
		String serialMaterial = this.getPageCache().get(CACHE_MATERIAL);
		if (!HRStringUtils.isEmpty(serialMaterial)) {
			List<Map<String, Object>> materialList = (List<Map<String, Object>>) SerializationUtils
					.deSerializeFromBase64(this.getPageCache().get(CACHE_MATERIAL));
			if (!CollectionUtils.isEmpty(materialList)) {
				// In panel mode only maps with a non-null "size" are bound, and the panel is left
				// untouched when none have one.
				if("1".equals(getPageCache().get(CACHE_ISMATEPANEL))) {
					AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
					List<Map<String, Object>> bindMaterialList = new ArrayList<>(materialList.size());
					for (Map<String, Object> material : materialList) {
						if (material.get("size") != null) {
							bindMaterialList.add(material);
						}
					}
					if(HRCollUtil.isNotEmpty(bindMaterialList)) {
						attachmentPanel.bindData(bindMaterialList);
					}
				} else {
					// In grid mode the rows are written back and their fields are marked
					// unchanged, so restoring them does not count as a user edit.
					CommonUtils.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, materialList);
					FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), CERSCHEME_FIELD);	
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		ResoApplicationService RESO_SERVICE = new ResoApplicationService();
		ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
		ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
		if (afterDoOperationEventArgs.getOperateKey().equals("examsave")) {
			// 草稿
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				// The cache is removed before the refresh, so the reload rebuilds the
				// self-assessment rows from saved data instead of the old cache.
				this.getPageCache().remove(CACHE_SELF);
				this.getView().invokeOperation("refresh");
			}

			// Recovery runs whether the draft save succeeded or failed, so the entries are
			// refilled either way.
			this.recovery();
		}

		if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				this.getPageCache().remove(CACHE_SELF);
				this.getView().invokeOperation("refresh");
			}
			this.recovery();
		}
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "changeselfinfo":
                // "changeselfinfo" switches to the self-assessment view. visiblecontrol is set to
                // false, the examine areas are hidden, and the label follows whether
                // showSelfAssEntity showed the self-assessment block.
                this.getModel().setValue("visiblecontrol", Boolean.FALSE);
                this.getView().setVisible(Boolean.FALSE, new String[]{"examviewflex", "exameditflex", "examineitems"});
                Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
                Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(applyId, false, this, "selfviewflex");
                this.getView().setVisible(showSelfFlex, new String[]{"selfviewlabel"});
                break;
            case "changeexamine":
                // "changeexamine" switches back by setting visiblecontrol to true and re-running
                // the panel logic.
                this.getModel().setValue("visiblecontrol", Boolean.TRUE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"examineitems"});
                this.flexShowAndHide();
                break;
            case "passres":
                // Pass writes result "10" and fail writes "20". The hide/show arrays give the same
                // button states that buttonShowAndHide gives for those values after a reload.
                this.clickResButton(new String[]{"passres", "failres1"}, new String[]{"passres1", "failres"}, "10");
                break;
            case "failres":
                this.clickResButton(new String[]{"passres1", "failres"}, new String[]{"passres", "failres1"}, "20");
                break;
            default:
                break;
		}
		// The attachments are bound again after every operation, whatever its key.
		bindAttachMent();
	}

	/**
	 * Hides first, then shows, then writes the result. For example, "passres" hides passres and
	 * failres1, shows passres1 and failres, and sets examineresult to "10".
	 */
	private void clickResButton(String[] falseFields, String[] trueFields, String res) {
		this.getView().setVisible(Boolean.FALSE,falseFields);
		this.getView().setVisible(Boolean.TRUE, trueFields);

		this.getModel().setValue("examineresult", res);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// The clicked row index selects the material row, and its stored template url is expanded
		// to a full attachment url before download. An empty url does nothing.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		String templateUrl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
		if (!HRObjectUtils.isEmpty(templateUrl)) {
			String urlText = UrlService.getAttachmentFullUrl(templateUrl);
			// The form id "caqm_cerexamine" and app id "caqm" are added to the url as query
			// parameters.
			this.getView().download(urlText + "&fId=" + "caqm_cerexamine" + "&appId=caqm");
		}
	}

	/**
	 * 带出员工自评的内容
	 */
	private void loadEmpSelfData() {
		EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();
		// The rows come from the page cache when it is present; otherwise they are queried by the
		// linked application id, converted and cached. An empty cache value counts as absent.
		List<Map<String, Object>> list = new ArrayList<>();
		if (!HRStringUtils.isEmpty(this.getView().getPageCache().get(CACHE_SELF))) {
			list = (List<Map<String, Object>>) SerializationUtils
					.deSerializeFromBase64(this.getView().getPageCache().get(CACHE_SELF));
		} else {
			DynamicObject dynamicObject = EMPSELF_SERVICE.queryByApplyId(
					"id,selfassentry,selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary,selfassentry.goallevel,selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue,selfassentry.ranknum,attachmentfield",
					this.getModel().getDataEntity().getLong("cerapply.id"));
			// With no self-assessment bill or no rows, the method returns before the entry is
			// touched and nothing is cached.
			if (HRObjectUtils.isEmpty(dynamicObject)) {
				return;
			}
			DynamicObjectCollection selfCollection = dynamicObject.getDynamicObjectCollection("selfassentry");
			if (CollectionUtils.isEmpty(selfCollection)) {
				return;
			}
			for (DynamicObject dy : selfCollection) {
				Map<String, Object> map = new HashMap<>(8);
				map.put("abilityitem", dy.getLong("abilityitem.id"));
				map.put("ratingresult", dy.getString("ratingresult"));
				// The row's goallevel is stored as "empgoallevel" to match the entry field written
				// below, and ability and goal ids are stored as longs.
				map.put("empgoallevel", dy.getLong("goallevel.id"));
				map.put("selfsummary", dy.get("selfsummary"));
				map.put("selfassres", dy.get("selfassres"));
				map.put("selfassresvalue", dy.get("selfassresvalue"));
				map.put("ranknum", dy.get("ranknum"));
				// The attachment field is kept only when it holds at least one file; otherwise the
				// key maps to null.
				if (dy.getDynamicObjectCollection("attachmentfield").size() > 0) {
					map.put("attachmentfield", dy.get("attachmentfield"));
				} else {
					map.put("attachmentfield", null);
				}
				list.add(map);
			}
			// Only lists built from a query are cached; a list read from the cache is not written
			// back.
			this.getPageCache().put(CACHE_SELF, SerializationUtils.serializeToBase64(list));
		}

		// The eight keys here must match the map keys built above, because setDataForEntry fills
		// selfassentry from them.
		CommonUtils.setDataForEntry(this.getView(), "selfassentry",
				new String[] { "abilityitem", "ratingresult", "selfsummary", "empgoallevel", "selfassres",
						"selfassresvalue", "ranknum", "attachmentfield" },
				list);
	}

	/**
	 * 资质标准条件为考评人评估凭证时，根据资质标准条件携带考评能力项
	 */
	private void loadAbilityData() {
		// Fills examentry with the ability items the examiner must assess. The application's
		// cerlevel is read, and so is the standard's capability rank entry, looked up through
		// cerapply.cerstand.id. Rows are kept when gradeid equals the level id and
		// isexaminerassess is true. For example, with level id 5, rows (5,true), (5,false) and
		// (6,true) leave only the first.
		ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
		QualificationApplicationService QUALSTAND_SERVICE = new QualificationApplicationService();
		List<Map<String, Object>> list = new ArrayList<>(16);
		DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById(
				"id,cerstand,cerlevel,selfassentry,selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary",
				this.getModel().getDataEntity().getLong("cerapply.id"));
		DynamicObject cerStdDy = QUALSTAND_SERVICE.queryById(
			"id,qualicaprankentry,qualicaprankentry.itemid,qualicaprankentry.gradeid,qualicaprankentry.itemgradeid,capacityitemcontrol,qualicaprankentry.isexaminerassess",
			this.getModel().getDataEntity(true).getLong("cerapply.cerstand.id"));
		DynamicObject cerLevelDy = dynamicObject.getDynamicObject("cerlevel");
		// Without a standard or a level, examentry is left unchanged.
		if (cerStdDy == null || cerLevelDy == null) {
			return;
		}
		DynamicObjectCollection dynamicObjects = cerStdDy.getDynamicObjectCollection("qualicaprankentry");
		long cerlevelId = cerLevelDy.getLong("id");
		List<DynamicObject> qualCapList = dynamicObjects.stream()
				.filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(qualCapList)) {
			return;
		}
		for (DynamicObject qualCap : qualCapList) {
			Map<String, Object> map = new HashMap<>(8);
			// itemid becomes the examined ability item and itemgradeid becomes its target level.
			map.put("examabilityitem", qualCap.get("itemid"));
			map.put("goallevel", qualCap.get("itemgradeid"));
			list.add(map);
		}
		CommonUtils.setDataForEntry(this.getView(), "examentry", new String[] { "examabilityitem", "goallevel" }, list);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
		Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
		// Without a linked application (null or zero id), the load only logs and skips every step
		// below, including headers, materials and labels.
		if (applyId == null || applyId == 0) {
			logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
			return;
		}
        // The level label is set from the examine bill's own cerlevel name, not from the
        // application's.
        String applyLevelName = this.getModel().getDataEntity().getString("cerlevel.name");
        Label label = this.getControl("labelcerlevel");
        label.setText(applyLevelName);

		// The application bill supplies the person card data, the process chain used below and its
		// material rows.
		DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
				"id,person,isempcer,employee,actvchain,selfassresult,description,entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname,entryentity.attachurl,entryentity.size,entryentity.templatename,entryentity.attachmentfield,entryentity.templateurl,terminater,terminatetime",
				applyId);
		this.showHeadInfo(applyBill);
		String actvChain = applyBill.getString("actvchain");
		// 流程含员工自评环节（caqm_empselfassess）或 isempcer 为 3 时显示自评面板
		if (actvChain.contains("caqm_empselfassess") || "3".equals(applyBill.getString("isempcer"))) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "selfassesspanel" });
			// A cached self-assessment list is kept as is; rows load here only when the cache is
			// empty.
			if (HRStringUtils.isEmpty(this.getView().getPageCache().get(CACHE_SELF))) {
				this.loadEmpSelfData();
			}
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "selfassesspanel" });
		}

		// Materials come from the application only when this bill has no saved entryentity rows;
		// saved rows take priority.
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// 根据认证标准带出基本材料
		if (CollectionUtils.isEmpty(entryEntity)) {
			this.initCerMaterial(applyBill);
		}
		// 得到分录
		DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("examentry");
		// Ability rows are loaded only when examentry is empty, so saved examiner rows are never
		// overwritten.
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			this.loadAbilityData();
		}
		// Submit stays visible only while the examination is still in the not-examined status.
		if (!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(this.getModel().getDataEntity().getString("examinestatus"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_submit" });
		}
		FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
		String submitterName = this.getModel().getDataEntity().getString("cerapply.submiter.name");
		String submitterNumber = this.getModel().getDataEntity().getString("cerapply.submiter.number");
		// Submitter, examiner and terminator labels are written as name, one space, then number,
		// through setValueNoChangedEvent.
		CommUtils.setValueNoChangedEvent(this.getView(), "submitter", submitterName+ " " + submitterNumber);
		String handlerName = this.getModel().getDataEntity().getString("handler.name");
		String handlerNumber = this.getModel().getDataEntity().getString("handler.number");
		CommUtils.setValueNoChangedEvent(this.getView(), "examer", handlerName+ " " + handlerNumber);
		String terName = this.getModel().getDataEntity().getString("cerapply.terminater.name");
		String terNumber = this.getModel().getDataEntity().getString("cerapply.terminater.number");
		CommUtils.setValueNoChangedEvent(this.getView(), "terminatelabel",terName+ " "+ terNumber);
        String examinestatus = this.getModel().getDataEntity().getString("examinestatus");
        // End date is the handle time for a done examination and the application's terminate time
        // for a terminated one; it is not set for other statuses.
        if (HRStringUtils.equals(examinestatus, ExamineStatusEnum.EXAMINE_DONE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getValue("handletime"));
        } else if (HRStringUtils.equals(examinestatus, ExamineStatusEnum.EXAMINE_TERMINATE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", this.getModel().getDataEntity().get("cerapply.terminatetime"));
        }
	}

    /**
     * 判断考评内容面板显示
     */
    private void flexShowAndHide() {
        // Editable layout is used only when billstatus is "A" and the form is not in view status.
        // Otherwise the view layout shows the pass or fail panel, with the opinion copied into
        // examopinionpass or examopinionfail.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        if (HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"examviewflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"exameditflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"exameditflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"examviewflex"});
            String res = this.getModel().getDataEntity().getString("examineresult");
            Object resDetail = this.getModel().getValue("examineopinion");
            if (HRStringUtils.equals(res, "10")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"examflexpass"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"examflexfail"});
                this.getModel().setValue("examopinionpass", resDetail);
            } else if (HRStringUtils.equals(res, "20")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"examflexfail"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"examflexpass"});
                this.getModel().setValue("examopinionfail", resDetail);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"examviewflex"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"exameditflex"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap91"});
            }
        }
        // selfviewlabel is always hidden here; "changeselfinfo" in afterDoOperation can show it
        // again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"selfviewlabel"});
    }

	/**
	 * 展示考评事项列表
	 */
    private void showExamineItems() {
        // Builds the custom control payload from two JSON caches: "dataExamine", a list of groups
        // with capItems, and "itemCacheExamine", item details keyed by item id. Nothing is sent
        // when the item cache is empty.
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        String groupInfo = getPageCache().get("dataExamine");
        String itemCache = getPageCache().get("itemCacheExamine");
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(groupInfo, List.class);
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        DynamicObjectCollection examEntry = getModel().getEntryEntity("examentry");
        // examentry rows are indexed by ability item id; when two rows share an id, the first one
        // is kept.
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row, (v1, v2) -> v1));
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        int operateStatus = this.getView().getFormShowParameter().getStatus().getValue();
        boolean editStatus = HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue();
        Map<String, Object> formatReviewMap = this.commonFormatReviewType();
        Object reviewTypeObj = formatReviewMap.get("reviewType");
        // A missing review type, or one of "10" or "20", gives type "selfAssRes"; any other value
        // gives "selfAssResType". For example, view mode with "10" gives the key
        // "reviewTypeValue", and edit mode with "30" gives "reviewType".
        String type = (reviewTypeObj == null || CommUtils.anyMatchStr(reviewTypeObj.toString(), new String[]{"10", "20"})) ? "selfAssRes" : "selfAssResType";
        String reviewTypeMapkey = (!editStatus && !"selfAssResType".equals(type)) ? "reviewTypeValue" : "reviewType";
        // Groups without capItems are dropped, so they never reach the control.
        List<Map<String, Object>> res = dataList.stream().filter(groupInfoMap -> {
            List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
            return HRCollUtil.isNotEmpty(capItems);
        }).map(groupInfoMap -> {
            Map<String, Object> groupMap = new HashMap<>(16);
            List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
            groupMap.put("topGroupName", MapUtils.getString(groupInfoMap, "topGroupName"));
            groupMap.put("topGroupNumber", MapUtils.getString(groupInfoMap, "topGroupNumber"));
            groupMap.put("topGroupId", MapUtils.getString(groupInfoMap, "topGroupId"));
            String topGroupType = MapUtils.getString(groupInfoMap, "topGroupType");
            List<Map<String, Object>> capItemList = capItems.stream().map(capItem -> {
                String itemId = MapUtils.getString(capItem, "itemId");
                Map<String, Object> itemDetail = itemMap.get(itemId);
                DynamicObject examEntrySingle = examItemMap.get(itemId);
                Map<String, Object> capItemMap = new HashMap<>(16);
                // Each item starts as a copy of its cached detail, plus the alias keys the control
                // reads.
                capItemMap.putAll(itemDetail);
                capItemMap.put("selfAssRes", itemDetail.get("valueText"));
                capItemMap.put("selfAssSum", itemDetail.get("selfsum"));
                capItemMap.put("fileNum", itemDetail.get("fileNum"));
                capItemMap.put("starNum", itemDetail.get("starNum"));
                // The examiner's option from examentry is formatted as an editable "reviewType" in
                // edit mode or with typed results, and as a read-only "reviewTypeValue" otherwise.
                if (editStatus || "selfAssResType".equals(type)) {
                    capItemMap.put("reviewType", AssessFormFromService.examFormatReviewType(formatReviewMap, examEntrySingle.getString("option")));
                } else {
                    capItemMap.put("reviewTypeValue", AssessFormFromService.examFormatReviewTypeValue(formatReviewMap, examEntrySingle.getString("option")));
                }
                // 自评内容
                if ("selfAssResType".equals(type)) {
                    capItemMap.put("selfAssResType", AssessFormFromService.empFormatReviewType(formatReviewMap, itemDetail.get("valueText")));
                }
                capItemMap.put("itemGroupLongName", itemDetail.get("longgroupname"));
                // The definition is added only when the group type is not "1".
                if (!HRStringUtils.equals(topGroupType, "1")) {
                    capItemMap.put("defination", itemDetail.get("itemdefinition"));
                }
                return capItemMap;
            }).collect(Collectors.toList());
            if (HRCollUtil.isNotEmpty(capItemList)) {
                groupMap.put("capItems", capItemList);
                // The group's field list is built from the first item's "valueText", together with
                // the type and key chosen above.
                String selfRes = MapUtils.getString(capItemList.get(0), "valueText");
                groupMap.put("fieldList", examResoService.getFieldList(topGroupType, selfRes, type, reviewTypeMapkey, false));
            }
            return groupMap;
        }).collect(Collectors.toList());
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", res);
        // pageStatus follows the same edit rule as flexShowAndHide, so the control and the panels
        // agree.
        map.put("pageStatus", editStatus ? "edit" : "view");
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(map);
    }

    /**
     * 公共获取配置表值、文本、是否配置栏位
     * @return
     */
    private Map<String, Object> commonFormatReviewType() {
        // The assess form id comes from the page cache and selects the review-type configuration.
        String assessFormId = getPageCache().get("assessFormId");
        return AssessFormFromService.commonFormatReviewType(assessFormId);
    }

	@Override
	public void customEvent(CustomEventArgs e) {
		// Events come from the custom control. "viewItemDetail" carries an item id parsed as a
		// long, "downloadSelfAssFile" an ability id, and "changeCurrentValue" a JSON map; other
		// names are ignored.
		super.customEvent(e);
		CaqmFormService FORM_SERVICE = new CaqmFormService();
		String eventName = e.getEventName();
		switch (eventName) {
			case "viewItemDetail": {
				FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
				break;
			}
			case "downloadSelfAssFile": {
				this.downloadSelfAssFile(e.getEventArgs());
				break;
			}
			case "changeCurrentValue": {
				this.changeCurrentValue(e.getEventArgs());
				break;
			}
			default:
				break;
		}
	}

	private void downloadSelfAssFile(String eventArgs) {
		// Finds a selfassentry row for the given ability id and opens its attachment upload view.
		// seq counts from one, so seq - 1 gives the row index. An unknown id does nothing.
		Integer seq = this.getModel().getEntryEntity("selfassentry").stream()
				.filter(row -> HRStringUtils.equals(eventArgs, row.getString("abilityitem.id"))).map(row -> row.getInt("seq"))
				.findAny().orElse(null);
		if (seq == null) {
			return;
		}
		IAttachmentEdit attachmentEdit = (IAttachmentEdit) this.getView().getControl("attachmentfield");
		attachmentEdit.openEntryUploadView(seq - 1, true);
	}

	private void changeCurrentValue(String eventArgs) {
		ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
		// The event JSON holds "itemId" and "value". The value is turned into the stored option
		// through the assess form configuration.
		Map<String, String> valueMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
		String itemId = MapUtils.getString(valueMap, "itemId");
		String value = MapUtils.getString(valueMap, "value");
		String assessFormId = this.getPageCache().get("assessFormId");
		String trueValue = examResoService.getValue(value, Long.parseLong(assessFormId));
		DynamicObjectCollection examEntry = this.getModel().getEntryEntity("examentry");
		// Every examentry row for that ability gets the option, set directly on the row objects
		// rather than through the model's setValue.
		examEntry.stream().filter(row -> HRStringUtils.equals(row.getString("examabilityitem.id"), itemId))
				.forEach(row -> row.set("option", trueValue));
	}
}
