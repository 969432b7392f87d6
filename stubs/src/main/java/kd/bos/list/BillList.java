/*
 * Stand-in for the host platform's bill list control of a list form.
 */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
}
