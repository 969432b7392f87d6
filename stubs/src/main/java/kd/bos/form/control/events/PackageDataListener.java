/*
 * Stand-in for the host platform's listener of an entry grid's cells as they are packaged.
 */
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
