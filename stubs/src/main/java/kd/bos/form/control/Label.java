/*
 * Stand-in for the host platform's label: a text, clicks and uploads. A label is a kind of button,
 * so a form may take the same control as either.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Label extends Button {
    private String text;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user uploads files through the label. */
    public void upload(Object... urls) {
        UploadEvent event = new UploadEvent(this, urls);
        new ArrayList<>(uploadListeners).forEach(l -> l.upload(event));
    }

    @Override
    public String describe() {
        return text == null ? null : "text=" + text;
    }
}
