/*
 * Stand-in for the host platform's picture control.
 */
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String describe() {
        return url == null ? null : "url=" + url;
    }
}
