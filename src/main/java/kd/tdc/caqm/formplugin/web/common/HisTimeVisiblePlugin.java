/*
 * When a bill list is opened with the custom parameter option equal to showhisversion, removes
 * every column whose field key is in REMOVE_COLS and hides the insertdatabtn button; any other
 * opening keeps the default columns and button.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * 查看历史版本时，列表中移除操作列并隐藏插入数据按钮
 */
public final class HisTimeVisiblePlugin extends HRCoreBaseBillList {

    private final Set<String> REMOVE_COLS = ImmutableSetUtil.of("listoperatecol");


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");

        if (HRStringUtils.equals(option, "showhisversion")) {
            // Columns are removed before the list columns are created, so the change applies to
            // the list layout itself.
            args.getListColumns().removeIf(column -> REMOVE_COLS.contains(column.getListFieldKey()));
            getView().setVisible(Boolean.FALSE, "insertdatabtn");
        }
    }

}
