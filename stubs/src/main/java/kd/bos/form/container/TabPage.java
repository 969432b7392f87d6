/*
 * Stand-in for the host platform's tab page.
 */
package kd.bos.form.container;

public class TabPage extends Container {
}
