/*
 * Stand-in for the host platform's QR code control: like an image, it shows an address.
 */
package kd.bos.form.control;

public class QRCode extends Image {
}
