/*
 * Shows a qualification standard and one of its levels, then renders the standard's rank
 * configuration for that level into a container on the page. On creation it loads the standard
 * from the "standId" parameter. It takes the level from "cerlevel" and locks it, or else defaults
 * to the first rank in the standard's requirement entries. The allowed rank ids are cached in the
 * page cache as Base64 so the level picker can be limited to them later. Changing the level
 * re-renders the configuration and updates the cached "levelId".
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.RankSchemeDomainService;

/**
 * @Description: 证书对应资质标准界面
 */
public final class CerStandardInfoPlugin  extends HRDataBaseEdit implements BeforeF7SelectListener {

	private static final String STAND = "stand";
	private static final String STAND_LEVEL = "standlevel";

	private static final String RANK_SCHEME = "rankscheme";

	private static final String[] ENTRY_FIELDS = {"item","itemlevel"};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit standLevel = this.getControl(STAND_LEVEL);
		// The level picker needs this listener so beforeF7Select can restrict its list.
		standLevel.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		RankSchemeDomainService RANKSCHEME_SERVICE = new RankSchemeDomainService();
		QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
		QualificationApplicationService QUALSTAND_SERVICE =new QualificationApplicationService();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> customParams = parameter.getCustomParams();

		// Without "standId" the form stays empty and no configuration view is shown.
		if(customParams.get("standId") != null){
			this.getModel().setValue(STAND,customParams.get("standId"));
			// The id is read back from the model after setValue, so it comes from the loaded
			// base-data object, not from the raw parameter.
			Long standId = this.getModel().getDataEntity().getDynamicObject(STAND).getLong("id");

			DynamicObject standObj = QUALSTAND_SERVICE.quaryQualiById(standId);
			if(standObj == null){
				return;
			}
			Long levelObjId = (Long)customParams.get("cerlevel");

			// With no level given, the rank ids of the requirement entries become both the default
			// source and the picker filter. That cache is written only on this path.
			if(levelObjId == null ){
				// 默认取第一个等级
				DynamicObjectCollection qualirequireentity = standObj.getDynamicObjectCollection("qualirequireentity");
				if(HRCollUtil.isEmpty(qualirequireentity)){
					return;
				}
				List<Long> qualirankids =qualirequireentity.stream().map(d -> d.getLong("qualirankinfoid")).collect(Collectors.toList());
				this.getPageCache().put("qualirankids", SerializationUtils.serializeToBase64(qualirankids));
				DynamicObjectCollection collection = RANKSCHEME_SERVICE.queryEntryByEntryIds("id",qualirankids);
				if(HRCollUtil.isNotEmpty(collection)) {
					// The first row of the query result becomes the default level, in whatever
					// order the query returns it.
					this.getModel().setValue(STAND_LEVEL, collection.get(0).getLong("id"));
					levelObjId = collection.get(0).getLong("id");
				}
			}else{
				this.getModel().setValue(STAND_LEVEL,levelObjId);
				// A level passed by the caller is fixed, so the picker is disabled.
				this.getView().setEnable(Boolean.FALSE,STAND_LEVEL);
			}
			// The configuration view is shown even when no level was found, in which case
			// levelObjId is still null.
			qualificationApplicationService.showQuaStdRankConfigView(standId,levelObjId,this.getView(), ShowType.InContainer);

			if(levelObjId != null) {
				this.getView().getPageCache().put("levelId", levelObjId.toString());
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
		String name = args.getProperty().getName();
		if(STAND_LEVEL.equals(name)){
			ChangeData[] changeSet = args.getChangeSet();
			DynamicObject newDynamicObj = (DynamicObject) changeSet[0].getNewValue();
			// Clearing the level is undone by writing the old value back. beginInit and endInit
			// stop that write from firing propertyChanged again, so a level always stays selected.
			if(newDynamicObj == null){
				newDynamicObj = (DynamicObject) changeSet[0].getOldValue();
				this.getModel().beginInit();
				this.getModel().setValue(STAND_LEVEL,newDynamicObj);
				this.getModel().endInit();
			}
			Long levelId = newDynamicObj.getLong("id");
			// The cached "levelId" always tracks the level currently shown.
			this.getView().getPageCache().put("levelId", levelId.toString());
			Long standId = this.getModel().getDataEntity().getDynamicObject(STAND).getLong("id");

			// Each level change re-renders the configuration view for the same standard.
			qualificationApplicationService.showQuaStdRankConfigView(standId,levelId,this.getView(), ShowType.InContainer);

		}
	}

	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if(STAND_LEVEL.equals(name)){
			List<QFilter> qFilters = new ArrayList<>(4);
			String rankIdStr = this.getPageCache().get("qualirankids");
			// When no rank ids were cached, which happens when the level came from "cerlevel", the
			// list is limited to id 0 instead of being left unfiltered.
			if(HRStringUtils.isEmpty(rankIdStr)){
				qFilters.add(new QFilter("id","=",0L));
			}else{
				List<Long> qualirankids = (List<Long>)SerializationUtils.deSerializeFromBase64(rankIdStr);
				qFilters.add(new QFilter("id","in",qualirankids));
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			// The ranks are listed in ascending rankindex order.
			listFilterParameter.setOrderBy("rankindex asc");
			listFilterParameter.getQFilters().addAll(qFilters);
		}
	}

}
