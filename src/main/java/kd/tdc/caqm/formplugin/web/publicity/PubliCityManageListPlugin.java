/*
 * Narrows the publicity management list. The default value of the org.name common filter is
 * cleared, so the list does not start pre-filtered by organisation. Rows with a blank status or
 * bill number are excluded, and only bills whose submitter or handler is the current user are
 * kept.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;

/**
 * <p>
 * 过滤当前用户为提交人、处理人页面插件<br>
 * 
 */
public final class PubliCityManageListPlugin extends HRDataBaseList implements PublicityConstants{
	
	/**
	 * 过滤框初始化事件
	 * 
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 组织过滤默认值置空
		args.getCommonFilterColumns().forEach(filterColumn -> {
			String fieldName = filterColumn.getFieldName();
			if ("org.name".equals(fieldName)) {
				filterColumn.setDefaultValues(new Object[] { "" });
			}
		});
	}

	/**
	 * 设置list页面过滤条件
	 * 
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		// Listing both " " and "" drops rows whose value is empty or a single space.
		QFilter statusQfilter = new QFilter("publicitystatus", "not in", Lists.newArrayList(" ", ""));
		QFilter billnoQfilter = new QFilter("billno", "not in", Lists.newArrayList(" ", ""));
		qFilters.add(statusQfilter);
		qFilters.add(billnoQfilter);
		//公示管理单的提交人或处理人为当前用户
		QFilter submitQfilter = new QFilter("submiter.id","in",RequestContext.get().getCurrUserId());
		QFilter handlerQfilter = new QFilter("handler.id","in",RequestContext.get().getCurrUserId());
		// The or-ed pair is added as a single filter, so it is ANDed as a unit with the blank
		// checks and any user filters; "in" with one id acts as equality.
		qFilters.add(submitQfilter.or(handlerQfilter));
	}
}
