/*
 * Stand-in for the host platform's base of form data models.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {

    /** The rows of an entry, as the model holds them. */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }
}
