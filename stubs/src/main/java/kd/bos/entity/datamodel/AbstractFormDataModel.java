/*
 * Stand-in for the host platform's base of form data models.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
