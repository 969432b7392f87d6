/*
 * Stand-in for the host platform's tab page metadata.
 */
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp {
}
