/*
 * Stand-in for the host platform's flex panel metadata: a container of control metadata.
 */
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
