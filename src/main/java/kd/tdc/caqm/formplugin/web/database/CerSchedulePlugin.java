/*
 * Drives the edit form of a certification plan. It registers this plugin on F7 pickers, toolbar
 * items, grid hyperlinks and a label, then branches on field or item keys in each handler. It
 * keeps the multi-select fields mulmaterial, mulstand and adminorghr in step with the entryentity,
 * standentryentity and adminorgentry grids, and it bounds the level pickers of each standard row
 * by rank index. Started or stopped plans are locked to view mode and show application counts and
 * pass rates. Standard rows keep their settings across a reselection: beforeF7Select saves a
 * page-cache snapshot that setStandEntry reads back after the picker closes.
 */
package kd.tdc.caqm.formplugin.web.database;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.MaterialApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.RankSchemeDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.bo.ScheduleStandBo;
import kd.tdc.caqm.common.constants.configuration.ScheduleConstants;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * description:认证计划-普通表单-插件类
 */
public final class CerSchedulePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener,
        HyperLinkClickListener, RowClickEventListener, ItemClickListener {

    /**
     * Every handler below branches on a field or item key, so a control missing from this list
     * never reaches its branch, even when the key check is present.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three toolbar containers feed itemClick, so a new toolbar button is handled only
        // if its container is listed here.
        addItemClickListeners("advcontoolbarap", "advcontoolbarapstand", "adminorgadvcontoolbarap");
        //范围-基础资料
        MulBasedataEdit adminOrgHREdit = this.getControl("adminorghr");
        // adminorghr needs only after-select handling, which reconciles the adminorgentry grid
        // with the chosen organizations in updateEntry.
        adminOrgHREdit.addAfterF7SelectListener(this);
        //认证物料
        BasedataEdit cerMaterial = (BasedataEdit) this.getView().getControl("mulmaterial");
        // Before-select limits the list to current material versions; after-select turns the
        // chosen materials into entryentity rows.
        cerMaterial.addBeforeF7SelectListener(this);
        cerMaterial.addAfterF7SelectListener(this);
        //认证标准
        BasedataEdit mulStand = (BasedataEdit) this.getView().getControl("mulstand");
        // Before-select snapshots the existing standard rows into the page cache; after-select
        // rebuilds standentryentity from the selection plus that snapshot.
        mulStand.addBeforeF7SelectListener(this);
        mulStand.addAfterF7SelectListener(this);
        //最低标准等级
        BasedataEdit lowestRankEdit = this.getControl("loweststandlevel");
        // Both level pickers are filtered by the rank scheme of the current row's standard, and
        // each is bounded by the rank index of the other level.
        lowestRankEdit.addBeforeF7SelectListener(this);
        //最高标准等级
        BasedataEdit highstRankEdit = this.getControl("higheststandlevel");
        highstRankEdit.addBeforeF7SelectListener(this);
        //适用等级
        MulBasedataEdit standLevelEdit = this.getControl("standlevel");
        // This picker is limited to the standard's rankmulbasedata entries and registers the
        // standlevel close callback that fills the lowest and highest levels.
        standLevelEdit.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        // Hyperlinks in entryentity download the material attachment; those in standentryentity,
        // registered next, open the standard detail page.
        entryGrid.addHyperClickListener(this);
        //标准
        EntryGrid standEntryGrid = (EntryGrid) this.getView().getControl("standentryentity");
        standEntryGrid.addHyperClickListener(this);
        Label applylink = (Label) this.getView().getControl("applylink");
        // Clicks on this label arrive in click(), which opens the application bill list for this
        // plan.
        applylink.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String scduStatus = getModel().getDataEntity().getString("scdustatus");
        // Only started or stopped plans get statistics; for any other status the statistics panel
        // and the per-row applytimes and passingrate columns are hidden, because nothing fills
        // them.
        if (ScheduleStatusEnum.HAS_START.getCode().equals(scduStatus) ||
                ScheduleStatusEnum.HAS_STOP.getCode().equals(scduStatus)) {
            this.getView().setStatus(OperationStatus.VIEW);
            // Runs after the switch to view mode and writes the per-row statistics straight into
            // the model.
            calcApplyNumAndPassRate();
            //禁用附件面板
            this.getView().setEnable(false, "attachmentpanelap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "calcflex", "applytimes", "passingrate");
        }

        //复制时候需要初始化认证年度
        Date date = CommonUtils.getFristDayOfCurrYear();
        // The null check comes first because unboxing a missing custom parameter to boolean would
        // throw a NullPointerException; a copied plan gets ceryear reset to the date from
        // CommonUtils.getFristDayOfCurrYear.
        if (getView().getFormShowParameter().getCustomParam("iscopy") != null && (boolean) getView().getFormShowParameter().getCustomParam("iscopy")) {
            getModel().setValue("ceryear", date);
        }
        // The setValue calls above, for ceryear and the row statistics, mark the model as changed;
        // clearing the flag keeps that state from counting as a user edit.
        getModel().setDataChanged(false);
    }

    /**
     * 已开始/已下架的计划，计算该计划的检测标准的申请次数、合格率
     */
    private void calcApplyNumAndPassRate() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // 获取计划 id 和 标准分录数据
        Long planId = getModel().getDataEntity().getLong("id");
        DynamicObjectCollection standEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity");
        // Without standard rows no query runs, so the totalapply and totalpassrate labels keep the
        // text the form defines.
        if (HRCollUtil.isEmpty(standEntryEntity)) {
            return;
        }
        // Each standard row is expected to have its stand set here, because its id is read without
        // a null check.
        List<Long> standIds = standEntryEntity.stream().map(d -> d.getDynamicObject("stand").getLong("id"))
                .collect(Collectors.toList());
        // 查询满足标准的申请数据
        DynamicObject[] dynamicObjects = APPLY_SERVICE.queryApplyByScheduleIdAndStandIds("id,cerstand,cerstatus,cerresult",
                planId, standIds);
        setText("totalapply", String.valueOf(dynamicObjects.length));
        // 检测申请数据汇总中的总次数、合格数，计算合格率
        float totalNum = (float) dynamicObjects.length;
        float passNum = calcPassNum(Arrays.stream(dynamicObjects));
        // The summary label gets the bare number with no percent sign, and "0" when there are no
        // applications, while the row values below end in "%".
        setText("totalpassrate", calcPassRate(passNum, totalNum));

        // 将检测申请数据按标准 id 分组
        Map<Long, List<DynamicObject>> cerstandMap = Arrays.stream(dynamicObjects).
                collect(Collectors.groupingBy(d -> d.getDynamicObject("cerstand").getLong("id")));
        // Index i is the same in standEntryEntity and in the model's standentryentity grid, so
        // each setValue writes to the matching row.
        for (int i = 0; i < standEntryEntity.size(); i++) {
            Long standId = standEntryEntity.get(i).getLong("stand.id");
            // For example, a standard with 4 applications, 3 of them done and passed, gets
            // applytimes 4 and passingrate "75.0%". A standard with no applications gets "0" and
            // "0.0%".
            if (cerstandMap.get(standId) != null) {
                List<DynamicObject> standListObj = cerstandMap.get(standId);
                int standTotalNum = standListObj.size();
                getModel().setValue("applytimes", standTotalNum, i);
                float standPassNum = calcPassNum(standListObj.stream());
                getModel().setValue("passingrate", calcPassRate(standPassNum, standTotalNum) + "%", i);
            } else {
                getModel().setValue("applytimes", "0", i);
                getModel().setValue("passingrate", "0.0%", i);
            }
        }
    }

    /**
     * An application counts only when cerstatus matches CER_DONE and cerresult matches CER_PASS,
     * so a pass result on an unfinished application is not counted. The long count is widened to
     * float. The stream is consumed, so each caller passes a new one.
     */
    private float calcPassNum(Stream<DynamicObject> stream) {
        return stream.filter(d -> CerStatusEnum.CER_DONE.getNumber().equals(d.getString("cerstatus")))
                .filter(d -> CerResultEnum.CER_PASS.getNumber().equals(d.getString("cerresult"))).count();
    }

    /**
     * The key must name a Label control, otherwise the generic cast on getControl fails at
     * runtime.
     */
    private void setText(String controlKey, String text) {
        Label label = this.getView().getControl(controlKey);
        label.setText(text);
    }

    /**
     * 计算合格率
     *
     * @param subNum   分子
     * @param totalNum 分母
     * @return 保留一位小数的百分比数值
     */
    private String calcPassRate(float subNum, float totalNum) {
        // A zero or negative denominator returns "0" with no decimal place, which avoids a float
        // division that would give NaN or Infinity.
        if (totalNum <= 0) {
            return "0";
        }
        // 1 of 3 gives 33.333…, formatted as "33.3"; 2 of 3 gives 66.666…, rounded to "66.7". The
        // pattern always keeps exactly one decimal place.
        float result = subNum / totalNum * 100;
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//格式化结果
        return decimalFormat.format(result);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // The form service updates the page status only after a successful schsave; a failed save
        // leaves the page as it was.
        if ("schsave".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String formId = this.getView().getFormShowParameter().getFormId();
            FORM_SERVICE.setPageStatus(formId, getModel());
        }
        // This runs whatever the result of the operation. It removes from adminorghr the
        // organizations whose rows were deleted, so the next organization selection does not add
        // them back through updateEntry.
        if ("deleteadminorgentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            updateAminorgHrByDeleteOp();
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        //文件名称
        String key = hyperLinkClickEvent.getFieldName();
        if ("attachname".equals(key)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // The row index comes from the click, and the URL is read from that entryentity row; a
            // row without an attachurl downloads nothing.
            Object attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).get("attachurl");
            if (!HRObjectUtils.isEmpty(attachurl)) {
                String urlText = UrlService.getAttachmentFullUrl(attachurl.toString());
                // The form id and app id parameters are appended to the full attachment URL built
                // by UrlService.
                getView().download(urlText + "&fId=caqm_cerplan&appId=caqm");
            }
        }

        if ("standname".equals(key)) {
            // 标准名称，跳转到 标准详情页 进行查看
            int clickRow = hyperLinkClickEvent.getRowIndex();
            // The clicked row must have a stand; its id is passed as the custom parameter standId
            // to caqm_cerstddetail, which opens in a new main tab.
            DynamicObject entryRowObj = getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity").get(clickRow);
            DynamicObject standObj = entryRowObj.getDynamicObject("stand");
            Long standId = standObj.getLong("id");
            Map<String, Object> customMap = new HashMap<>(1);
            customMap.put("standId", standId);
            FORM_SERVICE.commShowForm("caqm_cerstddetail", customMap, this,
                    OperationStatus.EDIT, ShowType.MainNewTabPage, null, null, new FormShowParameter());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // These are the fields and entries this plugin rewrites itself, through the multi-select
        // mirrors and grid rebuilds. They are handed to the form service before closing.
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"mulstand", "mulmaterial", "subentryentity"
                , "adminorgentry"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Adding an organization row opens the adminorghr picker by a simulated click, so new rows
        // always come through afterF7Select and updateEntry.
        if (HRStringUtils.equals(itemKey, "addadminorgentry")) {
            MulBasedataEdit adminOrgHREdit = this.getControl("adminorghr");
            adminOrgHREdit.click();
        }
        if ("newentry".equals(evt.getItemKey())) {
            // mulmaterial is rebuilt from the materialid.boid values in the grid, so the field
            // matches the current rows before the picker opens.
            updateMulBaseEditByEntryEntity("entryentity", "materialid.boid", "mulmaterial");
            BasedataEdit cerMaterial = (BasedataEdit) this.getView().getControl("mulmaterial");
            cerMaterial.click();
        }
        if ("standaddnew".equals(evt.getItemKey())) {
            //检测标准
            updateMulBaseEditByEntryEntity("standentryentity", "stand.boid", "mulstand");
            BasedataEdit standEdit = (BasedataEdit) this.getView().getControl("mulstand");
            standEdit.click();
        }
        if ("standdeleteentry".equals(evt.getItemKey())) {
            // After a standard row is deleted, mulstand is synced again from the remaining rows.
            updateMulBaseEditByEntryEntity("standentryentity", "stand.boid", "mulstand");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        Control control = (Control) evt.getSource();
        // 通过申请链接跳转到 检测申请单 单据列表界面
        if ("applylink".equals(control.getKey())) {
            // The plan id is passed as a string together with source "applylink" to the
            // caqm_cerapplybill list, which opens in a new main tab.
            String planId = getModel().getDataEntity().getString("id");
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("planId", planId);
            customMap.put("source", "applylink");
            FORM_SERVICE.commShowList("caqm_cerapplybill", customMap, this, ShowType.MainNewTabPage);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        if ("mulmaterial".equals(name)) {
            // Only materials with iscurrentversion "1" are offered.
            listFilterParameter.getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        }
        if ("loweststandlevel".equals(name) || "higheststandlevel".equals(name)) {
            List<QFilter> qFilters = new ArrayList<>(4);
            // The current row of the standard grid decides which standard and which opposite level
            // the filter uses, so the picker must be opened from the row being edited.
            Integer currentRow = getModel().getEntryCurrentRowIndex("standentryentity");
            DynamicObject entryRowObj = getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity").get(currentRow);
            DynamicObject standObj = entryRowObj.getDynamicObject("stand");
            DynamicObject rankScheme = null;
            if (standObj != null) {
                rankScheme = standObj.getDynamicObject("rankscheme");
            }
            //没有等级方案时，按 id 为 0 过滤
            if (rankScheme == null) {
                qFilters.add(new QFilter("baseid", "=", 0L));
            } else {
                qFilters.add(new QFilter("baseid", "=", rankScheme.getLong("id")));
            }
            //最低，小于等于最高的排名
            if ("loweststandlevel".equals(name)) {
                DynamicObject higheststandlevelObj = entryRowObj.getDynamicObject("higheststandlevel");
                int highRankIdex = Integer.MIN_VALUE;
                if (higheststandlevelObj != null) {
                    highRankIdex = higheststandlevelObj.getInt("rankindex");
                } else if (rankScheme != null) {
                    // getRankIndex also writes the default rank into the row's higheststanbasedata
                    // field, so opening this picker changes the row.
                    highRankIdex = getRankIndex(currentRow, standObj, "highstrankcombo.id", "higheststanbasedata");
                }
                qFilters.add(new QFilter("rankindex", "<=", highRankIdex));
                if (rankScheme != null) {
                    // The lower bound comes from the standard's own lowest rank combo, which is
                    // written into loweststandbasedata as a side effect.
                    qFilters.add(new QFilter("rankindex", ">=", getRankIndex(currentRow, standObj, "lowestrankcombo.id", "loweststandbasedata")));
                }
            }
            //最高，大于等于最低的排名
            if ("higheststandlevel".equals(name)) {
                DynamicObject loweststandlevelObj = entryRowObj.getDynamicObject("loweststandlevel");
                // With neither a lowest level nor a rank scheme, the lower bound stays
                // Integer.MAX_VALUE.
                int lowRankIdex = Integer.MAX_VALUE;
                if (loweststandlevelObj != null) {
                    lowRankIdex = loweststandlevelObj.getInt("rankindex");
                } else if (rankScheme != null) {
                    lowRankIdex = getRankIndex(currentRow, standObj, "lowestrankcombo.id", "loweststandbasedata");
                }
                qFilters.add(new QFilter("rankindex", ">=", lowRankIdex));
                if (rankScheme != null) {
                    qFilters.add(new QFilter("rankindex", "<=", getRankIndex(currentRow, standObj, "highstrankcombo.id", "higheststanbasedata")));
                }
            }
            // Rows are listed in ascending rank order.
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
        //标准弹出框
        if ("mulstand".equals(name)) {
            //备份之前的标准
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("standentryentity");
            if (HRCollUtil.isEmpty(entryEntity)) {
                getPageCache().remove("cacheStandEntry");
                return;
            }
            List<ScheduleStandBo> list = new ArrayList<>(entryEntity.size());
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObjectCollection levelIds = dynamicObject.getDynamicObjectCollection("standlevel");
                // Field order in the constructor must match the getters that setStandEntry reads
                // when it rebuilds a row.
                ScheduleStandBo bo = new ScheduleStandBo(dynamicObject.getLong("id"), dynamicObject.getLong("stand.id"), dynamicObject.getLong("loweststandlevel.id"),
                        dynamicObject.getLong("higheststandlevel.id"), levelIds);
                list.add(bo);
            }
            getPageCache().put("cacheStandEntry", SerializationUtils.serializeToBase64(list));
        }
        //适用等级
        if ("standlevel".equals(name)) {
            Integer currentRow = getModel().getEntryCurrentRowIndex("standentryentity");
            DynamicObject entryRowObj = getModel().getDataEntity(true).getDynamicObjectCollection("standentryentity").get(currentRow);
            DynamicObject standObj = entryRowObj.getDynamicObject("stand");
            // The current row must have a stand. Choices are limited to the entry ids in its
            // rankmulbasedata; without any, neither the filter nor the close callback is set, so
            // closedCallBack never fills the levels.
            DynamicObjectCollection rankmulbasedata = standObj.getDynamicObjectCollection("rankmulbasedata");
            if (HRCollUtil.isNotEmpty(rankmulbasedata)) {
                List<Long> rankIds = rankmulbasedata.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                listFilterParameter.getQFilters().add(new QFilter("entryid", "in", rankIds));
                listFilterParameter.setOrderBy("rankindex asc");
                showParameter.setCloseCallBack(new CloseCallBack(this, "standlevel"));
            }
        }
    }

    /**
     * Reads the rank id stored on the standard under idFlag and writes it into controlName on the
     * row. It then reads back the model value to get a loaded rank object and returns its
     * rankindex. The row field changes as a side effect.
     */
    private int getRankIndex(Integer currentRow, DynamicObject standObj, String idFlag, String controlName) {
        long highRankId = standObj.getLong(idFlag);
        getModel().setValue(controlName, highRankId, currentRow);
        DynamicObject rankObj = (DynamicObject) getModel().getValue(controlName, currentRow);
        return rankObj.getInt("rankindex");
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        //认证物料
        if (afterF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
            if ("mulmaterial".equals(source.getKey())) {
                ListSelectedRowCollection rowCollection = afterF7SelectEvent.getListSelectedRowCollection();
                // Primary keys are cast to Long. selectMaterialsData maps them to field maps, and
                // CommonUtils.setDataForEntry writes those into entryentity using
                // ScheduleConstants.ENTRY_FIELDS.
                List<Long> materialPkList = rowCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                List<Map<String, Object>> mapList = selectMaterialsData(materialPkList);
                CommonUtils.setDataForEntry(this.getView(), "entryentity", ScheduleConstants.ENTRY_FIELDS, mapList);
            }
            //标准弹出框
            if ("mulstand".equals(source.getKey())) {
                ListSelectedRowCollection rowCollection = afterF7SelectEvent.getListSelectedRowCollection();
                List<Long> standPkList = rowCollection.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                // selectStandData builds its list from the model's mulstand value; the primary
                // keys here only decide whether the list is empty.
                List<ScheduleStandBo> list = selectStandData(standPkList);
                //设置标准分录属性值
                setStandEntry(ScheduleConstants.STAND_ENTRY_FIELDS, list);
            }
        }

        // Any source, not only a BasedataEdit, reaches this key check, so the adminorghr picker is
        // handled here.
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        //范围F7
        if ("adminorghr".equals(key)) {
            updateEntry("adminorgentry", "adminorgvid", "adminorghr");
        }
    }

    /**
     * 标准选择后，处理检测标准分录
     *
     * @param fields 字段
     * @param list   查询后的标准数据
     */
    private void setStandEntry(String[] fields, List<ScheduleStandBo> list) {
        //获取缓存的标准数据
        String standEntryStr = getPageCache().get("cacheStandEntry");
        // A missing cache gives an empty list, so every selected standard becomes a new blank row.
        List<ScheduleStandBo> standBo = standEntryStr == null ? new ArrayList<>() :
                (List<ScheduleStandBo>) SerializationUtils.deSerializeFromBase64(standEntryStr);
        //分组
        Map<Long, List<ScheduleStandBo>> boMap = standBo.stream().collect(Collectors.groupingBy(ScheduleStandBo::getStandId));
        //新建分录
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // The grid is emptied and rebuilt in selection order. For example, cached rows A (with
        // levels) and B, with A and C selected, give row A with its old id and levels, a new blank
        // row C, and no row B.
        model.deleteEntryData("standentryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        for (ScheduleStandBo bo : list) {
            if (boMap.get(bo.getStandId()) != null) {
                bo = boMap.get(bo.getStandId()).get(0);
                // The values must follow the order of STAND_ENTRY_FIELDS: entry id, stand, lowest
                // level, highest level, applicable levels.
                vs.addRow(new Object[]{bo.getId(), bo.getStandId(), bo.getLoweststandlevelId(), bo.getHigheststandlevelId(), bo.getStandLevels()});
            } else {
                //新增一条分录标准数据
                vs.addRow(new Object[]{null, bo.getStandId(), null, null, new ArrayList<>()});
            }
        }
        model.batchCreateNewEntryRow("standentryentity", vs);
        model.endInit();
        // The rows are created inside beginInit/endInit, so the grid is refreshed explicitly to
        // show them.
        this.getView().updateView("standentryentity");
    }

    /**
     * 构建认证物料
     *
     * @param materialIds 认证物料id集合
     * @return List<Map < String, Object>>认证物料
     */
    private List<Map<String, Object>> selectMaterialsData(List<Long> materialIds) {
        MaterialApplicationService MATERIAL_SERVICE = new MaterialApplicationService();
        // Null or empty ids return an immutable empty list; the other paths return a mutable list.
        if (materialIds == null || materialIds.size() < 1) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        DynamicObject[] materialInfos = MATERIAL_SERVICE.queryDatasByFilter("id,name,ismustupload,sourcevid,description,materialattach",
                materialIds);
        if (Objects.isNull(materialInfos) || materialInfos.length == 0) {
            return list;
        }
        for (DynamicObject materialInfo : materialInfos) {
            Map<String, Object> map = new HashMap<>();
            // The entry's materialid is taken from the material's sourcevid, not its id.
            map.put("materialid", materialInfo.get("sourcevid"));
            map.put("materialname", materialInfo.get("name"));
            map.put("materialdesc", materialInfo.get("description"));
            map.put("ismustupload", materialInfo.get("ismustupload"));
            DynamicObjectCollection attachment = materialInfo.getDynamicObjectCollection("materialattach");
            // Only the first attachment is used. A material without one gets no attachname or
            // attachurl, and its grid row has no download link.
            if (attachment.size() > 0 && attachment.get(0).getDynamicObject("fbasedataid") != null) {
                map.put("attachname", attachment.get(0).getDynamicObject("fbasedataid").get("name"));
                map.put("attachurl", attachment.get(0).getDynamicObject("fbasedataid").get("url"));
            }
            list.add(map);
        }
        return list;

    }

    /**
     * 构建检测标准
     *
     * @param standIds 检测标准分录值
     * @return 检测标准数据
     */
    private List<ScheduleStandBo> selectStandData(List<Long> standIds) {
        // standIds are checked only for emptiness; the rows come from the mulstand field's current
        // value.
        if (standIds == null || standIds.size() < 1) {
            return Collections.emptyList();
        }
        List<ScheduleStandBo> list = new ArrayList<>(16);
        //检测标准
        DynamicObjectCollection standDynaObjs = getModel().getDataEntity().getDynamicObjectCollection("mulstand");
        if (HRCollUtil.isEmpty(standDynaObjs)) {
            return list;
        }
        for (DynamicObject standObj : standDynaObjs) {
            DynamicObject realStandObj = standObj.getDynamicObject("fbasedataid");
            // Only the stand id, the basedata's sourcevid, is filled; setStandEntry restores the
            // row id and levels from the cache when the standard was already present.
            list.add(new ScheduleStandBo(null, realStandObj.getLong("sourcevid"), null, null, null));
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        //若结束日期<开始日期，自动清空开始日期和结束日期
        if (HRStringUtils.equals(changeName, "cerstartdate") || HRStringUtils.equals(changeName, "cerenddate")) {
            Date startDate = getModel().getDataEntity().getDate("cerstartdate");
            Date endDate = getModel().getDataEntity().getDate("cerenddate");
            // If either date is missing, the range is not checked.
            if (startDate == null || endDate == null) {
                return;
            }
            // When the end falls on a day before the start, both dates are cleared and the user
            // has to enter the range again.
            if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
                getModel().setValue("cerstartdate", null);
                getModel().setValue("cerenddate", null);
            }
        }
        if ("adminorghr".equals(changeName)) {
        }
    }

    /**
     * 根据分录数据回写多选基础资料字段
     *
     * @param entryEntityName 分录标识
     * @param idFlag          分录中基础资料 id 的属性
     * @param mulBaseEidtName 多选基础资料字段标识
     */
    private void updateMulBaseEditByEntryEntity(String entryEntityName, String idFlag, String mulBaseEidtName) {
        DynamicObjectCollection matchItemEntry = getModel().getDataEntity(true).getDynamicObjectCollection(entryEntityName);
        // Rows whose basedata id is 0 are empty and are skipped. If no ids remain, the
        // multi-select field is set to null.
        List<Long> list = matchItemEntry.stream().filter(item -> item.getLong(idFlag) != 0L).map(item -> item.getLong(idFlag)).collect(Collectors.toList());
        if (list.size() > 0) {
            getModel().setValue(mulBaseEidtName, list.toArray(new Object[]{list.size()}));
        } else {
            getModel().setValue(mulBaseEidtName, null);
        }
    }

    /**
     * @param entry         分录
     * @param field         字段
     * @param selectF7Name  多选 F7 字段
     */
    private void updateEntry(String entry, String field, String selectF7Name) {
        // Makes the entry's rows match the organizations currently selected in selectF7Name, with
        // one row per organization, and keeps rows that are still selected.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(entry);
        DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection(selectF7Name);
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        for (DynamicObject adminOrgEntryDy : adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }
        // An empty grid is filled with one row per selected organization, set by index inside
        // beginInit, and the model is then marked changed so the new rows are saved.
        if (CollectionUtils.isEmpty(entityEntity)) {
            model.deleteEntryData(entry);
            int newEntryRowCount = adminOrgEntryDyCol.size();
            if (newEntryRowCount > 0) {
                model.batchCreateNewEntryRow(entry, newEntryRowCount);
                model.beginInit();
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                    model.setValue(field, adminOrg, i);
                }
                model.endInit();
                getView().updateView(entry);
                // 更新范围分录，数据需要重新保存
                getModel().setDataChanged(Boolean.TRUE);
            }
        } else {
            // First pass: rows whose organization is no longer selected are dropped; rows with an
            // empty value survive this pass.
            Iterator<DynamicObject> iterator = entityEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entryDyn = iterator.next();
                DynamicObject entryOrg = entryDyn.getDynamicObject(field);
                if (null != entryOrg && !orgIdList.contains(entryOrg.getLong("id"))) {
                    iterator.remove();
                }
            }
            List<Long> newOrgIdList = new ArrayList<>(8);
            Set<Long> entryOrgIdSet = new HashSet<>(8);
            // Second pass: rows with an empty field are removed from the collection, as in the
            // first pass, and the ids of the remaining rows are collected.
            for (int i = 0; i < entityEntity.size(); i++) {
                if (entityEntity.get(i).get(field) == null) {
                    entityEntity.remove(i);
                    i--;
                } else {
                    entryOrgIdSet.add(entityEntity.get(i).getDynamicObject(field).getLong("id"));
                }
            }
            // Selected organizations not yet in the grid are queued for new rows. For example, a
            // grid of 1 and 2 with selection 2 and 3 loses 1 and gains 3.
            for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                Long adminOrgId = adminOrg.getLong("id");
                if (!entryOrgIdSet.contains(adminOrgId)) {
                    newOrgIdList.add(adminOrgId);
                }
            }

            TableValueSetter setter = new TableValueSetter();
            setter.addField(field);
            if (HRCollUtil.isNotEmpty(newOrgIdList)) {
                model.beginInit();
                // initSize only offsets the loop, which walks newOrgIdList from index 0 to its
                // end.
                int initSize = Integer.parseInt(String.valueOf(entityEntity.stream().filter(row -> row.get(field) != null).count()));
                int endSize = initSize + newOrgIdList.size();
                for (int i = initSize; i < endSize; i++) {
                    setter.addRow(new Object[]{newOrgIdList.get(i - initSize)});
                }
                model.batchCreateNewEntryRow(entry, setter);
                model.endInit();
            }
            getModel().updateEntryCache(entityEntity);
            // The entry cache is refreshed from the edited collection, and the grid is redrawn by
            // its type name.
            getView().updateView(entityEntity.getDynamicObjectType().getName());
        }
    }

    /**
     * Works the other way from updateEntry: after rows are deleted, organizations in adminorghr
     * that no longer have a row are removed. Rows with an empty adminorgvid add no id.
     */
    private void updateAminorgHrByDeleteOp() {
        DynamicObjectCollection entityEntity = getModel().getEntryEntity("adminorgentry");
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject entry : entityEntity) {
            DynamicObject adminOrg = entry.getDynamicObject("adminorgvid");
            if (null != adminOrg) {
                orgIds.add(entry.getDynamicObject("adminorgvid").getLong("id"));
            }
        }
        DynamicObjectCollection adminOrgEntryDyCol = getModel().getDataEntity().getDynamicObjectCollection("adminorghr");
        Iterator<DynamicObject> iterator = adminOrgEntryDyCol.iterator();
        while (iterator.hasNext()) {
            DynamicObject adminOrgEntryDy = iterator.next();
            DynamicObject adminOrg = adminOrgEntryDy.getDynamicObject("fbasedataid");
            if (null != adminOrg && !orgIds.contains(adminOrg.getLong("id"))) {
                iterator.remove();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if ("standlevel".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
            if (HRCollUtil.isNotEmpty(returnData)) {
                Integer currentRow = getModel().getEntryCurrentRowIndex("standentryentity");
                // Returned primary keys are parsed to Long through toString, and the rank entries
                // are queried in ascending rankindex order.
                List<Long> checkRankIdList = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
                RankSchemeDomainService rankSchemeServiceHelper = new RankSchemeDomainService();
                DynamicObjectCollection rankEntry = rankSchemeServiceHelper.queryEntryByEntryIdsByFilters("id,name,rankindex", checkRankIdList, new String[]{"rankindex asc"});
                if (HRCollUtil.isEmpty(rankEntry)) {
                    return;
                }
                // Because of that order, the first id is the lowest rank and the last is the
                // highest. For example, ranks with index 3, 1 and 2 give lowest index 1 and
                // highest index 3.
                List<Long> randIds = rankEntry.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                //直接批量设值
                IDataModel model = getModel();
                // The applicable levels and both bounds are written inside one beginInit/endInit
                // block, and the standard grid is then redrawn to show them.
                model.beginInit();
                model.setValue("standlevel", randIds.toArray());
                model.setValue("loweststandlevel", randIds.get(0), currentRow);
                model.setValue("higheststandlevel", randIds.get(randIds.size() - 1), currentRow);
                model.endInit();
                this.getView().updateView("standentryentity");
            }
        }
    }
}
