/*
 * Stand-in for the host platform's event that loads a form's watermark; the stand-in draws none.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class LoadWaterMarkInfoEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadWaterMarkInfoEventArgs(Object source) {
        super(source);
    }
}
