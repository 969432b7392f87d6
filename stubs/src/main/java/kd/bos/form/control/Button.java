/*
 * Stand-in for the host platform's button; a click may run the operation its metadata names.
 */
package kd.bos.form.control;

public class Button extends Control {
}
