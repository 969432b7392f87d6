/*
 * Stand-in for the shared talent services' form service: fields whose changes do not count as
 * changes of the form's data.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

import kd.bos.entity.datamodel.IDataModel;

public class FormCommonService {

    public void setPropertyNotDataChanged(IDataModel model, String[] names) {
        for (String name : names) {
            model.getDataEntity().getDataEntityState().setBizChanged(name, false);
        }
    }
}
