/*
 * Stand-in for the host platform's event after a field value changed.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyChangedArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        super(property);
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() {
        return (DynamicProperty) getSource();
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
