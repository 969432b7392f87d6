/*
 * Stand-in for the host platform's QR code control.
 */
package kd.bos.form.control;

public class QRCode extends Control {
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
