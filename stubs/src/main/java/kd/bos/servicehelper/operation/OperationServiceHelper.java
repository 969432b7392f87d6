/*
 * Stand-in for the host platform's server-side operation service over the stand-in store. Each
 * record that meets the entity metadata's valid.<key> rule gets the work of the operation's type
 * (delete, save, submit, set:field=value;...); the others are skipped with the rule's message. A
 * set: value is a text, $name (the option's variable name), @now (the current time) or @user (the
 * current user's id), each converted by the field, so an id becomes a reference. With the option
 * variable onlyvalidate, no record is changed. The operation succeeds unless it skipped every
 * record, the skipped ones staying listed.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        FormMeta meta = FormMeta.of(entityNumber);
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject data = Store.load(meta.getEntity(), id);
            if (data == null) {
                result.addErrorInfo(id, "not found");
            } else {
                runOne(meta, operationKey, data, option, result);
            }
        }
        return someRan(result, ids.length);
    }

    /** The operation on the given data (such as a form's data, with its changes), as on stored records. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        FormMeta meta = FormMeta.of(entityNumber);
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            runOne(meta, operationKey, data, option, result);
        }
        return someRan(result, dataEntities.length);
    }

    /** The operation succeeds unless it skipped every record; those it skipped stay listed. */
    private static OperationResult someRan(OperationResult result, int records) {
        result.setSuccess(records == 0 || result.getAllErrorOrValidateInfo().size() < records);
        return result;
    }

    private static void runOne(FormMeta meta, String operationKey, DynamicObject data, OperateOption option,
            OperationResult result) {
        String rule = meta.getValidation(operationKey);
        if (rule != null && !valid(rule, data)) {
            result.addErrorInfo(data.getPkValue(), rule.substring(rule.indexOf('|') + 1));
        } else if (!"true".equals(option.getVariableValue("onlyvalidate"))) {
            run(String.valueOf(meta.getOperationType(operationKey)), meta, data, option);
        }
    }

    private static boolean valid(String rule, DynamicObject data) {
        String[] words = rule.substring(0, rule.indexOf('|')).trim().split("\\s+", 2);
        String cp = words[1].substring(0, words[1].lastIndexOf(' ')).trim();
        String values = words[1].substring(words[1].lastIndexOf(' ') + 1);
        return new QFilter(words[0], cp, cp.contains("in") ? Arrays.asList(values.split(",")) : values).match(data);
    }

    private static void run(String type, FormMeta meta, DynamicObject data, OperateOption option) {
        if ("delete".equals(type)) {
            Store.delete(meta.getEntity(), new QFilter("id", "=", data.getPkValue()));
            return;
        }
        if ("submit".equals(type)) {
            data.set("billstatus", "B");
        } else if (type.startsWith("set:")) {
            for (String pair : type.substring(4).split(";")) {
                String[] fieldValue = pair.split("=", 2);
                Object value = value(fieldValue[1], option);
                DynamicProperty property = data.getDataEntityType().getProperty(fieldValue[0]);
                data.set(fieldValue[0], property == null ? value : property.convert(data, value));
            }
        } else if (!"save".equals(type)) {
            return;
        }
        Store.save(data);
    }

    private static Object value(String text, OperateOption option) {
        if (text.startsWith("$")) {
            return option.getVariableValue(text.substring(1));
        }
        if ("@now".equals(text)) {
            return new Date();
        }
        if ("@user".equals(text)) {
            return RequestContext.get().getCurrUserId();
        }
        return text;
    }
}
