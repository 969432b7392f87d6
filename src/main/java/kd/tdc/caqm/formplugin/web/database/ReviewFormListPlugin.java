/*
 * Trims the review-form list's filters when the list is opened as a lookup from any of the arrange
 * forms, keeping only filters on status and enable. Lists opened any other way keep all their
 * filters. The resulting filters are logged on every call.
 */
package kd.tdc.caqm.formplugin.web.database;

import java.util.List;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * 评审表列表插件.
 *
 */
public final class ReviewFormListPlugin extends HRCoreBaseBillList {

    /** LOG. */
    private static final Log LOG = LogFactory.getLog(ReviewFormListPlugin.class);

    /** 安排相关父界面Id. */
    private static final Set<String> ARRANGE_PARENT_FORMS =
        ImmutableSetUtil.of("caqm_examschedule", "caqm_appealarrange", "caqm_batchexamschedule", "caqm_batchappealarrange", "caqm_quickarrange");

    /** 安排界面打开时需要保留的过滤属性. */
    private static final Set<String> KEEP_FILTER_PROPS = ImmutableSetUtil.of("status", "enable");

    @Override
    public void setFilter(final SetFilterEvent event) {
        // The base filters are added first so that the removal below sees them.
        super.setFilter(event);

        if (this.isArrangeParentForm()) {
            List<QFilter> qFilters = event.getQFilters();
            // For example, filters on status, org and enable leave only the status and enable
            // filters.
            qFilters.removeIf(qFilter -> !this.containsKeepProp(qFilter));
        }

        LOG.info(event.getQFilters().toString());
    }

    /**
     * qFilter是否需要保留.
     *
     * @param qFilter QFilter
     * @return boolean
     */
    private boolean containsKeepProp(final QFilter qFilter) {
        // Null entries are removed from the list.
        if (qFilter == null) {
            return false;
        }
        // Only the filter's own top-level property is compared.
        return KEEP_FILTER_PROPS.contains(qFilter.getProperty());
    }

    /**
     * 是否由安排相关父界面以查找方式打开.
     *
     * @return boolean
     */
    private boolean isArrangeParentForm() {
        // Non-list openings, and list openings that are not lookups, keep all filters.
        if (!(this.getView().getFormShowParameter() instanceof ListShowParameter)) {
            return false;
        }

        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        if (!lsp.isLookUp()) {
            return false;
        }

        String parentFormId = lsp.getParentFormId();
        // An empty parent form id never matches.
        return HRStringUtils.isNotEmpty(parentFormId) && ARRANGE_PARENT_FORMS.contains(parentFormId);
    }

}
