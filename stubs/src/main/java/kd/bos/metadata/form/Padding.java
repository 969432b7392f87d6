/*
 * Stand-in for the host platform's padding of a control style.
 */
package kd.bos.metadata.form;

public class Padding extends Margin {
}
