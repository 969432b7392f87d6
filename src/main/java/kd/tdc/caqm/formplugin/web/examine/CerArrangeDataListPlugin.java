/*
 * When the list is opened as an F7 selection list (form id "bos_listf7"), rewrites the display
 * name of the currently selected rows, both after data binding and on every row click. The
 * selected primary keys are parsed to longs and the matching arrange records are loaded in one
 * query. Each row whose record is found gets a name built from the employee name, a space and the
 * employee number. Rows with no matching record keep their existing name.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * @description：证书人员考试方案安排 F7动态列表插件
 */
public final class CerArrangeDataListPlugin extends AbstractListPlugin {

	@Override
	public void afterBindData(EventObject e) {
		final String formId = this.getView().getFormShowParameter().getFormId();
		final Object source = e.getSource();
		// Only runs for binding raised by the list view itself, not for other sources of the
		// event.
		if ("bos_listf7".equals(formId) && source instanceof ListView) {
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			this.setSelectName(selectedRows);
		}
	}

	/**
	 * 设置弹窗界面content展示值
	 */
	private void setSelectName(ListSelectedRowCollection selectedRows) {
		// An empty selection returns before any query is made.
		if (HRCollUtil.isEmpty(selectedRows)) {
			return;
		}
		// Primary keys must be numeric text, because Long.parseLong throws NumberFormatException
		// otherwise.
		final List<Long> selectIds =
				(List<Long>) selectedRows.stream().map(r -> Long.parseLong(r.getPrimaryKeyValue().toString()))
						.collect(Collectors.toList());
		final DynamicObject[] arrangeObjs = this.queryArrangeByIds(selectIds);
		// The merge function keeps the first record when an id comes back twice, so toMap does not
		// throw on duplicates.
		final Map<Long, DynamicObject> arrangeMap = Arrays.stream(arrangeObjs)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
		for (int i = 0; i < selectedRows.size(); i++) {
			final ListSelectedRow row = selectedRows.get(i);
			final Long id = Long.parseLong(row.getPrimaryKeyValue().toString());
			if (arrangeMap.get(id) != null) {
				DynamicObject dynamicObject = arrangeMap.get(id);
				final String name = CommUtils.appendStr(
						new String[] { dynamicObject.getString("employee.name"), " ",
								dynamicObject.getString("employee.empnumber") });
				row.setName(name);
			}
		}
	}

	/**
	 * Repeats the naming on every row click, so names stay set as the selection changes; unlike
	 * afterBindData there is no check on the event source.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		final String formId = this.getView().getFormShowParameter().getFormId();
		if ("bos_listf7".equals(formId)) {
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			this.setSelectName(selectedRows);
		}
	}

	private DynamicObject[] queryArrangeByIds(List<Long> arrangeentityid) {
		final ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
		// Only id and employee are loaded, which covers the employee.name and employee.empnumber
		// reads in setSelectName.
		return ARRANGE_SERVICE.queryArrByIds("id,employee", arrangeentityid);
	}

}
