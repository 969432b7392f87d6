/*
 * Stand-in for the host platform's vector (icon) control.
 */
package kd.bos.form.control;

public class Vector extends Control {
}
