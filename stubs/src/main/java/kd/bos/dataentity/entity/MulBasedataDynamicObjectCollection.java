/*
 * Stand-in for the host platform's multi-basedata value: rows holding the referenced object in
 * fbasedataid.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}
