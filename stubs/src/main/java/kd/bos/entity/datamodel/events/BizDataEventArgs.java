/*
 * Stand-in for the host platform's event raised while a form creates its new data (createNewData);
 * the source is the form's data model.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
