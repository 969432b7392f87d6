/*
 * Lets CaqmFormService build the list columns, passing the field keys number, name and notify to
 * its beforeCreateListColumns along with the event arguments.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;

/**
 * <p>自定义列表插件</p>
 *
 */
public final class CerMessConfigList extends HRDataBaseList {

    @Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("number", "name", "notify").collect(Collectors.toList()));
    }
}
